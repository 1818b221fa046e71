/*
 * Lets one menu item's action view take over a Toolbar. Expanding puts the collapse button and the
 * action view into the toolbar, and moves every other child except the menu view into the
 * toolbar's hiddenViews list. Collapsing removes both views and puts the hidden children back.
 * currentExpandedItem links the two steps: updateMenuView collapses it once it has left the menu,
 * and initForMenu collapses it in the old menu before switching.
 */
package toolbar;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.view.menu.MenuPresenter;
import androidx.appcompat.view.menu.SubMenuBuilder;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

public final class ToolbarMenuPresenter implements MenuPresenter {
    /**
     * Null until initForMenu first runs.
     */
    public MenuBuilder menu;

    /**
     * Non-null only from an expand until the next collapse.
     */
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
                    // Matched by identity; if the item is found, the expansion stays in place.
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
        toolbar.removeView(toolbar.expandedActionView);
        toolbar.removeView(toolbar.collapseButtonView);
        toolbar.expandedActionView = null;
        ArrayList<View> hiddenViews = toolbar.hiddenViews;
        int size = hiddenViews.size();
        // Walks hiddenViews from the end. Expand filled the list while scanning children from the
        // last index, so children A, B, C were stored as [C, B, A] and are re-added as A, B, C,
        // keeping their relative order.
        while (true) {
            size--;
            if (size < 0) {
                break;
            }
            toolbar.addView(hiddenViews.get(size));
        }
        // Cleared so the next expand starts from an empty list.
        hiddenViews.clear();
        this.currentExpandedItem = null;
        toolbar.requestLayout();
        item.actionViewExpanded = false;
        item.menu.onItemsChanged(false);
        toolbar.updateBackInvokedCallback();
        return true;
    }

    @Override // MenuPresenter
    public final void initForMenu(Context context, MenuBuilder menuBuilder) {
        MenuBuilder previousMenu = this.menu;
        if (previousMenu != null) {
            MenuItemImpl expandedItem = this.currentExpandedItem;
            if (expandedItem != null) {
                // Collapses the item in the menu being left, so no action view stays expanded for
                // a menu this presenter no longer tracks.
                previousMenu.collapseItem(expandedItem);
            }
        }
        this.menu = menuBuilder;
    }

    @Override // MenuPresenter
    public final boolean flagActionItems() {
        // No items are flagged as action items, and submenus are not handled here; both methods
        // return false.
        return false;
    }

    @Override // MenuPresenter
    public final boolean onSubMenuSelected(SubMenuBuilder subMenu) {
        return false;
    }

    @Override // MenuPresenter
    public final boolean expandItemActionView(MenuItemImpl item) {
        Toolbar toolbar = this.toolbar;
        toolbar.ensureCollapseButtonView();
        ViewParent parent = toolbar.collapseButtonView.getParent();
        // The collapse button is detached from any other parent first, because a view can have
        // only one parent.
        if (parent != toolbar) {
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(toolbar.collapseButtonView);
            }
            toolbar.addView(toolbar.collapseButtonView);
        }
        View view = item.actionView;
        // An item without its own action view gets one from its action provider, and the view is
        // cached on the item for later expansions.
        if (view == null && item.actionProvider != null) {
            view = item.actionProvider.onCreateActionView();
            item.actionView = view;
        }
        toolbar.expandedActionView = view;
        this.currentExpandedItem = item;
        ViewParent parent2 = view.getParent();
        if (parent2 != toolbar) {
            if (parent2 instanceof ViewGroup) {
                ((ViewGroup) parent2).removeView(toolbar.expandedActionView);
            }
            Toolbar.LayoutParams layoutParams = toolbar.generateDefaultLayoutParams();
            // Vertical gravity follows buttonGravity and horizontal gravity is always START. The
            // EXPANDED view type makes the hiding loop below keep this view.
            layoutParams.gravity = (toolbar.buttonGravity & Gravity.VERTICAL_GRAVITY_MASK) | Gravity.START;
            layoutParams.viewType = Toolbar.LayoutParams.EXPANDED;
            toolbar.expandedActionView.setLayoutParams(layoutParams);
            toolbar.addView(toolbar.expandedActionView);
        }
        // Hide every other child while the action view is expanded
        for (int childCount = toolbar.getChildCount() - 1; childCount >= 0; childCount--) {
            View childAt = toolbar.getChildAt(childCount);
            if (((Toolbar.LayoutParams) childAt.getLayoutParams()).viewType != Toolbar.LayoutParams.EXPANDED && childAt != toolbar.menuView) {
                toolbar.removeViewAt(childCount);
                toolbar.hiddenViews.add(childAt);
            }
        }
        toolbar.requestLayout();
        item.actionViewExpanded = true;
        item.menu.onItemsChanged(false);
        toolbar.updateBackInvokedCallback();
        return true;
    }
}
