/*
 * Runs one job on the engine's worker thread: takes it off the pending list and makes it the
 * active request, loads the model, and plays the job's text (or its stream's segments). A failure
 * of a job that is still live is reported as an error with its code; the active slot is cleared
 * at the end if it still holds this job, and a cancel that cancelAll did not report is reported.
 */
package unnamed;

import com.k2fsa.sherpa.onnx.OfflineTts;
import com.talsatra.www.SherpaVitsMeloTtsEngine;

public final class SpeakTask implements Runnable {
    public final SherpaVitsMeloTtsEngine engine;
    public final int kind;
    public final ActiveRequest request;

    public SpeakTask(SherpaVitsMeloTtsEngine engine, int kind, ActiveRequest request) {
        this.engine = engine;
        this.kind = kind;
        this.request = request;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 8:
                speak();
                break;
            default:
                break;
        }
    }

    public final void speak() {
        boolean canceled;
        synchronized (engine.lock) {
            // A job that cancelAll already took off the list was reported there.
            if (!engine.pendingRequests.remove(request) || engine.released) {
                return;
            }
            canceled = request.canceled;
            if (!canceled) {
                engine.activeRequest = request;
            }
        }
        // One canceled while still listed, as a replaced stream's job is, is reported here.
        if (canceled) {
            request.callback.onCanceled(request.request.id);
            return;
        }
        SynthesisParams params = request.request;
        try {
            if (!engine.modelAssetsPresent()) {
                throw new TtsException("model_missing", "Offline TTS model assets are missing.");
            }
            OfflineTts tts = engine.loadEngine();
            engine.rememberReady(params.modelPath, params.locale, params.voice, params.speed, params.pitch);
            int speakerId = SherpaVitsMeloTtsEngine.parseSpeakerId(params.voice);
            if (tts.numSpeakers() > 0) {
                speakerId = Math.min(speakerId, tts.numSpeakers() - 1);
            }
            float speed = SherpaVitsMeloTtsEngine.clamp(params.speed, 0.5f, 2.0f);
            if (request.streaming) {
                engine.streamSegments(request, tts, speakerId, speed);
            } else {
                engine.playChunked(request, tts, speakerId, speed);
            }
        } catch (Throwable failure) {
            if (engine.isActive(request)) {
                String code = failure instanceof TtsException ? ((TtsException) failure).code : "synthesis_failed";
                String message = failure.getMessage() == null ? "Local TTS failed." : failure.getMessage();
                request.callback.onError(params.id, code, message);
            }
        } finally {
            synchronized (engine.lock) {
                // Still the active one, a canceled job was canceled without cancelAll reporting it.
                canceled = engine.activeRequest == request && request.canceled;
                if (engine.activeRequest == request) {
                    engine.activeRequest = null;
                }
            }
            if (canceled) {
                request.callback.onCanceled(request.request.id);
            }
        }
    }
}
