/*
 * Declares fewer methods than appcompat's MenuPresenter, which also has setCallback.
 */
package androidx.appcompat.view.menu;

import android.content.Context;

/** Stand-in for appcompat's MenuPresenter: what shows a MenuBuilder's items. */
public interface MenuPresenter {
    void initForMenu(Context context, MenuBuilder menu);

    void updateMenuView();

    void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing);

    boolean onSubMenuSelected(SubMenuBuilder subMenu);

    boolean flagActionItems();

    boolean expandItemActionView(MenuItemImpl item);

    boolean collapseItemActionView(MenuItemImpl item);
}
