/*
 * Reports one engine job to the page through the bridge: start, done, error and canceled events
 * addressed to the job's request, and each end of the job counted off the bridge's queue. Mode 0
 * is a speak job, mode 1 a stream's job, whose cancel the bridge already reports as stream_cancel.
 */
package unnamed;

public final class TtsCallback {
    public final SherpaTtsBridge bridge;
    public final SpeechRequest request;
    public final int mode;

    public TtsCallback(SherpaTtsBridge bridge, SpeechRequest request, int mode) {
        this.bridge = bridge;
        this.request = request;
        this.mode = mode;
    }

    // Called on the first audio written; speech input stays muted while audio plays.
    public final void onStart(String requestId) {
        bridge.setPlaying(true);
        bridge.dispatchEvent(request, "start", requestId, "", "");
    }

    public final void onDone(String requestId) {
        bridge.dispatchEvent(request, "done", requestId, "", "");
        SherpaTtsBridge.onChunkFinished(bridge, request, requestId);
    }

    public final void onError(String requestId, String code, String message) {
        bridge.dispatchEvent(request, "error", requestId, code, message);
        SherpaTtsBridge.onChunkFinished(bridge, request, requestId);
    }

    public final void onCanceled(String requestId) {
        if (mode == 0) {
            bridge.dispatchEvent(request, "canceled", requestId, "", "TTS was canceled.");
        }
        SherpaTtsBridge.onChunkFinished(bridge, request, requestId);
    }
}
