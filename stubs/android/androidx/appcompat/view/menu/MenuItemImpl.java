package androidx.appcompat.view.menu;

import android.view.View;

import androidx.core.view.ActionProvider;

/** Stand-in for appcompat's MenuItemImpl: an item, its action view or the provider that makes it, and whether it is expanded. */
public class MenuItemImpl {
    public final MenuBuilder menu;
    public View actionView;
    public ActionProvider actionProvider;
    public boolean actionViewExpanded;

    public MenuItemImpl(MenuBuilder menu, View actionView) {
        this.menu = menu;
        this.actionView = actionView;
    }
}
