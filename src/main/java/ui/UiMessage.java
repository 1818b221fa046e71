package ui;

import android.view.View;

import in.brivatix.crm.UpdateActivity;

import org.json.JSONObject;

import app.calls.CallUtils;

// Results of the updater's background steps, shown on the UI thread: 10 the version answer
// (a JSONObject, or null when there was none), 9 why the download failed.
public final class UiMessage implements Runnable {
    public final int what;
    public final UpdateActivity activity;
    public final Object obj;

    public UiMessage(int what, UpdateActivity activity, Object obj) {
        this.what = what;
        this.activity = activity;
        this.obj = obj;
    }

    @Override
    public void run() {
        UpdateActivity a = activity;
        switch (what) {
            case 10: {
                JSONObject info = (JSONObject) obj;
                // No answer, or nothing newer to download: go on to the app
                if (info == null || info.optString("url").isEmpty()
                        || info.optLong("version_code") <= CallUtils.appVersionCode(a)) {
                    a.openApp();
                    return;
                }
                a.downloadUrl = info.optString("url");
                a.canDismiss = !info.optBoolean("force");
                a.statusText.setText("Update available");
                a.detailText.setText("Version " + info.optString("version_name") + " is ready to install.");
                a.updateButton.setVisibility(View.VISIBLE);
                a.laterButton.setVisibility(a.canDismiss ? View.VISIBLE : View.GONE);
                break;
            }
            default:
                a.downloading = false;
                a.progressBar.setVisibility(View.GONE);
                a.updateButton.setEnabled(true);
                a.laterButton.setVisibility(a.canDismiss ? View.VISIBLE : View.GONE);
                a.detailText.setText("The update did not finish: " + obj + "\nPlease try again.");
                break;
        }
    }
}
