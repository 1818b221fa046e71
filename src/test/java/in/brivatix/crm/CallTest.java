/*
 * Checks the caller card and the notification that the app shows for phone-state broadcasts, using
 * a lead directory seeded by knownLead. Each test sends PHONE_STATE broadcasts through phone(),
 * which also idles the main looper, so the receiver's work is done before any assertion runs.
 * Cards are read as views added to the shadowed window manager. Their text is matched with texts
 * and child, and drag feeds them touch events. The @Before step resets static call state and
 * allows overlays unless a test turns them off.
 */
package in.brivatix.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import app.calls.CallUtils;

public class CallTest extends PhoneTest {
    @Before
    public void noCallYet() throws Exception {
        // These statics live as long as the JVM, so a call flag or card view left by an earlier
        // test would otherwise carry into this one.
        CallStateReceiver.handlingCall = false;
        CallUtils.overlayView = null;
        knownLead();
        ShadowSettings.setCanDrawOverlays(true);
    }

    // The phone's PHONE_STATE broadcast, to the receiver that the manifest declares
    void phone(String state, String number) {
        ctx.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<View> cards() {
        // Every view added to the window manager, in the order added; the tests take the first one
        // as the card.
        return ((ShadowWindowManagerImpl) Shadow.extract(ctx.getSystemService("window"))).getViews();
    }

    View child(View card, String text) {
        // Searches only the direct children, so a label must sit in the card's top-level group. A
        // missing label fails with its text as the message.
        for (int i = 0; i < ((ViewGroup) card).getChildCount(); i++) {
            View v = ((ViewGroup) card).getChildAt(i);
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        }
        throw new AssertionError(text);
    }

    void drag(View card, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        // Both events share x and time, so only the change in y counts: going from 100 to 150
        // should move the card down by 50.
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, fromY, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, toY, 0));
    }

    @Test
    public void ringingLeadShowsTheCardWhichMovesAndOpensTheLead() {
        // The spaced number with its +91 prefix must still match the lead that was saved as
        // 9876543210.
        phone(TelephonyManager.EXTRA_STATE_RINGING, "+91 98765 43210");
        View card = cards().get(0);
        String shown = texts(card);
        // The card shows the initials on their own line, then the name, then stage and owner
        // joined by a spaced middle dot.
        assertTrue(shown, shown.contains("AR\n") && shown.contains("Asha Rao") && shown.contains("Demo  ·  Ravi"));
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) card.getLayoutParams();
        int top = lp.y;
        drag(card, 100, 150);
        assertEquals(top + 50, lp.y);
        // A drag of -500 would carry the card above the screen, and the expected y of 0 shows that
        // it stops at the top.
        drag(card, 500, 0);
        assertEquals(0, lp.y);
        child(card, "Open").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = nextStarted();
        assertEquals(LauncherActivity.class.getName(), open.getComponent().getClassName());
        // Open starts LauncherActivity with the lead's page on the CRM server, marked app=1, and
        // removes the card.
        assertEquals("https://crm-server.example/franchise_crm/lead/7?app=1", open.getDataString());
        assertTrue(cards().isEmpty());
    }

    @Test
    public void withoutOverlaysTheNotificationShowsAndIdleClearsItAndSyncs() throws Exception {
        // Without overlay permission, the same ringing call posts notification 7100 on the
        // caller-id channel instead of a card.
        ShadowSettings.setCanDrawOverlays(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        phone(TelephonyManager.EXTRA_STATE_RINGING, "9876543210");
        Notification shown = shadowOf(nm).getNotification(7100);
        assertEquals("nxtcrm_caller_id", shown.getChannelId());
        assertEquals("Lead calling: Asha Rao", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_notification_icon, shown.getSmallIcon().getResId());
        assertTrue(cards().isEmpty());
        // Going idle removes that notification and queues both the nxtcrm-sync work and the
        // nxtcrm-sync-late work.
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertNull(shadowOf(nm).getNotification(7100));
        assertFalse(work("nxtcrm-sync").isEmpty());
        assertFalse(work("nxtcrm-sync-late").isEmpty());
    }

    @Test
    public void outgoingCallShowsTheCardOnlyForARecentPendingCall() throws Exception {
        // The pending call was saved 180 seconds ago, which is too old: going off-hook shows no
        // card. The 30-second-old entry below is recent enough.
        prefs().edit().putString("pending_call", new JSONObject().put("tel", "9876543210")
                .put("at", System.currentTimeMillis() - 180000).toString()).commit();
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertTrue(cards().isEmpty());
        // A lead without a stage shows its number in the CRM instead
        CallUtils.saveLeadDirectory(ctx, new org.json.JSONArray().put(new JSONObject()
                .put("h", SyncWorker.hashKey("s4lt", "9876543210")).put("id", 7).put("n", "Asha")));
        prefs().edit().putString("pending_call", new JSONObject().put("tel", "9876543210")
                .put("at", System.currentTimeMillis() - 30000).toString()).commit();
        // This time the outgoing card appears for the pending number, headed CALLING LEAD.
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        View card = cards().get(0);
        assertTrue(texts(card).contains("CALLING LEAD\nAsha\nLead #7\n"));
        // The ✕ label closes the card without starting anything.
        child(card, "✕").performClick();
        assertTrue(cards().isEmpty());
        // The pending call is used once: the next call within two minutes shows no card
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertTrue(cards().isEmpty());
    }

    @Test
    public void personalNumbersAndUnpairedPhonesShowNothing() throws Exception {
        // A number missing from the directory shows nothing. After the token is removed, even the
        // known number shows no card and going idle queues no sync.
        phone(TelephonyManager.EXTRA_STATE_RINGING, "9123456780");
        assertTrue(cards().isEmpty());
        prefs().edit().remove("token").commit();
        phone(TelephonyManager.EXTRA_STATE_RINGING, "9876543210");
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertTrue(cards().isEmpty());
        assertTrue(work("nxtcrm-sync").isEmpty());
    }
}
