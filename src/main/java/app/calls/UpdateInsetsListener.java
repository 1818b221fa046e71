package app.calls;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

import in.brivatix.crm.UpdateActivity;

// Pads the updater by the system bars plus 28dp at the sides and 24dp at the
// top and bottom.
public final class UpdateInsetsListener implements View.OnApplyWindowInsetsListener {
    public final UpdateActivity activity;

    public UpdateInsetsListener(UpdateActivity activity) {
        this.activity = activity;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        UpdateActivity a = activity;
        // WindowInsets.Type and Insets need API 30.
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
        // Example: a 24px status bar with dp(24)=63 gives top padding 87.
        view.setPadding(a.dp(28) + bars.left, a.dp(24) + bars.top,
                a.dp(28) + bars.right, a.dp(24) + bars.bottom);
        // Consumed here, so child views get no further insets.
        return WindowInsets.CONSUMED;
    }
}
