package in.brivatix.crm;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.provider.MediaStore;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.calls.CallUtils;
import app.calls.LeadRecord;
import session.AppSession;

/**
 * The call sync: sends the calls with CRM leads from the call log to the CRM (personal calls never
 * leave the phone), saves the lead list that comes back and uploads the dialer's recording of each
 * answered lead call.
 */
public class SyncWorker extends Worker {

    public SyncWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    public static void schedulePeriodicSync(Context ctx) {
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(SyncWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(buildConstraints()).build();
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork("nxtcrm-sync-periodic",
                ExistingPeriodicWorkPolicy.KEEP, req);
    }

    public static void enqueueSyncNow(Context ctx, long delaySeconds) {
        OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(SyncWorker.class)
                .setConstraints(buildConstraints())
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS).build();
        WorkManager.getInstance(ctx).enqueueUniqueWork("nxtcrm-sync", ExistingWorkPolicy.REPLACE, req);
    }

    public static Constraints buildConstraints() {
        return new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    }

    // Digits only, the last 10 of them: "+91 98765-43210" and "098765 43210" give "9876543210"
    public static String normalizePhone(String phone) {
        String digits = phone == null ? "" : phone.replaceAll("[^0-9]", "");
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
    }

    // Lower-case hex SHA-256 of salt + normalized number
    public static String hashKey(String salt, String normalized) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((salt + normalized).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Result doWork() {
        return sync(getApplicationContext());
    }

    // One sync at a time on the phone: a second run starts from what the first saved
    private static synchronized Result sync(Context ctx) {
        AppSession session = new AppSession(ctx);
        if (!session.isConnected()) return Result.success();
        SharedPreferences prefs = session.preferences;
        String api = prefs.getString("server", "https://crm.example")
                + prefs.getString("api_path", "/franchise_crm/app_api/");
        String token = prefs.getString("token", "");
        try {
            // Without a lead list no call can be told apart from a personal one, so fetch it first
            if (CallUtils.loadLeadDirectory(ctx).isEmpty()) {
                postCalls(ctx, api, token, new JSONArray());
            }
            JSONArray calls = new JSONArray();
            JSONArray pending = session.pendingRecordings();
            long lastCall = prefs.getLong("last_call_at", 0);
            if (ctx.checkSelfPermission("android.permission.READ_CALL_LOG") == 0) {
                try (Cursor c = ctx.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                        new String[]{CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE,
                                CallLog.Calls.DURATION, CallLog.Calls.PHONE_ACCOUNT_ID},
                        CallLog.Calls.DATE + " > ?", new String[]{String.valueOf(lastCall)},
                        CallLog.Calls.DATE + " ASC")) {
                    while (c != null && c.moveToNext()) {
                        long at = c.getLong(2);
                        lastCall = Math.max(lastCall, at);
                        LeadRecord lead = CallUtils.findLead(ctx, c.getString(0));
                        if (lead == null) continue;
                        int type = c.getInt(1);
                        long duration = c.getLong(3);
                        calls.put(new JSONObject().put("lead_id", lead.id).put("type", type)
                                .put("at", at).put("duration", duration)
                                .put("sim", CallUtils.simLabel(ctx, c.getString(4))));
                        // An answered call may have a recording in the dialer's folder
                        if (duration > 0 && (type == CallLog.Calls.INCOMING_TYPE
                                || type == CallLog.Calls.OUTGOING_TYPE)) {
                            pending.put(new JSONObject().put("lead_id", lead.id).put("at", at)
                                    .put("duration", duration));
                        }
                    }
                }
            }
            postCalls(ctx, api, token, calls);
            prefs.edit().putLong("last_call_at", lastCall)
                    .putString("pending_recordings", pending.toString()).apply();
            JSONArray left = uploadRecordings(ctx, api, token, pending);
            prefs.edit().putString("pending_recordings", left.toString())
                    .putLong("last_sync_at", System.currentTimeMillis()).remove("last_error").apply();
            return Result.success();
        } catch (Exception e) {
            prefs.edit().putString("last_error", "Sync failed: " + e.getMessage()).apply();
            return Result.retry();
        }
    }

