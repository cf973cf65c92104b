/*
 * Minimal stand-in for androidx.recyclerview.widget.RecyclerView: a ViewGroup, whose
 * saveAttributeDataForStyleable is the only member the app's code uses.
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.view.ViewGroup;

public abstract class RecyclerView extends ViewGroup {
    public RecyclerView(Context context) {
        super(context);
    }
}
