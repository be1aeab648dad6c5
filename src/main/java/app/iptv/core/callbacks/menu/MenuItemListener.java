/*
 * Single-method callback that CategoryAdapter calls when a row is clicked.
 */
package app.iptv.core.callbacks.menu;

/**
 * Receives the id of the menu item that was clicked.
 */
public interface MenuItemListener {
    void onMenuItemClick(int itemId);
}
