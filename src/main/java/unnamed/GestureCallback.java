// Passes a dispatched gesture's end to the step's callback, which may be null (a fallback tap).
package unnamed;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;

public final class GestureCallback extends AccessibilityService.GestureResultCallback {
    public final ActionResultCallback callback;

    public GestureCallback(ActionResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onCompleted(GestureDescription gestureDescription) {
        if (callback != null) {
            callback.report(true, "", "");
        }
    }

    @Override
    public final void onCancelled(GestureDescription gestureDescription) {
        if (callback != null) {
            callback.report(false, "gesture_cancelled", "Gesture was cancelled.");
        }
    }
}
