/*
 * Asks for a view's window insets to be applied again.
 */
package unnamed;

import android.view.View;

public final class ViewCompatHelper {
    public static void requestApplyInsets(View view) {
        view.requestApplyInsets();
    }
}
