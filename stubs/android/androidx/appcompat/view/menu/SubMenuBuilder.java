package androidx.appcompat.view.menu;

/** Stand-in for appcompat's SubMenuBuilder: a menu opened from an item. */
public class SubMenuBuilder extends MenuBuilder {
}
