/*
 * Callbacks a menu uses to report item changes and item selections.
 */
package unnamed;

import android.view.MenuItem;

public interface MenuActionListener {
    void onMenuChanged(MenuBuilder menu, MenuItemImpl item);

    void onMenuItemSelected(MenuBuilder menu, MenuItem item);
}
