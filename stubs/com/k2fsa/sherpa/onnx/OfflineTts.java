// Stands in for sherpa-onnx's OfflineTts (com.k2fsa.sherpa.onnx), whose native VITS engine is not
// served here. It checks the model files of its config like the real loader, and speaks each
// character of the text as a short tone: pitch from the speaker and the character, length from
// the speed and length scale, and a silence for punctuation and spaces.
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.io.File;
import java.util.Arrays;

import kotlin.jvm.functions.Function1;

public class OfflineTts {
    public static final int SAMPLE_RATE = 44100;
    public final OfflineTtsConfig config;
    public boolean released;

    public OfflineTts(AssetManager assetManager, OfflineTtsConfig config) {
        OfflineTtsVitsModelConfig vits = config.model.vits;
        for (String path : new String[] {vits.model, vits.tokens, vits.lexicon}) {
            if (!new File(path).isFile()) {
                throw new IllegalArgumentException("Model file not found: " + path);
            }
        }
        this.config = config;
    }

    public int sampleRate() {
        return SAMPLE_RATE;
    }

    // One speaker for each voice the app lists.
    public int numSpeakers() {
        return 5;
    }

    /**
     * Hands the audio of each character to the callback as it is made, and stops early when the
     * callback returns 0; returns all samples made.
     */
    public GeneratedAudio generateWithCallback(String text, int sid, float speed, Function1<float[], Integer> callback) {
        if (released) {
            throw new IllegalStateException("OfflineTts is released.");
        }
        float scale = config.model.vits.lengthScale / (speed > 0 ? speed : 1.0f);
        int toneSamples = (int) (SAMPLE_RATE * 0.08f * scale);
        int pauseSamples = (int) (toneSamples * config.silenceScale * 5);
        float[] all = new float[0];
        int offset = 0;
        while (offset < text.length()) {
            int codePoint = text.codePointAt(offset);
            offset += Character.charCount(codePoint);
            float[] chunk;
            if (Character.isLetterOrDigit(codePoint)) {
                double frequency = 180.0 + 30.0 * sid + 15.0 * (codePoint % 16);
                chunk = new float[toneSamples];
                for (int i = 0; i < chunk.length; i++) {
                    // A short fade in and out keeps the tone edges from clicking.
                    float envelope = Math.min(1.0f, Math.min(i, chunk.length - i) / 200.0f);
                    chunk[i] = (float) (0.4 * envelope * Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE));
                }
            } else {
                chunk = new float[pauseSamples];
            }
            int start = all.length;
            all = Arrays.copyOf(all, start + chunk.length);
            System.arraycopy(chunk, 0, all, start, chunk.length);
            if (callback != null && callback.invoke(chunk) == 0) {
                break;
            }
        }
        return new GeneratedAudio(all, SAMPLE_RATE);
    }

    public void release() {
        released = true;
    }
}
