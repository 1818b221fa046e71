/*
 * Click listener whose behaviour is chosen by kind. Kind 0 sends a stored PendingIntent and then
 * removes the call overlay; any other kind handles a tap on a permission row on the setup screen.
 * target and extra are untyped and cast in onClick, so kind 0 needs a PendingIntent and a Context,
 * and other kinds need a SetupActivity and a PermissionGroup.
 */
package app.calls;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import in.brivatix.crm.SetupActivity;

public final class ClickHandler implements View.OnClickListener {
    public final Object target;
    public final int kind;
    public final Object extra;

    public ClickHandler(int kind, Object target, Object extra) {

        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void onClick(View view) {

        switch (this.kind) {
            case 0:
                PendingIntent pendingIntent = (PendingIntent) target;
                try {
                    // A failed send is ignored, and the overlay is removed either way.
                    pendingIntent.send();
                } catch (Exception unused) {
                }
                CallUtils.removeOverlay((Context) extra);
                return;
            default:
                SetupActivity setupActivity = (SetupActivity) target;
                PermissionGroup item = (PermissionGroup) extra;
                // A permission is blocked when it was asked before, is still denied and no rationale may be shown
                boolean blocked = false;
                for (String permission : item.permissions) {
                    // Non-short-circuit OR keeps checking every permission; the group is blocked
                    // if any one of them is.
                    blocked = blocked | (setupActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED && !setupActivity.shouldShowRequestPermissionRationale(permission) && setupActivity.getSharedPreferences("nxtcrm_asked", 0).getBoolean(permission, false));
                }
                if (!blocked) {
                    // Marks each permission as asked before requesting it, so a later tap can tell
                    // a lasting denial apart from a first request.
                    String[] askedPermissions = item.permissions;
                    int askedLength = askedPermissions.length;
                    for (int i = 0; i < askedLength; i++) {
                        setupActivity.getSharedPreferences("nxtcrm_asked", 0).edit().putBoolean(askedPermissions[i], true).apply();
                    }
                    setupActivity.requestPermissions(askedPermissions, 41);
                    return;
                }
                // While blocked, a request would show no dialog, so the app's system settings page
                // opens with a toast naming the group.
                setupActivity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + setupActivity.getPackageName())));
                Toast.makeText(setupActivity, "Open Permissions and allow " + item.label, Toast.LENGTH_LONG).show();
                return;
        }
    }
}
