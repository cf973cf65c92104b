/*
 * Click listener shared by the alert dialog's buttons.
 */
package unnamed;

import android.view.View;

public interface DialogButtonListener extends View.OnClickListener {
}
