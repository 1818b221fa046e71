package app.calls;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import androidx.work.WorkManager;

import in.brivatix.crm.LauncherActivity;
import in.brivatix.crm.SetupActivity;
import in.brivatix.crm.SyncWorker;

import org.json.JSONArray;

// The setup screen's buttons: 0 checks again, 1 opens the overlay setting, 2 this app's settings
// (where auto-start lives), 3 asks to ignore battery optimisations, 4 opens the phone app, 5 syncs
// now, 6 goes back to the CRM, 7 disconnects this phone.
public final class SetupClickListener implements View.OnClickListener {
    public final SetupActivity activity;
    public final int action;

    public SetupClickListener(SetupActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        SetupActivity a = activity;
        Uri thisPackage = Uri.parse("package:" + a.getPackageName());
        switch (action) {
            case 0: a.buildScreen(); break;
            case 1: a.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, thisPackage)); break;
            case 2: a.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, thisPackage)); break;
            case 3: a.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, thisPackage)); break;
            case 4: a.startActivity(new Intent(Intent.ACTION_DIAL)); break;
            case 5:
                SyncWorker.enqueueSyncNow(a, 0L);
                a.statusMessage = "Syncing calls…";
                a.buildScreen();
                break;
            case 6:
                a.startActivity(new Intent(a, LauncherActivity.class));
                a.finish();
                break;
            default:
                // Forget the session and the lead list, and stop syncing
                a.session.preferences.edit().clear().commit();
                CallUtils.saveLeadDirectory(a, new JSONArray());
                WorkManager.getInstance(a).cancelAllWork();
                a.statusMessage = "This phone is disconnected.";
                a.buildScreen();
                break;
        }
    }
}
