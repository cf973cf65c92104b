/*
 * Dialog parent of AlertDialogWrapper: a framework Dialog built with a theme.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;

public abstract class BaseAppDialog extends Dialog {
    public BaseAppDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
