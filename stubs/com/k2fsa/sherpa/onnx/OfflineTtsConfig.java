// Stands in for sherpa-onnx's OfflineTtsConfig (com.k2fsa.sherpa.onnx), not served here.
package com.k2fsa.sherpa.onnx;

public class OfflineTtsConfig {
    public OfflineTtsModelConfig model = new OfflineTtsModelConfig();
    public String ruleFsts = "";
    public int maxNumSentences = 1;
    public float silenceScale = 0.2f;
}
