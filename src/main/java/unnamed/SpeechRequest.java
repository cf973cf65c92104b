/*
 * One TTS request as the page sends it: the text, voice settings, the callback that receives its
 * events and, for stream segments, the stream id and seq. Also what preload and the app-start
 * warm-up hand to the engine.
 */
package unnamed;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class SpeechRequest {
    public final String requestId;
    public final String text;
    public final String locale;
    public final String voiceName;
    public final String speakerId;
    public final float speed;
    public final float pitch;
    public final boolean interrupt;
    public final String sessionTag;
    /** An explicit cache key for the engine's ready set; empty means a key built from the fields. */
    public final String modelPath;
    public final String callbackName;
    public final String turnId;
    public final String streamId;
    /** Segment number within a stream, -1 for a request that is not a stream segment. */
    public final int seq;

    public SpeechRequest(String requestId, String text, String locale, String voiceName, String speakerId,
                         float speed, float pitch, boolean interrupt, String sessionTag, String modelPath,
                         String callbackName, String turnId, String streamId, int seq) {
        this.requestId = requestId;
        this.text = text;
        this.locale = locale;
        this.voiceName = voiceName;
        this.speakerId = speakerId;
        this.speed = speed;
        this.pitch = pitch;
        this.interrupt = interrupt;
        this.sessionTag = sessionTag;
        this.modelPath = modelPath;
        this.callbackName = callbackName;
        this.turnId = turnId;
        this.streamId = streamId;
        this.seq = seq;
    }

    // A warm-up request: voice settings only.
    public SpeechRequest(String locale, String voiceName, String speakerId, float speed, float pitch, String modelPath) {
        this("", "", locale, voiceName, speakerId, speed, pitch, false, "", modelPath, "", "", "", -1);
    }

    public static SpeechRequest parse(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        return new SpeechRequest(
                object.optString("requestId", ""),
                object.optString("text", ""),
                object.optString("locale", "zh-CN"),
                object.optString("voiceName", ""),
                object.optString("speakerId", ""),
                (float) object.optDouble("speed", 1.0),
                (float) object.optDouble("pitch", 1.0),
                object.optBoolean("interrupt", false),
                object.optString("sessionTag", ""),
                object.optString("modelPath", ""),
                object.optString("callbackName", ""),
                object.optString("turnId", ""),
                object.optString("streamId", ""),
                object.optInt("seq", -1));
    }

    // A non-empty voice name takes precedence over the speaker id.
    public static String voiceKey(String voiceName, String speakerId) {
        String key = TextUtils.isEmpty(voiceName) ? speakerId : voiceName;
        return key == null ? "" : key.trim();
    }
}
