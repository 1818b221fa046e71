/*
 * Launcher for the web app that gates startup on a recent update check and can change the start
 * page. onCreate sends the user to UpdateActivity when the last successful check, stored as ok in
 * app_update, is over 30 minutes old. Otherwise it triggers a sync when paired and sets the
 * orientation. getLaunchUri swaps the default dashboard for a saved home path.
 */
package in.brivatix.crm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import twa.BaseLauncherActivity;

public class LauncherActivity extends BaseLauncherActivity {
    @Override // BaseLauncherActivity
    public final Uri getLaunchUri() {
        Uri baseUrl = super.getLaunchUri();
        // When paired, open the saved home path instead of the default dashboard
        SharedPreferences s = getApplicationContext().getSharedPreferences("nxtcrm_calls", Context.MODE_PRIVATE);
        String home = s.getString("home_path", "");
        if (!home.isEmpty() && !s.getString("token", "").isEmpty() && baseUrl != null
                && "/franchise_crm/dashboard".equals(baseUrl.getPath())) {
            return Uri.parse(
                    s.getString("server", "https://portal.example") + home);
        }
        return baseUrl;
    }

    @Override // BaseLauncherActivity
    public final boolean canLaunch() {
        // True when the last successful update check is at most 30 minutes old
        return (System.currentTimeMillis() - getSharedPreferences("app_update", Context.MODE_PRIVATE)
                .getLong("ok", 0)) <= 1800000L;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Run the update check first when the last successful one is older than 30 minutes
        if (System.currentTimeMillis() - getSharedPreferences("app_update",
                Context.MODE_PRIVATE).getLong("ok", 0) > 1800000L) {
            Intent update = new Intent(this, UpdateActivity.class);
            Intent launchIntent = getIntent();
            // Copies the launch URI, if any, onto the update intent so it travels with the
            // redirect.
            if (launchIntent != null && launchIntent.getData() != null) update.setData(launchIntent.getData());
            update.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(update);
            // Returning here skips the sync and the orientation setup, so both run only on a
            // launch that passes the check.
            finish();
            return;
        }
        if (!getApplicationContext().getSharedPreferences("nxtcrm_calls", Context.MODE_PRIVATE)
                .getString("token", "").isEmpty())
            SyncWorker.enqueueSyncNow(this, 3L);
        // User-portrait is requested only above Android 8.0 (API 26); on 8.0 and below the
        // orientation is left unspecified.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
