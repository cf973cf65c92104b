/*
 * Sets a view's scroll indicators (1 top, 2 bottom) under a mask.
 */
package unnamed;

import android.view.View;

public final class ScrollIndicatorHelper {
    public static void setScrollIndicators(View view, int indicators, int mask) {
        view.setScrollIndicators(indicators, mask);
    }
}
