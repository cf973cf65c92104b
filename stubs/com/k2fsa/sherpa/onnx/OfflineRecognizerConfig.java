/*
 * Stand-in for sherpa-onnx's OfflineRecognizerConfig (com.k2fsa.sherpa.onnx), not served here;
 * only the part the app sets.
 */
package com.k2fsa.sherpa.onnx;

public final class OfflineRecognizerConfig {
    public OfflineModelConfig modelConfig = new OfflineModelConfig();
}
