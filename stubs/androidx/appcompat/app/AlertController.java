/*
 * Minimal stand-in for androidx.appcompat.app.AlertController, holding only its nested
 * RecycleListView: a ListView with the top padding used when the dialog has no title and the
 * bottom padding used without buttons.
 */
package androidx.appcompat.app;

import android.content.Context;
import android.widget.ListView;

public class AlertController {
    public static class RecycleListView extends ListView {
        public int mPaddingTopNoTitle;
        public int mPaddingBottomNoButtons;

        public RecycleListView(Context context) {
            super(context);
        }
    }
}
