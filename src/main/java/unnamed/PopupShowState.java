/*
 * State of a popup being shown: its presenter.
 */
package unnamed;

public final class PopupShowState {
    public PopupPresenter presenter;
}
