/*
 * Stand-in for the WebRTC VAD library's Mode (com.renronor.vad.webrtc.config), not served here.
 * dbfs is the frame level the stand-in VadWebRTC needs to call a frame speech: a more aggressive
 * mode asks for a louder frame.
 */
package com.renronor.vad.webrtc.config;

public enum Mode {
    NORMAL(0, -55.0),
    LOW_BITRATE(1, -50.0),
    AGGRESSIVE(2, -45.0),
    VERY_AGGRESSIVE(3, -40.0);

    public final int value;
    public final double dbfs;

    Mode(int value, double dbfs) {
        this.value = value;
        this.dbfs = dbfs;
    }
}
