package tasks;

import android.os.Build;

import in.brivatix.crm.SetupActivity;
import in.brivatix.crm.SyncWorker;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import app.calls.CallUtils;

// The steps of pairing this phone with the CRM, chosen by step:
//
//   3 runs off the UI thread: sends the pair code, stores the session and starts the sync
//   any other runs on the UI thread: shows code (then the outcome) as the status line
public final class PairingTask implements Runnable {
    public final SetupActivity activity;
    public final String code;
    public final String apiPath;
    public final String serverBase;
    public final int step;

    public PairingTask(SetupActivity activity, String code, String apiPath, String serverBase, int step) {
        this.activity = activity;
        this.code = code;
        this.apiPath = apiPath;
        this.serverBase = serverBase;
        this.step = step;
    }

    @Override
    public void run() {
        switch (step) {
            case 3: {
                String api = apiPath == null || apiPath.isEmpty() ? "/franchise_crm/app_api/" : apiPath;
                String outcome;
                try {
                    JSONObject body = new JSONObject().put("code", code)
                            .put("device", Build.MANUFACTURER + " " + Build.MODEL)
                            .put("vc", CallUtils.appVersionCode(activity));
                    JSONObject answer = new JSONObject(SyncWorker.post(serverBase + api + "pair", null,
                            body.toString().getBytes(StandardCharsets.UTF_8), "application/json"));
                    activity.session.preferences.edit()
                            .putString("token", answer.getString("token"))
                            .putString("server", serverBase)
                            .putString("api_path", api)
                            .putString("user_name", answer.optString("user_name"))
                            .putString("salt", answer.optString("salt"))
                            .putString("noun", answer.optString("noun", "lead"))
                            .putString("lead_path", answer.optString("lead_path", "/franchise_crm/lead/{id}?app=1"))
                            .putString("home_path", answer.optString("home_path"))
                            .commit();
                    SyncWorker.schedulePeriodicSync(activity);
                    SyncWorker.enqueueSyncNow(activity, 0L);
                    outcome = "✓ This phone is connected. Calls with your leads now sync.";
                } catch (Exception e) {
                    outcome = "Could not connect this phone: " + e.getMessage();
                }
                activity.runOnUiThread(new PairingTask(activity, outcome, null, null, 4));
                break;
            }
            default:
                activity.statusMessage = code;
                activity.buildScreen();
                break;
        }
    }
}
