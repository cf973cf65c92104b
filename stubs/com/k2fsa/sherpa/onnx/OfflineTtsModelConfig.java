// Stands in for sherpa-onnx's OfflineTtsModelConfig (com.k2fsa.sherpa.onnx), not served here.
package com.k2fsa.sherpa.onnx;

public class OfflineTtsModelConfig {
    public OfflineTtsVitsModelConfig vits = new OfflineTtsVitsModelConfig();
    public int numThreads = 1;
    public boolean debug;
    public String provider = "cpu";
}
