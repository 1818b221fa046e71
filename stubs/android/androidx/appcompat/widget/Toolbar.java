package androidx.appcompat.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.util.ArrayList;

import toolbar.ToolbarLayoutParams;

/**
 * Stand-in for appcompat's Toolbar (not a dependency here), with just the members that
 * toolbar.ToolbarMenuPresenter uses: a real ViewGroup whose children leave while an item's action
 * view is expanded and come back when it collapses.
 */
public class Toolbar extends FrameLayout {
    // The expanded action view, or null
    public View i_3;
    // The collapse button shown with an expanded action view
    public View h;
    // Children hidden while an action view is expanded
    public final ArrayList<View> E = new ArrayList<>();
    // The menu view, which stays while an action view is expanded
    public View a_3;
    // Vertical gravity of the buttons
    public int n = Gravity.TOP;

    public Toolbar(Context context) {
        super(context);
    }

    // Makes the collapse button once
    public final void c() {
        if (h != null) return;
        ImageButton button = new ImageButton(getContext());
        button.setContentDescription("Collapse");
        ToolbarLayoutParams lp = g();
        lp.gravity = Gravity.START | (n & Gravity.VERTICAL_GRAVITY_MASK);
        lp.viewType = 2;
        button.setLayoutParams(lp);
        h = button;
    }

    public static ToolbarLayoutParams g() {
        return new ToolbarLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    // Redraws after an action view was expanded or collapsed
    public final void r() {
        invalidate();
    }

    @Override
    protected FrameLayout.LayoutParams generateDefaultLayoutParams() {
        return g();
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof ToolbarLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new ToolbarLayoutParams(p);
    }
}
