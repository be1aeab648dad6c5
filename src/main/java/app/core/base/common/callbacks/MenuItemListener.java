/*
 * Single-method callback; DialogUtils.showResumeDialog calls it with which + 1.
 */
package app.core.base.common.callbacks;

/**
 * Receives the choice made in a dialog, counted from 1.
 */
public interface MenuItemListener {
    void onItemSelected(int position);
}
