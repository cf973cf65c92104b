// Receives the outcome of one step: reports it as a "step" event, then runs the next step on the
// service's main handler, or ends the task with a "failed" event when the step failed.
package unnamed;

import com.talsatra.www.ZhibaoAccessibilityService;

public final class ActionResultCallback {
    public final ZhibaoAccessibilityService service;
    public final ActionTask task;
    /**
     * Where reportEvent emits, and under which request id; both are the task's.
     */
    public final EventSink sink;
    public final String requestId;

    public ActionResultCallback(ZhibaoAccessibilityService service, ActionTask task) {
        this.service = service;
        this.task = task;
        this.sink = task.sink;
        this.requestId = task.requestId;
    }

    public final void report(boolean ok, String code, String message) {
        // A result arriving after the task failed or was cancelled is dropped.
        if (task.finished) {
            return;
        }
        if (ok) {
            ZhibaoAccessibilityService.reportEvent(this, requestId, "step", "ok", "", "");
            service.mainHandler.post(() -> service.runTaskStep(task));
            return;
        }
        ZhibaoAccessibilityService.reportEvent(this, requestId, "step", "failed", message, code);
        task.finished = true;
        if (service.currentTask == task) {
            service.currentTask = null;
        }
        ZhibaoAccessibilityService.reportTaskEvent(task, "failed", "failed", message, code);
    }
}
