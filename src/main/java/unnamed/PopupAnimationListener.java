/*
 * Runs the begin and finish callbacks of a popup show or hide animation, with kind choosing what
 * target is: 0 a PopupShowState, 1 a PopupPresenter, anything else a PopupDismissState. Show
 * animations make popupView visible on begin. On finish they restore full alpha, detach this
 * listener from the presenter's animator and clear the animator field. Hide animations do nothing
 * on begin. On finish they hide and release the view, dismiss the popup window or refresh the
 * view's parent, then refresh the container.
 */
package unnamed;

import android.view.View;

/** Animation callbacks that show a popup view, or hide it and clean up afterwards. */
public final class PopupAnimationListener extends AnimationTask {
    public final int kind;
    public final Object target;

    public PopupAnimationListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void begin() {
        switch (kind) {
            case 0:   // show begin: make popupView visible
                ((PopupShowState) target).presenter.popupView.setVisibility(View.VISIBLE);
                break;
            case 1:   // show begin: make popupView visible and refresh its parent
                PopupPresenter presenter = (PopupPresenter) target;
                presenter.popupView.setVisibility(View.VISIBLE);
                // The parent is refreshed only when it is a View, since getParent can return a
                // ViewParent that is not a View.
                if (presenter.popupView.getParent() instanceof View) {
                    ViewCompatHelper.requestApplyInsets((View) presenter.popupView.getParent());
                }
                break;
            default:  // hide: nothing to do on begin
                break;
        }
    }

    @Override
    public final void finish() {
        switch (kind) {
            case 0: { // show end
                PopupShowState state = (PopupShowState) target;
                state.presenter.popupView.setAlpha(1.0f);
                // The listener is detached before the field is nulled, because afterwards the
                // animator can no longer be reached through the presenter.
                state.presenter.animator.setListener(null);
                state.presenter.animator = null;
                break;
            }
            case 1: {
                PopupPresenter presenter = (PopupPresenter) target;
                presenter.popupView.setAlpha(1.0f);
                presenter.animator.setListener(null);
                presenter.animator = null;
                break;
            }
            default: { // hide end
                PopupDismissState state = (PopupDismissState) target;
                state.presenter.popupView.setVisibility(View.GONE);
                PopupPresenter presenter = state.presenter;
                // With a popupWindow, dismissing it takes the view off screen; without one, the
                // view's parent is refreshed instead.
                if (presenter.popupWindow != null) {
                    presenter.popupWindow.dismiss();
                } else if (presenter.popupView.getParent() instanceof View) {
                    ViewCompatHelper.requestApplyInsets((View) presenter.popupView.getParent());
                }
                presenter.popupView.release();
                presenter.animator.setListener(null);
                presenter.animator = null;
                ViewCompatHelper.requestApplyInsets(presenter.container);
                break;
            }
        }
    }
}
