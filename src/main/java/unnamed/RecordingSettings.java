/*
 * Settings of one listening session: the VAD mode name, which audio effects to attach, the level
 * under which frames count as silence, whether raw reads are also recognised in chunks, and the
 * page's requestId that events carry. parse reads them from the start payload over the defaults.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class RecordingSettings {
    public String requestId = "";
    /** Mode name or number as createVad reads it; the default is "2", AGGRESSIVE. */
    public String vadMode = "2";
    public boolean useEchoCanceler = true;
    public boolean useNoiseSuppressor = true;
    public boolean useGainControl = false;
    /** RMS level in dBFS under which a frame skips the VAD; -100 or lower turns the gate off. */
    public int silenceThresholdDb = -50;
    /** When set, the reads are also recognised in chunks of 6400 samples or more, at most every 800 ms. */
    public boolean chunkUpload;

    public static RecordingSettings defaults() {
        return new RecordingSettings();
    }

    public static RecordingSettings parse(String json) throws JSONException {
        JSONObject payload = new JSONObject(json);
        RecordingSettings settings = defaults();
        settings.requestId = payload.optString("requestId", settings.requestId);
        settings.vadMode = payload.optString("vadMode", settings.vadMode);
        settings.useEchoCanceler = payload.optBoolean("useEchoCanceler", settings.useEchoCanceler);
        settings.useNoiseSuppressor = payload.optBoolean("useNoiseSuppressor", settings.useNoiseSuppressor);
        settings.useGainControl = payload.optBoolean("useGainControl", settings.useGainControl);
        settings.silenceThresholdDb = payload.optInt("silenceThresholdDb", settings.silenceThresholdDb);
        settings.chunkUpload = payload.optBoolean("chunkUpload", settings.chunkUpload);
        return settings;
    }

    /** Chunk upload, checked by VoiceActivityRecorder.uploadBuffered. */
    public final boolean isChunkUploadEnabled() {
        return chunkUpload;
    }
}
