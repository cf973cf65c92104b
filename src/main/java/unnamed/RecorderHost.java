/*
 * Offline speech recognition for the page (NativeSpeech / AiInventorySpeech). start asks for
 * RECORD_AUDIO when it is missing and keeps the settings in pendingSettings until the answer
 * comes to onPermissionResult; otherwise it makes a VoiceActivityRecorder active and runs its
 * read loop on workerExecutor. The recorder posts segments to resultExecutor, where they are
 * recognised with the OfflineRecognizer of recognizerModel; texts and errors go to the page as
 * events on window.__AI_INVENTORY_SPEECH_EVENT__, evaluated on the UI thread. stop ends the
 * active recorder; muted (set while TTS plays) makes the recorder hear only silence.
 */
package unnamed;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AudioEffect;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class RecorderHost {
    private static final String ENGINE_ID = "sherpa-onnx-offline-asr";
    /** 400 ms at 16 kHz per read, the least uploadBuffered posts. */
    private static final int READ_SAMPLES = 6400;

    public final Activity activity;
    public final WebView webView;
    /** Runs on the UI thread (ResultHandler kind 18). */
    public final Executor mainExecutor;
    public final ResultLauncherImpl permissionLauncher;
    public final Object lock = new Object();
    /** Read loops, one at a time, so a new recorder opens the microphone after the old closed it. */
    public final ExecutorService workerExecutor = Executors.newSingleThreadExecutor();
    /** Recognition of segments and chunks, in the order the recorder posts them. */
    public final ExecutorService resultExecutor = Executors.newSingleThreadExecutor();
    public final RecognizerModel recognizerModel;
    public RecordingSettings settings = RecordingSettings.defaults();
    /** Settings of a start waiting for the permission answer; guarded by lock. */
    public RecordingSettings pendingSettings;
    /** Guarded by lock. */
    public VoiceActivityRecorder activeRecorder;
    public volatile boolean released;
    public volatile boolean stopping;
    public volatile boolean muted;

    public RecorderHost(Activity activity, WebView webView, Executor mainExecutor, ResultLauncherImpl permissionLauncher) {
        this.activity = activity;
        this.webView = webView;
        this.mainExecutor = mainExecutor;
        this.permissionLauncher = permissionLauncher;
        this.recognizerModel = new RecognizerModel(activity.getApplicationContext().getAssets());
    }

    /** Settings used by a start without a payload. */
    public final void applySettings(RecordingSettings settings) {
        this.settings = settings;
    }

    /**
     * A null or empty payload uses the applied settings. Answers ok with "listening" true, or false
     * while the permission is asked.
     */
    @JavascriptInterface
    public String start(String optionsJson) {
        RecordingSettings requested;
        try {
            requested = TextUtils.isEmpty(optionsJson) ? settings : RecordingSettings.parse(optionsJson);
        } catch (JSONException exception) {
            return errorJson("", "invalid_payload", "Invalid speech payload: " + exception.getMessage());
        }
        if (released) {
            return errorJson(requested.requestId, "released", "Speech bridge is released.");
        }
        if (activity.checkSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
            synchronized (lock) {
                pendingSettings = requested;
            }
            mainExecutor.execute(new ResultHandler(3, permissionLauncher, "android.permission.RECORD_AUDIO"));
            return startJson(requested, false);
        }
        beginListening(requested);
        return startJson(requested, true);
    }

    @JavascriptInterface
    public String stop() {
        VoiceActivityRecorder recorder;
        synchronized (lock) {
            stopping = true;
            pendingSettings = null;
            recorder = activeRecorder;
            activeRecorder = null;
        }
        // The read loop sees stopped, leaves and releases the recorder.
        if (recorder != null) {
            recorder.finishing = true;
            recorder.stopped = true;
        }
        JSONObject result = new JSONObject();
        try {
            result.put("ok", true);
            result.put("stopped", recorder != null);
            result.put("engine", ENGINE_ID);
        } catch (JSONException ignored) {}
        return result.toString();
    }

    /** Called through ActivityCallback mode 3 with the RECORD_AUDIO answer. */
    public final void onPermissionResult(boolean granted) {
        RecordingSettings pending;
        synchronized (lock) {
            pending = pendingSettings;
            pendingSettings = null;
        }
        if (pending == null || released) {
            return;
        }
        if (granted) {
            beginListening(pending);
        } else {
            notifyError(pending, "Microphone permission denied.");
        }
    }

    /** Replaces any active recorder with a new one for these settings. */
    public final void beginListening(RecordingSettings settings) {
        VoiceActivityRecorder recorder = new VoiceActivityRecorder(this, settings);
        VoiceActivityRecorder previous;
        synchronized (lock) {
            if (released) {
                return;
            }
            previous = activeRecorder;
            activeRecorder = recorder;
            stopping = false;
        }
        if (previous != null) {
            previous.finishing = true;
            previous.stopped = true;
        }
        workerExecutor.execute(new ResultHandler(0, this, recorder));
    }

    /** The read loop: 16 kHz mono 16-bit reads fed to processAudio until the recorder stops. */
    public final void runRecorder(VoiceActivityRecorder recorder) {
        if (recorder.stopped) {
            return;
        }
        try {
            int minBytes = AudioRecord.getMinBufferSize(RecognizerModel.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, RecognizerModel.SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBytes, READ_SAMPLES * 2));
            recorder.recorder = record;
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                recorder.stopOnError("Microphone could not be opened.");
                return;
            }
            recorder.attachEffects(record);
            recorder.vad = recorder.createVad(recorder.settings);
            recorder.speechBuffer = new SpeechBuffer();
            record.startRecording();
            short[] buffer = new short[READ_SAMPLES];
            // With chunk upload, reads gather here until uploadBuffered posts them all.
            short[] unsent = new short[READ_SAMPLES * 2];
            int unsentLength = 0;
            while (!recorder.stopped) {
                int read = record.read(buffer, 0, buffer.length);
                if (read < 0) {
                    recorder.stopOnError("Microphone read failed: " + read);
                    break;
                }
                recorder.processAudio(buffer, read);
                if (recorder.settings.isChunkUploadEnabled()) {
                    if (unsentLength + read > unsent.length) {
                        unsent = Arrays.copyOf(unsent, (unsentLength + read) * 2);
                    }
                    System.arraycopy(buffer, 0, unsent, unsentLength, read);
                    unsentLength += read;
                    recorder.uploadBuffered(unsent, unsentLength);
                    if (recorder.lastSentOffset == unsentLength) {
                        unsentLength = 0;
                        recorder.lastSentOffset = 0;
                    }
                }
            }
        } catch (Exception exception) {
            recorder.stopOnError("Microphone failed: " + exception.getMessage());
        } finally {
            recorder.release();
        }
    }

    /** Runs on resultExecutor; empty texts are not posted. */
    public final void deliverSegment(VoiceActivityRecorder recorder, short[] samples, boolean isFinal) {
        if (released) {
            return;
        }
        String text;
        try {
            text = recognizerModel.recognize(samples);
        } catch (Throwable t) {
            recorder.stopOnError("Recognition failed: " + t.getMessage());
            return;
        }
        if (!TextUtils.isEmpty(text)) {
            postEvent(recorder.settings, isFinal ? "final" : "partial", "text", text);
        }
    }

    public final boolean isStopping() {
        return stopping || released;
    }

    public final void notifyError(RecordingSettings settings, String msg) {
        postEvent(settings, "error", "message", msg);
    }

    public static void releaseEffect(RecorderHost owner, AudioEffect effect) {
        if (effect == null) {
            return;
        }
        try {
            effect.release();
        } catch (Throwable ignored) {
        }
    }

    public final void postEvent(RecordingSettings settings, String type, String key, String value) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("type", type);
            payload.put("requestId", settings.requestId);
            payload.put("engine", ENGINE_ID);
            payload.put(key, value);
        } catch (JSONException ignored) {}
        mainExecutor.execute(new ResultHandler(1, webView, EventSink.eventScript("window.__AI_INVENTORY_SPEECH_EVENT__", payload)));
    }

    public static String startJson(RecordingSettings settings, boolean listening) {
        JSONObject result = new JSONObject();
        try {
            result.put("ok", true);
            result.put("requestId", settings.requestId);
            result.put("listening", listening);
            if (!listening) {
                result.put("permission", "requested");
            }
            result.put("engine", ENGINE_ID);
        } catch (JSONException ignored) {}
        return result.toString();
    }

    public static String errorJson(String requestId, String code, String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("ok", false);
            result.put("requestId", requestId);
            result.put("engine", ENGINE_ID);
            result.put("code", code);
            result.put("message", message);
        } catch (JSONException ignored) {}
        return result.toString();
    }
}
