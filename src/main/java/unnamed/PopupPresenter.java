/*
 * A popup's view, its optional window, the container around it and its running animator.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

public final class PopupPresenter {
    public PopupView popupView;
    public PopupWindow popupWindow;
    public View container;
    public ViewPropertyAnimator animator;

    /** The popup's view; release drops its content. */
    public static final class PopupView extends FrameLayout {
        public PopupView(Context context) {
            super(context);
        }

        public void release() {
            removeAllViews();
        }
    }
}
