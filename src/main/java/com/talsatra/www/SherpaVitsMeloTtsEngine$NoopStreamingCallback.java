package com.talsatra.www;

import kotlin.jvm.functions.Function1;

final class SherpaVitsMeloTtsEngine$NoopStreamingCallback implements Function1<float[], Integer> {
    static final SherpaVitsMeloTtsEngine$NoopStreamingCallback INSTANCE = new SherpaVitsMeloTtsEngine$NoopStreamingCallback();

    @Override
    public Integer invoke(float[] samples) {
        return 1;
    }

    private SherpaVitsMeloTtsEngine$NoopStreamingCallback() {
    }
}
