// An append, end or cancel call on a TTS stream: ids, the text piece, and the final and end flags.
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class StreamPayload {
    public final String requestId;
    public final String streamId;
    public final String text;
    /** Cut what is buffered now instead of waiting for a break point. */
    public final boolean isFinal;
    /** End the stream after this text. */
    public final boolean isEnd;

    public StreamPayload(String requestId, String streamId, String text, boolean isFinal, boolean isEnd) {
        this.requestId = requestId;
        this.streamId = streamId;
        this.text = text;
        this.isFinal = isFinal;
        this.isEnd = isEnd;
    }

    public static StreamPayload parse(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        return new StreamPayload(
                object.optString("requestId", ""),
                object.optString("streamId", ""),
                object.optString("text", ""),
                object.optBoolean("isFinal", false),
                object.optBoolean("isEnd", false));
    }
}
