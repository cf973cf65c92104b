/*
 * Holds the one OfflineRecognizer, made on first use from the paraformer model in the app's
 * assets. Creation and decoding hold this object's lock, the lock MainActivity.onDestroy takes to
 * release the recognizer, so it is never released during a decode.
 */
package unnamed;

import android.content.res.AssetManager;

import com.k2fsa.sherpa.onnx.OfflineRecognizer;
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig;
import com.k2fsa.sherpa.onnx.OfflineStream;

public final class RecognizerModel {
    public static final int SAMPLE_RATE = 16000;

    public final AssetManager assets;
    public OfflineRecognizer recognizer;

    public RecognizerModel(AssetManager assets) {
        this.assets = assets;
    }

    public final synchronized String recognize(short[] samples) {
        if (recognizer == null) {
            OfflineRecognizerConfig config = new OfflineRecognizerConfig();
            // Paths inside the assets, which the recognizer reads through the AssetManager.
            config.modelConfig.paraformer.model = "sherpa-onnx-paraformer-zh/model.int8.onnx";
            config.modelConfig.tokens = "sherpa-onnx-paraformer-zh/tokens.txt";
            recognizer = new OfflineRecognizer(assets, config);
        }
        float[] waveform = new float[samples.length];
        for (int i = 0; i < samples.length; i++) {
            waveform[i] = samples[i] / 32768.0f;
        }
        OfflineStream stream = recognizer.createStream();
        try {
            stream.acceptWaveform(waveform, SAMPLE_RATE);
            recognizer.decode(stream);
            return recognizer.getResult(stream).text.trim();
        } finally {
            stream.release();
        }
    }
}
