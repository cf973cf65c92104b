/*
 * Stand-in for the WebRTC VAD library's VadWebRTC (com.renronor.vad.webrtc), not served here.
 * Instead of the WebRTC model, a frame is speech when its RMS level in dBFS reaches the mode's
 * level. As in the library, the answer turns to speech only after speechDurationMs of speech
 * frames and back to silence only after silenceDurationMs of silent frames.
 */
package com.renronor.vad.webrtc;

import com.renronor.vad.webrtc.config.FrameSize;
import com.renronor.vad.webrtc.config.Mode;
import com.renronor.vad.webrtc.config.SampleRate;

public final class VadWebRTC {
    public final Mode mode;
    public final int frameMs;
    public final int speechDurationMs;
    public final int silenceDurationMs;
    public boolean speaking;
    public int runMs;

    public VadWebRTC(SampleRate sampleRate, FrameSize frameSize, Mode mode, int speechDurationMs, int silenceDurationMs) {
        this.mode = mode;
        this.frameMs = frameSize.value * 1000 / sampleRate.value;
        this.speechDurationMs = speechDurationMs;
        this.silenceDurationMs = silenceDurationMs;
    }

    public final boolean isSpeech(short[] frame) {
        double sum = 0.0;
        for (short sample : frame) {
            double normalized = sample / 32768.0;
            sum += normalized * normalized;
        }
        double levelDb = 20.0 * Math.log10(Math.max(Math.sqrt(sum / Math.max(1, frame.length)), 1e-9));
        boolean loud = levelDb >= mode.dbfs;
        // A frame that agrees with the current answer restarts the run that would change it.
        if (loud == speaking) {
            runMs = 0;
        } else {
            runMs += frameMs;
            if (runMs >= (speaking ? silenceDurationMs : speechDurationMs)) {
                speaking = loud;
                runMs = 0;
            }
        }
        return speaking;
    }

    public final void close() {
    }
}
