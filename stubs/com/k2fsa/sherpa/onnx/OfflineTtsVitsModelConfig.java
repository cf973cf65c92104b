// Stands in for sherpa-onnx's OfflineTtsVitsModelConfig (com.k2fsa.sherpa.onnx), not served here:
// the paths of a VITS model's files and its length scale.
package com.k2fsa.sherpa.onnx;

public class OfflineTtsVitsModelConfig {
    public String model = "";
    public String tokens = "";
    public String lexicon = "";
    public String dictDir = "";
    public float lengthScale = 1.0f;
}
