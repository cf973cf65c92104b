/*
 * Static helpers that pass action-mode start and search requests straight to the given
 * Window.Callback and return its result unchanged.
 */
package unnamed;

import android.view.ActionMode;
import android.view.SearchEvent;
import android.view.Window;

/** Forwards search and action-mode requests to a Window.Callback. */
public abstract class WindowCallbacks {
    public static ActionMode invokeStartActionMode(
            Window.Callback callback,
            ActionMode.Callback actionModeCallback,
            int type) {
        // The type value is passed through unchanged, e.g. ActionMode.TYPE_FLOATING.
        return callback.onWindowStartingActionMode(actionModeCallback, type);
    }

    public static boolean invokeSearchRequested(Window.Callback callback, SearchEvent searchEvent) {
        return callback.onSearchRequested(searchEvent);
    }
}
