/*
 * One open TTS stream: its id, the request whose settings and callback its segments inherit, the
 * text buffered until a cut point, and the idle flush task. Guarded by the bridge's streamLock.
 */
package unnamed;

public final class StreamSession {
    public final String id;
    /** The opening request, carrying the stream id so every event of the stream names it. */
    public final SpeechRequest request;
    public final StringBuilder buffer = new StringBuilder();
    public boolean cancelled;
    public boolean ended;
    public Runnable flushTask;
    public long lastInputAt;
    /** Count of segments emitted so far. */
    public int chunkIndex;

    public StreamSession(String id, SpeechRequest request) {
        this.id = id;
        this.request = new SpeechRequest(request.requestId, request.text, request.locale, request.voiceName,
                request.speakerId, request.speed, request.pitch, request.interrupt, request.sessionTag,
                request.modelPath, request.callbackName, request.turnId, id, request.seq);
    }
}
