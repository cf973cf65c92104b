/*
 * State of an AlertDialogWrapper: its context, window and layout, the views onCreate finds and
 * what it fills them with.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

public final class DialogController {
    public final Context context;
    public final AlertDialogWrapper dialog;
    public final Window window;
    public int layoutResId;
    public DialogButtonListener listener;
    public ScrollView scrollView;
    public TextView messageView;
    public ListView listView;
    public ListAdapter listAdapter;
    public int checkedItem = -1;
    public Button positiveButton;
    public Button negativeButton;
    public Button neutralButton;
    public View customView;
    public CharSequence title;
    public boolean showTitle = true;
    public TextView titleView;
    public ImageView iconView;
    public int iconId;
    public Drawable iconDrawable;

    public DialogController(Context context, AlertDialogWrapper dialog, Window window) {
        this.context = context;
        this.dialog = dialog;
        this.window = window;
    }

    /** The custom panel, when there is one, takes over and the default panel leaves its parent. */
    public static ViewGroup mergePanels(View custom, View fallback) {
        if (custom == null) {
            return (ViewGroup) fallback;
        }
        if (fallback != null && fallback.getParent() instanceof ViewGroup) {
            ((ViewGroup) fallback.getParent()).removeView(fallback);
        }
        return (ViewGroup) custom;
    }
}
