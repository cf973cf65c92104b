/*
 * Stand-in for sherpa-onnx's OfflineStream (com.k2fsa.sherpa.onnx), not served here. It keeps the
 * samples it is given and the result that OfflineRecognizer.decode puts on it.
 */
package com.k2fsa.sherpa.onnx;

import java.util.Arrays;

public final class OfflineStream {
    public float[] samples = new float[0];
    public int sampleRate;
    public OfflineRecognizerResult result;

    public final void acceptWaveform(float[] samples, int sampleRate) {
        int start = this.samples.length;
        this.samples = Arrays.copyOf(this.samples, start + samples.length);
        System.arraycopy(samples, 0, this.samples, start, samples.length);
        this.sampleRate = sampleRate;
    }

    public final void release() {
        samples = new float[0];
    }
}
