package androidx.appcompat.view.menu;

import java.util.ArrayList;

/** Stand-in for appcompat's MenuBuilder: a menu's items and the presenters that show them. */
public class MenuBuilder {
    public final ArrayList<MenuItemImpl> items = new ArrayList<>();
    public final ArrayList<MenuPresenter> presenters = new ArrayList<>();

    public MenuItemImpl getItem(int index) {
        return items.get(index);
    }

    // Asks the presenters in turn to collapse the item's action view
    public boolean collapseItem(MenuItemImpl item) {
        for (MenuPresenter presenter : presenters) {
            if (presenter.collapseItemActionView(item)) return true;
        }
        return false;
    }

    public void onItemsChanged(boolean structureChanged) {
        for (MenuPresenter presenter : presenters) {
            presenter.updateMenuView();
        }
    }
}
