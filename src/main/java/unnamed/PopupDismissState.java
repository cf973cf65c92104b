/*
 * State of a popup being hidden: its presenter.
 */
package unnamed;

public final class PopupDismissState {
    public PopupPresenter presenter;
}
