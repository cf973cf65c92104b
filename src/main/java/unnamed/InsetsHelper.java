/*
 * Static wrapper for the API 30 call that gives the status bar dark icons on a light page.
 */
package unnamed;

import android.view.WindowInsetsController;

public final class InsetsHelper {
    public static void setLightStatusBars(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }
}
