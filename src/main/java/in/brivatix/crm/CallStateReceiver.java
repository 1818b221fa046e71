package in.brivatix.crm;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.calls.CallUtils;
import app.calls.LeadRecord;

/** Shows the lead card when a call with a known lead goes active, removes it
 * when the call ends and then schedules a call sync. */
public class CallStateReceiver extends BroadcastReceiver {
    // Set while the lead card is shown for the current call
    public static boolean handlingCall;

    @Override
    public final void onReceive(Context ctx, Intent intent) {
        if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) return;
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences("nxtcrm_calls", 0);
        if (prefs.getString("token", "").isEmpty()) return;

        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            String incoming = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            if (incoming == null || handlingCall) return;
            LeadRecord lead = CallUtils.findLead(ctx, incoming);
            if (lead != null) {
                handlingCall = true;
                CallUtils.showCallOverlay(ctx, lead, true);
            }
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            if (handlingCall) return;
            // Outgoing: use the call placed from the app within the last two minutes
            JSONObject p = null;
            try {
                String pending = prefs.getString("pending_call", "");
                if (!pending.isEmpty()) {
                    // Used once, so a later call can't show this lead's card
                    prefs.edit().remove("pending_call").apply();
                    p = new JSONObject(pending);
                }
            } catch (JSONException ignored) {}
            if (p != null
                    && System.currentTimeMillis() - p.optLong("at") < 120000L) {
                    LeadRecord lead = CallUtils.findLead(ctx, p.optString("tel"));
                    if (lead != null) {
                        handlingCall = true;
                        CallUtils.showCallOverlay(ctx, lead, false);
                    }
            }
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            handlingCall = false;
            CallUtils.removeOverlay(ctx);
            SyncWorker.enqueueSyncNow(ctx, 4L);
            // Sync once more 90 seconds later, replacing an earlier late sync
            OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(SyncWorker.class)
                    .setConstraints(SyncWorker.buildConstraints())
                    .setInitialDelay(90L, TimeUnit.SECONDS).build();
            WorkManager.getInstance(ctx).enqueueUniqueWork("nxtcrm-sync-late", ExistingWorkPolicy.REPLACE, req);
        }
    }
}
