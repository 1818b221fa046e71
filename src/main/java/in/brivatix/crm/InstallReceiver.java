/*
 * Turns PackageInstaller status broadcasts into UI. A confirmation request launches the
 * installer's own intent, any failure reopens UpdateActivity with an error text, and success needs
 * no action.
 */
package in.brivatix.crm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/** Handles install results: opens the confirmation screen when the user must
 * confirm, and reports a failure to UpdateActivity. */
public class InstallReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context ctx, Intent intent) {
        // A broadcast without a status extra counts as a failure, so it still reaches
        // UpdateActivity.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The installer needs the user to confirm
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                // A receiver has no activity task, so starting an activity from it needs the
                // new-task flag.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(confirm);
            }
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            // A user abort gets a fixed text. Other failures get the installer's message, or a
            // generic fallback when there is none.
            ctx.startActivity(new Intent(ctx, UpdateActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("update_error",
                            status == PackageInstaller.STATUS_FAILURE_ABORTED ? "install was cancelled"
                                    : (msg != null ? msg : "install failed")));
        }
    }
}
