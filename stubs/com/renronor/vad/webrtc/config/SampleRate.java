/*
 * Stand-in for the WebRTC VAD library's SampleRate (com.renronor.vad.webrtc.config), not served
 * here; only the rate the app uses.
 */
package com.renronor.vad.webrtc.config;

public enum SampleRate {
    SAMPLE_RATE_16K(16000);

    public final int value;

    SampleRate(int value) {
        this.value = value;
    }
}
