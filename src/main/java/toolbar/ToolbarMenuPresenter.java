package toolbar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

import menu.MenuBuilder;
import menu.MenuItemImpl;
import menu.MenuPresenter;
import menu.SubMenuBuilder;

public final class ToolbarMenuPresenter implements MenuPresenter {
    public MenuBuilder menu;

    public MenuItemImpl currentExpandedItem;
    public final Toolbar toolbar;

    public ToolbarMenuPresenter(Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    @Override // MenuPresenter
    public final void onCloseMenu(MenuBuilder menuBuilder, boolean allMenusAreClosing) {
    }

    @Override // MenuPresenter
    public final void updateMenuView() {
        if (this.currentExpandedItem != null) {
            MenuBuilder menuBuilder = this.menu;
            if (menuBuilder != null) {
                int size = menuBuilder.items.size();
                for (int i = 0; i < size; i++) {
                    if (this.menu.getItem(i) == this.currentExpandedItem) {
                        return;
                    }
                }
            }
            // The expanded item is no longer part of the menu
            collapseItemActionView(this.currentExpandedItem);
        }
    }

    @Override // MenuPresenter
    public final boolean collapseItemActionView(MenuItemImpl item) {
        Toolbar toolbar = this.toolbar;
        toolbar.removeView(toolbar.i_3);
        toolbar.removeView(toolbar.h);
        toolbar.i_3 = null;
        ArrayList arrayList = toolbar.E;
        int size = arrayList.size();
        while (true) {
            size--;
            if (size < 0) {
                break;
            }
            toolbar.addView((View) arrayList.get(size));
        }
        arrayList.clear();
        this.currentExpandedItem = null;
        toolbar.requestLayout();
        item.actionViewExpanded = false;
        item.menu.onItemsChanged(false);
        toolbar.r();
        return true;
    }

    @Override // MenuPresenter
    public final void initForMenu(Context context, MenuBuilder menuBuilder) {
        MenuBuilder previousMenu = this.menu;
        if (previousMenu != null) {
            MenuItemImpl expandedItem = this.currentExpandedItem;
            if (expandedItem != null) {
                previousMenu.collapseItem(expandedItem);
            }
        }
        this.menu = menuBuilder;
    }

    @Override // MenuPresenter
    public final boolean flagActionItems() {
        return false;
    }

    @Override // MenuPresenter
    public final boolean onSubMenuSelected(SubMenuBuilder subMenu) {
        return false;
    }

    @Override // MenuPresenter
    public final boolean expandItemActionView(MenuItemImpl item) {
        Toolbar toolbar = this.toolbar;
        toolbar.c();
        ViewParent parent = toolbar.h.getParent();
        if (parent != toolbar) {
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(toolbar.h);
            }
            toolbar.addView(toolbar.h);
        }
        View view = item.actionView;
        if (view == null && item.actionProvider != null) {
            view = item.actionProvider.onCreateActionView();
            item.actionView = view;
        }
        toolbar.i_3 = view;
        this.currentExpandedItem = item;
        ViewParent parent2 = view.getParent();
        if (parent2 != toolbar) {
            if (parent2 instanceof ViewGroup) {
                ((ViewGroup) parent2).removeView(toolbar.i_3);
            }
            ToolbarLayoutParams layoutParams = Toolbar.g();
            layoutParams.gravity = (toolbar.n & 112) | 8388611;
            layoutParams.viewType = 2;
            toolbar.i_3.setLayoutParams(layoutParams);
            toolbar.addView(toolbar.i_3);
        }
        // Hide every other child while the action view is expanded
        for (int childCount = toolbar.getChildCount() - 1; childCount >= 0; childCount--) {
            View childAt = toolbar.getChildAt(childCount);
            if (((ToolbarLayoutParams) childAt.getLayoutParams()).viewType != 2 && childAt != toolbar.a_3) {
                toolbar.removeViewAt(childCount);
                toolbar.E.add(childAt);
            }
        }
        toolbar.requestLayout();
        item.actionViewExpanded = true;
        item.menu.onItemsChanged(false);
        toolbar.r();
        return true;
    }
}
