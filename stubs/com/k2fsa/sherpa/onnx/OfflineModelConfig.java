/*
 * Stand-in for sherpa-onnx's OfflineModelConfig (com.k2fsa.sherpa.onnx), not served here; only
 * the fields the app sets.
 */
package com.k2fsa.sherpa.onnx;

public final class OfflineModelConfig {
    public OfflineParaformerModelConfig paraformer = new OfflineParaformerModelConfig();
    public String tokens = "";
}
