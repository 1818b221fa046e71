package menu;

import android.view.View;

/** Stand-in for appcompat's MenuItemImpl: an item, its action view and whether it is expanded. */
public class MenuItemImpl {
    public final MenuBuilder menu;
    public View actionView;
    public boolean actionViewExpanded;

    public MenuItemImpl(MenuBuilder menu, View actionView) {
        this.menu = menu;
        this.actionView = actionView;
    }
}
