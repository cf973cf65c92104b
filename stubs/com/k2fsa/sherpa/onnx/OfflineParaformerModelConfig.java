/*
 * Stand-in for sherpa-onnx's OfflineParaformerModelConfig (com.k2fsa.sherpa.onnx), not served
 * here.
 */
package com.k2fsa.sherpa.onnx;

public final class OfflineParaformerModelConfig {
    public String model = "";
}
