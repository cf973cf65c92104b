// Stands in for sherpa-onnx's GeneratedAudio (com.k2fsa.sherpa.onnx), not served here: the samples
// of one generate call and their rate.
package com.k2fsa.sherpa.onnx;

public class GeneratedAudio {
    public final float[] samples;
    public final int sampleRate;

    public GeneratedAudio(float[] samples, int sampleRate) {
        this.samples = samples;
        this.sampleRate = sampleRate;
    }
}
