/*
 * Minimal stand-in for androidx.coordinatorlayout.widget.CoordinatorLayout: a ViewGroup, whose
 * saveAttributeDataForStyleable is the only member the app's code uses.
 */
package androidx.coordinatorlayout.widget;

import android.content.Context;
import android.view.ViewGroup;

public abstract class CoordinatorLayout extends ViewGroup {
    public CoordinatorLayout(Context context) {
        super(context);
    }
}
