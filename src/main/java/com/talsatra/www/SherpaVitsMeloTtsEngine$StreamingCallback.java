package com.talsatra.www;

import kotlin.jvm.functions.Function1;

import unnamed.ActiveRequest;
import unnamed.AudioPlayback;

final class SherpaVitsMeloTtsEngine$StreamingCallback implements Function1<float[], Integer> {
    final private SherpaVitsMeloTtsEngine owner;
    final private ActiveRequest task;
    final private AudioPlayback playback;

    public SherpaVitsMeloTtsEngine$StreamingCallback(SherpaVitsMeloTtsEngine owner, ActiveRequest task, AudioPlayback playback) {
        this.owner = owner;
        this.task = task;
        this.playback = playback;
    }

    @Override
    public Integer invoke(float[] samples) {
        int accepted = 0;
        if (!owner.isActive(task)) return 0;
        if (samples == null || samples.length == 0) return 1;
        AudioPlayback playback = this.playback;
        if (samples.length != 0 && playback.engine.isActive(playback.task)) {
            // Remove the DC offset, attenuate and clamp before queueing the chunk.
            float[] filtered;
            if (samples.length == 0) {
                filtered = new float[0];
            } else {
                double sum = 0.0;
                int count = 0;
                for (float sample : samples) {
                    if (!Float.isNaN(sample) && !Float.isInfinite(sample)) {
                        sum += (double) sample;
                        count++;
                    }
                }
                float offset = SherpaVitsMeloTtsEngine.clamp(count > 0 ? (float) (sum / count) : 0.0F, -0.1F, 0.1F);
                filtered = new float[samples.length];
                for (int i = 0; i < samples.length; i++) {
                    float sample = samples[i];
                    if (Float.isNaN(sample) || Float.isInfinite(sample)) {
                        sample = 0.0F;
                    }
                    filtered[i] = SherpaVitsMeloTtsEngine.clamp((sample - offset) * 0.92F, -0.98F, 0.98F);
                }
            }
            synchronized (playback) {
                if (!playback.closed && playback.error == null) {
                    playback.queue.add(filtered);
                    playback.notifyAll();
                    accepted = 1;
                }
            }
        } else {
            accepted = playback.engine.isActive(playback.task) ? 1 : 0;
        }
        return accepted;
    }
}
