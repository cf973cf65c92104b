/*
 * Stand-in for sherpa-onnx's OfflineRecognizer (com.k2fsa.sherpa.onnx), not served here. It loads
 * no model: decode describes the stream's samples instead of transcribing them, as
 * "speech 1.00 s, -15.1 dBFS" (duration at the stream's sample rate and RMS level).
 */
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.util.Locale;

public final class OfflineRecognizer {
    public final OfflineRecognizerConfig config;

    public OfflineRecognizer(AssetManager assetManager, OfflineRecognizerConfig config) {
        this.config = config;
    }

    public final OfflineStream createStream() {
        return new OfflineStream();
    }

    public final void decode(OfflineStream stream) {
        float[] samples = stream.samples;
        double sum = 0.0;
        for (float sample : samples) {
            sum += sample * sample;
        }
        double levelDb = 20.0 * Math.log10(Math.max(Math.sqrt(sum / Math.max(1, samples.length)), 1e-9));
        double seconds = stream.sampleRate > 0 ? samples.length / (double) stream.sampleRate : 0.0;
        stream.result = new OfflineRecognizerResult(String.format(Locale.US, "speech %.2f s, %.1f dBFS", seconds, levelDb));
    }

    public final OfflineRecognizerResult getResult(OfflineStream stream) {
        return stream.result;
    }

    // The real one frees the native recognizer; the stand-in holds nothing to free.
    public final void release() {
    }
}
