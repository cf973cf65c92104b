// One task of the page: its JSON steps, the index of the next step, and the callback whose sink and
// requestId the task's own events (complete, blocked, failed, cancelled) go through.
package unnamed;

import org.json.JSONArray;

public final class ActionTask {
    public final JSONArray steps;
    public final String requestId;
    public final EventSink sink;
    public ActionResultCallback callback;
    public int stepIndex;
    /**
     * Set when the task fails or is cancelled; runTaskStep and report then do nothing more.
     */
    public boolean finished;

    public ActionTask(EventSink sink, String requestId, JSONArray steps) {
        this.sink = sink;
        this.requestId = requestId;
        this.steps = steps;
    }
}
