/*
 * Minimal stand-in for androidx.appcompat.app.AlertController$RecycleListView: a ListView with the
 * top padding used when the dialog has no title (a) and the bottom padding used without buttons (b).
 */
package androidx.appcompat.app;

import android.content.Context;
import android.widget.ListView;

public class AlertController$RecycleListView extends ListView {
    public int a;
    public int b;

    public AlertController$RecycleListView(Context context) {
        super(context);
    }
}
