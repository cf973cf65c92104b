/*
 * Stand-in for the WebRTC VAD library's Vad builder (com.renronor.vad.webrtc), not served here.
 * build() gives the energy-based stand-in VadWebRTC.
 */
package com.renronor.vad.webrtc;

import com.renronor.vad.webrtc.config.FrameSize;
import com.renronor.vad.webrtc.config.Mode;
import com.renronor.vad.webrtc.config.SampleRate;

public final class Vad {
    public SampleRate sampleRate = SampleRate.SAMPLE_RATE_16K;
    public FrameSize frameSize = FrameSize.FRAME_SIZE_320;
    public Mode mode = Mode.VERY_AGGRESSIVE;
    public int speechDurationMs;
    public int silenceDurationMs;

    public static Vad builder() {
        return new Vad();
    }

    public final Vad setSampleRate(SampleRate sampleRate) {
        this.sampleRate = sampleRate;
        return this;
    }

    public final Vad setFrameSize(FrameSize frameSize) {
        this.frameSize = frameSize;
        return this;
    }

    public final Vad setMode(Mode mode) {
        this.mode = mode;
        return this;
    }

    public final Vad setSpeechDurationMs(int speechDurationMs) {
        this.speechDurationMs = speechDurationMs;
        return this;
    }

    public final Vad setSilenceDurationMs(int silenceDurationMs) {
        this.silenceDurationMs = silenceDurationMs;
        return this;
    }

    public final VadWebRTC build() {
        return new VadWebRTC(sampleRate, frameSize, mode, speechDurationMs, silenceDurationMs);
    }
}