    // Sends the calls and saves the lead list that the CRM answers with
    public static void postCalls(Context ctx, String api, String token, JSONArray calls)
            throws IOException, JSONException {
        JSONObject body = new JSONObject().put("calls", calls)
                .put("perms", CallUtils.permissionSummary(ctx))
                .put("diag", CallUtils.dialerDiagnostics(ctx))
                .put("vc", CallUtils.appVersionCode(ctx));
        JSONObject answer = new JSONObject(post(api + "sync", token,
                body.toString().getBytes(StandardCharsets.UTF_8), "application/json"));
        CallUtils.saveLeadDirectory(ctx, answer.getJSONArray("leads"));
    }

    // Uploads the dialer's recording of each queued call once MediaStore has it; returns the calls
    // still waiting for theirs
    public static JSONArray uploadRecordings(Context ctx, String api, String token, JSONArray pending)
            throws IOException, JSONException {
        String readPermission = Build.VERSION.SDK_INT >= 33
                ? "android.permission.READ_MEDIA_AUDIO" : "android.permission.READ_EXTERNAL_STORAGE";
        if (pending.length() == 0 || ctx.checkSelfPermission(readPermission) != 0) return pending;
        ContentResolver resolver = ctx.getContentResolver();
        Uri audio = Build.VERSION.SDK_INT >= 29
                ? MediaStore.Audio.Media.getContentUri("external") : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        JSONArray left = new JSONArray();
        Set<Long> taken = new HashSet<>();
        for (int i = 0; i < pending.length(); i++) {
            JSONObject call = pending.getJSONObject(i);
            long id = -1;
            // The dialer saves the recording when the call ends: a file added from the call's start
            // to two minutes after its end (the late sync runs 90 s after it); a file goes to one call
            long from = call.getLong("at") / 1000L;
            long until = from + call.getLong("duration") + 120L;
            try (Cursor c = resolver.query(audio, new String[]{"_id", "_display_name",
                            Build.VERSION.SDK_INT >= 29 ? "relative_path" : "_data"},
                    "date_added >= ? AND date_added <= ?",
                    new String[]{String.valueOf(from), String.valueOf(until)}, "date_added ASC")) {
                while (id < 0 && c != null && c.moveToNext()) {
                    String path = ((c.getString(2) == null ? "" : c.getString(2)) + "/"
                            + (c.getString(1) == null ? "" : c.getString(1))).toLowerCase(Locale.ROOT);
                    if ((path.contains("call") || path.contains("record") || path.contains("rec_"))
                            && !path.contains("whatsapp") && !taken.contains(c.getLong(0))) {
                        id = c.getLong(0);
                    }
                }
            }
            if (id < 0) {
                // Once its window is over, a call has no recording to wait for
                if (System.currentTimeMillis() / 1000L <= until) left.put(call);
                continue;
            }
            taken.add(id);
            byte[] recording;
            try (InputStream in = resolver.openInputStream(ContentUris.withAppendedId(audio, id))) {
                recording = readAll(in);
            }
            post(api + "recording?lead_id=" + call.getInt("lead_id") + "&at=" + call.getLong("at"),
                    token, recording, "application/octet-stream");
        }
        return left;
    }

    public static String post(String url, String token, byte[] body, String type) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        if (token != null) conn.setRequestProperty("Authorization", "Bearer " + token);
        conn.setRequestProperty("Content-Type", type);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body);
        }
        int status = conn.getResponseCode();
        if (status != 200) {
            // With the server's own reason when it gives one
            String error = "";
            try (InputStream in = conn.getErrorStream()) {
                if (in != null) error = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8)).optString("error");
            } catch (JSONException ignored) {
            }
            throw new IOException("server answered " + status + (error.isEmpty() ? "" : ": " + error));
        }
        try (InputStream in = conn.getInputStream()) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[65536];
        int n;
        while ((n = in.read(chunk)) > 0) bytes.write(chunk, 0, n);
        return bytes.toByteArray();
    }
}
