/*
 * Warms up the speech engine in the background for one preload signature. It loads the model if
 * its assets are present, picks and clamps a speaker, and synthesizes a short phrase with a no-op
 * callback. It then adds the key to readyKeys unless the engine was released. Whatever fails, the
 * finally block removes the key from inFlightKeys under the engine's lock, so the key is never
 * left marked in flight.
 */
package com.talsatra.www;

import android.text.TextUtils;

import com.k2fsa.sherpa.onnx.OfflineTts;

import unnamed.SpeechRequest;

public final class WarmupRunnable implements Runnable {
    public final SherpaVitsMeloTtsEngine engine;
    public final SpeechRequest request;
    public final String key;

    public WarmupRunnable(
            SherpaVitsMeloTtsEngine engine,
            SpeechRequest request,
            String key) {
        this.engine = engine;
        this.request = request;
        this.key = key;
    }

    @Override
    public final void run() {
        SherpaVitsMeloTtsEngine owner = engine;
        SpeechRequest preload = request;
        String signature = key;
        try {
            if (owner.modelAssetsPresent()) {
                OfflineTts tts = owner.loadEngine();
                // A non-empty speaker name takes precedence over the id. The parsed value is
                // raised to at least 0 and then capped at count-1 when the model reports speakers,
                // so id 7 with 4 speakers becomes 3.
                String speakerSelector = TextUtils.isEmpty(preload.voiceName)
                        ? preload.speakerId
                        : preload.voiceName;
                int speakerId = Math.max(0, SherpaVitsMeloTtsEngine.parseSpeakerId(
                        speakerSelector));
                try {
                    int count = tts.numSpeakers();
                    if (count > 0) {
                        speakerId = Math.min(speakerId, count - 1);
                    }
                } catch (Throwable ignored) {
                    // Keep the unclamped speaker id.
                }
                // Speed is clamped to 0.5–2.0.
                float speed = SherpaVitsMeloTtsEngine.clamp(
                        preload.speed, 0.5f, 2.0f);
                try {
                    tts.generateWithCallback(
                            "你好。",
                            speakerId,
                            speed,
                            SherpaVitsMeloTtsEngine.NoopStreamingCallback.INSTANCE);
                } catch (Throwable ignored) {
                    // Warmup generation failures are ignored.
                }
                // released is checked under the same lock, so a released engine never gains a
                // ready key.
                synchronized (owner.lock) {
                    if (!owner.released) {
                        owner.readyKeys.add(signature);
                    }
                }
            }
        } catch (Throwable ignored) {
            // Loading failures are ignored; the key is released below.
        } finally {
            synchronized (owner.lock) {
                owner.inFlightKeys.remove(signature);
            }
        }
    }
}
