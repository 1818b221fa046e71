/*
 * Runs SyncWorker against CrmServer, with the call log and MediaStore each played by a
 * TableProvider. Setup adds one lead, pairs and grants permissions. Each test inserts call and
 * recording rows, enqueues a sync and polls until a result lands in prefs: last_sync_at on
 * success, last_error on refusal. It then checks what the server received, which recordings are
 * still pending, and how CallUtils.findLead matches numbers against the lead list that came back.
 */
package in.brivatix.crm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.provider.CallLog;
import android.provider.MediaStore;
import android.telephony.SubscriptionManager;

import androidx.work.WorkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import app.calls.CallUtils;
import crm.CrmServer;
import session.AppSession;

public class SyncTest extends PhoneTest {
    CrmServer server;
    TableProvider callLog;
    TableProvider media;

    @Before
    public void phone() throws Exception {
        // start() returns the shared server emptied, so lead 7 is the only lead. Its phone carries
        // +91 and spaces, unlike the calls below.
        server = CrmServer.start();
        server.addLead(7, "Asha Rao", "+91 98765 43210", "Demo", "Ravi");
        pairWith(server);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_CALL_LOG",
                "android.permission.READ_PHONE_STATE", "android.permission.READ_MEDIA_AUDIO");
        // One provider per authority keeps call rows and audio rows in separate in-memory tables.
        callLog = Robolectric.setupContentProvider(TableProvider.class, CallLog.AUTHORITY);
        media = Robolectric.setupContentProvider(TableProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * As in CallLog, DATE is in milliseconds and DURATION in seconds. The account id "2" is what
     * links a call to the subscription with id 2.
     */
    void call(String number, int type, long at, long duration) {
        ContentValues row = new ContentValues();
        row.put(CallLog.Calls.NUMBER, number);
        row.put(CallLog.Calls.TYPE, type);
        row.put(CallLog.Calls.DATE, at);
        row.put(CallLog.Calls.DURATION, duration);
        row.put(CallLog.Calls.PHONE_ACCOUNT_ID, "2");
        callLog.insert(CallLog.Calls.CONTENT_URI, row);
    }

    // A file that the dialer saved in its recordings folder
    void recording(String name, long dateAdded) throws Exception {
        // A real file holding "AUDIO", so the provider can open it and the upload can be compared
        // byte for byte.
        File audio = new File(ctx.getCacheDir(), name);
        Files.write(audio.toPath(), "AUDIO".getBytes());
        ContentValues row = new ContentValues();
        row.put("_display_name", name);
        row.put("relative_path", "Recordings/Call/");
        // date_added is in seconds, which is why callers pass at / 1000 plus an offset.
        row.put("date_added", dateAdded);
        row.put("_data", audio.getPath());
        media.insert(MediaStore.Audio.Media.getContentUri("external"), row);
    }

    @Test
    public void onlyLeadCallsLeaveThePhoneAndTheirRecordingIsUploaded() throws Exception {
        shadowOf(ctx.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(List.of(
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setCarrierName("Jio").buildSubscriptionInfo()));
        long at = System.currentTimeMillis() - 60000;
        call("098765 43210", CallLog.Calls.INCOMING_TYPE, at, 42);
        call("9123456780", CallLog.Calls.OUTGOING_TYPE, at + 1000, 30);
        // Added 50 s after the lead call began, which is 8 s after its 42 s end.
        recording("Call_rec_asha.m4a", at / 1000 + 50);

        SyncWorker.enqueueSyncNow(ctx, 0L);
        waitFor(() -> prefs().getLong("last_sync_at", 0) > 0);

        // Only the lead call is sent; 9123456780 matches no lead.
        assertEquals(1, server.calls.size());
        JSONObject sent = server.calls.get(0);
        assertEquals(7, sent.getInt("lead_id"));
        assertEquals(42, sent.getLong("duration"));
        assertEquals("SIM 2 · Jio", sent.getString("sim"));
        // The key is the lead id and the call's start in milliseconds, as CrmServer builds it from
        // the lead_id and at query values.
        assertArrayEquals("AUDIO".getBytes(), server.recordings.get("7@" + at));
        assertEquals(0, new AppSession(ctx).pendingRecordings().length());
        assertEquals("", prefs().getString("last_error", ""));
        // The lead list came back: one number in its three spellings is the same lead
        for (String number : new String[]{"+91 98765-43210", "098765 43210", "9876543210"}) {
            assertEquals("Asha Rao", CallUtils.findLead(ctx, number).name);
        }
        assertNull(CallUtils.findLead(ctx, "9123456780"));
    }

    @Test
    public void aRecordingGoesOnlyToTheCallThatItWasMadeIn() throws Exception {
        // Ten minutes back, so both calls are long over when the sync runs.
        long at = System.currentTimeMillis() - 600000;
        call("098765 43210", CallLog.Calls.INCOMING_TYPE, at, 50);
        call("9123456780", CallLog.Calls.INCOMING_TYPE, at + 300000, 40);
        // At 345 s: 295 s after the lead call's 50 s end, and 5 s after the other call ended (it
        // began at 300 s and lasted 40 s).
        recording("Call_rec_personal.m4a", at / 1000 + 345);
        SyncWorker.enqueueSyncNow(ctx, 0L);
        waitFor(() -> prefs().getLong("last_sync_at", 0) > 0);
        assertTrue(server.recordings.isEmpty());
        // The lead call's window is over: it waits for a recording no more
        assertEquals(0, new AppSession(ctx).pendingRecordings().length());
    }

    // As pairing enqueues them: the periodic sync runs at once beside the one-time sync
    @Test
    public void syncsEnqueuedTogetherSendEachCallOnce() throws Exception {
        call("098765 43210", CallLog.Calls.MISSED_TYPE, System.currentTimeMillis() - 60000, 0);
        // Both unique works may pick up the same missed call, yet the server must receive it once.
        SyncWorker.schedulePeriodicSync(ctx);
        SyncWorker.enqueueSyncNow(ctx, 0L);
        waitFor(() -> ran("nxtcrm-sync") && ran("nxtcrm-sync-periodic"));
        assertEquals(1, server.calls.size());
    }

    // The work has run and waits for no other run soon
    boolean ran(String uniqueName) {
        try {
            // Finished one-time work and periodic work waiting out its interval both have their
            // next run over a minute away; a run still in progress is rejected.
            WorkInfo info = work(uniqueName).get(0);
            return info.getState() != WorkInfo.State.RUNNING
                    && info.getNextScheduleTimeMillis() > System.currentTimeMillis() + 60000;
        } catch (Exception e) {
            // No work info yet: report false so waitFor keeps polling.
            return false;
        }
    }

    @Test
    public void refusedTokenLeavesTheReasonAndRetries() throws Exception {
        // The server's token is "tok-" plus a hex nanoTime, so "stale" gets 401 on every call that
        // needs a token.
        prefs().edit().putString("token", "stale").commit();
        SyncWorker.enqueueSyncNow(ctx, 0L);
        waitFor(() -> !prefs().getString("last_error", "").isEmpty());
        assertTrue(prefs().getString("last_error", ""), prefs().getString("last_error", "").contains("401"));
        // No sync succeeded, so last_sync_at stays unset.
        assertEquals(0, prefs().getLong("last_sync_at", 0));
        waitFor(() -> {
            try {
                // An attempt count of 1 shows the refused run was put back for another try.
                return work("nxtcrm-sync").get(0).getRunAttemptCount() == 1;
            } catch (Exception e) {
                return false;
            }
        });
    }
}
