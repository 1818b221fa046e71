package androidx.appcompat.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.util.ArrayList;

/**
 * Stand-in for appcompat's Toolbar (not a dependency here), with just the members that
 * toolbar.ToolbarMenuPresenter uses: a real ViewGroup whose children leave while an item's action
 * view is expanded and come back when it collapses.
 */
public class Toolbar extends FrameLayout {
    // The expanded action view, or null
    public View expandedActionView;
    // The collapse button shown with an expanded action view
    public View collapseButtonView;
    // Children hidden while an action view is expanded
    public final ArrayList<View> hiddenViews = new ArrayList<>();
    // The menu view, which stays while an action view is expanded
    public View menuView;
    // Vertical gravity of the buttons
    public int buttonGravity = Gravity.TOP;

    public Toolbar(Context context) {
        super(context);
    }

    public final void ensureCollapseButtonView() {
        if (collapseButtonView != null) return;
        ImageButton button = new ImageButton(getContext());
        button.setContentDescription("Collapse");
        LayoutParams lp = generateDefaultLayoutParams();
        lp.gravity = Gravity.START | (buttonGravity & Gravity.VERTICAL_GRAVITY_MASK);
        lp.viewType = LayoutParams.EXPANDED;
        button.setLayoutParams(lp);
        collapseButtonView = button;
    }

    // Called after an action view was expanded or collapsed; appcompat lets Back collapse it from
    // here, this stand-in only redraws
    public final void updateBackInvokedCallback() {
        invalidate();
    }

    @Override
    public LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    /** Stand-in for appcompat's Toolbar.LayoutParams: gravity, and the kind of child. */
    public static class LayoutParams extends FrameLayout.LayoutParams {
        public static final int EXPANDED = 2;

        public int viewType;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
