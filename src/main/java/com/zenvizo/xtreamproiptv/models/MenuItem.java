/*
 * Holds one profile menu entry; CategoryAdapter shows its icon and title and reports its id on a
 * click.
 */
package com.zenvizo.xtreamproiptv.models;

import android.graphics.drawable.Drawable;

/**
 * One entry of the profile menu.
 */
public class MenuItem {
    /**
     * Reported to MenuItemListener.onMenuItemClick, so ids must be distinct within a menu.
     */
    private int id;
    private String title;
    private Drawable icon;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }
}
