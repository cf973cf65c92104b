/*
 * Refreshes a view by asking for its window insets to be applied again.
 */
package unnamed;

import android.view.View;

public final class ViewCompatHelper {
    public static void refreshView(View view) {
        view.requestApplyInsets();
    }
}
