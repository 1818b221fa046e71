package app.calls;

import android.content.Context;
import android.view.View;

import in.brivatix.crm.UpdateActivity;

// Click listener for the updater's buttons: 0 starts the update, 1 opens the
// app, any other value hands the context to CallUtils.removeOverlay.
public final class UpdateClickListener implements View.OnClickListener {
    public final int action;
    public final Context context;

    public UpdateClickListener(Context context, int action) {
        this.action = action;
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        Context c = context;
        switch (action) {
            // Actions 0 and 1 require the context to be an UpdateActivity; the cast throws
            // otherwise.
            case 0: ((UpdateActivity) c).startUpdate(); break;
            case 1: ((UpdateActivity) c).openApp(); break;
            default: CallUtils.removeOverlay(c); break;
        }
    }
}
