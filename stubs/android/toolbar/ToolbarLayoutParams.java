package toolbar;

import android.view.ViewGroup;
import android.widget.FrameLayout;

/** Stand-in for appcompat's Toolbar.LayoutParams: gravity, and the kind of child (2 = expanded). */
public class ToolbarLayoutParams extends FrameLayout.LayoutParams {
    public int viewType;

    public ToolbarLayoutParams(int width, int height) {
        super(width, height);
    }

    public ToolbarLayoutParams(ViewGroup.LayoutParams source) {
        super(source);
    }
}
