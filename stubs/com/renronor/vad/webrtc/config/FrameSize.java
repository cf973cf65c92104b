/*
 * Stand-in for the WebRTC VAD library's FrameSize (com.renronor.vad.webrtc.config), not served
 * here; only the size the app uses.
 */
package com.renronor.vad.webrtc.config;

public enum FrameSize {
    FRAME_SIZE_320(320);

    public final int value;

    FrameSize(int value) {
        this.value = value;
    }
}
