/*
 * Drives SetupActivity through its buttons and checks the intents it starts, the permissions it
 * asks for, the work it queues and the text it shows. open() runs the whole setup lifecycle. click
 * finds views by exact text with withText and clicks the match at an index, so where several chips
 * read Allow, the index chooses one in screen order. State is seeded in the nxtcrm_calls
 * preferences. For recordings, a TableProvider serves the MediaStore authority.
 */
package in.brivatix.crm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telecom.TelecomManager;

import androidx.work.WorkInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import app.calls.CallUtils;

public class SetupTest extends PhoneTest {
    SetupActivity open() {
        // setup() takes the activity through create, start and resume, so its content is built
        // before the test clicks.
        return Robolectric.buildActivity(SetupActivity.class).setup().get();
    }

    void click(SetupActivity setup, String text, int index) {
        // Throws IndexOutOfBoundsException when fewer views carry that text than the index needs.
        withText(setup.content, text).get(index).performClick();
    }

    @Test
    public void permissionChipAsksThenSendsToSettingsOnceBlocked() throws Exception {
        prefs().edit().putString("token", "t0k").commit();
        SetupActivity setup = open();
        click(setup, "Allow", 0);
        // The first Allow chip asks for READ_CALL_LOG alone, with request code 41.
        ShadowActivity.PermissionsRequest asked = shadowOf(setup).getLastRequestedPermission();
        assertEquals(41, asked.requestCode);
        assertArrayEquals(new String[]{"android.permission.READ_CALL_LOG"}, asked.requestedPermissions);
        // -1 is the denied result. The activity is expected to record the ask in nxtcrm_asked and
        // still queue a sync.
        setup.onRequestPermissionsResult(41, asked.requestedPermissions, new int[]{-1});
        assertTrue(ctx.getSharedPreferences("nxtcrm_asked", 0).getBoolean("android.permission.READ_CALL_LOG", false));
        assertFalse(work("nxtcrm-sync").isEmpty());
        // Denied without a rationale: the dialog will not show again
        click(setup, "Allow", 0);
        // With the ask recorded, the same chip opens this app's details settings and shows a toast
        // naming Call history.
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:in.brivatix.crm", settings.getDataString());
        assertEquals("Open Permissions and allow Call history", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachButtonStartsWhatItSays() throws Exception {
        // With this manufacturer set, the test expects a hint about automatic call recording and
        // an Auto-start settings button.
        ShadowBuild.setManufacturer("Xiaomi");
        prefs().edit().putString("token", "t0k").commit();
        SetupActivity setup = open();
        assertTrue(texts(setup.content).contains("Call recording → turn on \"Record calls automatically\""));
        // The fifth Allow chip in screen order is expected to open the overlay permission screen.
        click(setup, "Allow", 4);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextStarted().getAction());
        click(setup, "Open Auto-start settings", 0);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().getAction());
        click(setup, "Allow background", 0);
        Intent battery = nextStarted();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:in.brivatix.crm", battery.getDataString());
        click(setup, "Open phone app", 0);
        assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());
        // Sync now changes the status text and queues the nxtcrm-sync work.
        click(setup, "Sync now", 0);
        assertEquals("Syncing calls…", setup.statusMessage);
        assertFalse(work("nxtcrm-sync").isEmpty());
        // Back to CRM starts LauncherActivity and finishes the setup screen.
        click(setup, "Back to CRM", 0);
        assertEquals(LauncherActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(setup.isFinishing());
    }

    @Test
    public void recordingsCheckReadsThePhoneAgainOnCheckAgain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_MEDIA_AUDIO");
        shadowOf(ctx.getSystemService(TelecomManager.class)).setDefaultDialerPackage("com.google.android.dialer");
        // Registers a provider under the MediaStore authority, so the app's audio query reads the
        // rows inserted here.
        TableProvider media = Robolectric.setupContentProvider(TableProvider.class, MediaStore.AUTHORITY);
        SetupActivity setup = open();
        // The warning follows from the default dialer set above. The recording row is inserted
        // only after the screen is built, so only Check again can find it.
        assertTrue(texts(setup.content).contains("⚠ This phone uses Google's Phone app."));
        ContentValues row = new ContentValues();
        row.put("_display_name", "Call recording Asha.m4a");
        row.put("relative_path", "Recordings/Call/");
        // date_added is in seconds, hence the division by 1000, and "now" falls within the 30-day
        // window.
        row.put("date_added", System.currentTimeMillis() / 1000);
        media.insert(MediaStore.Audio.Media.getContentUri("external"), row);
        click(setup, "Check again", 0);
        assertTrue(texts(setup.content).contains("✓ 1 call recording found in the last 30 days (folder: Recordings/Call/)."));
        // The diagnostics string joins the default dialer package and the recording count found.
        assertEquals("dialer=com.google.android.dialer;rec=1", CallUtils.dialerDiagnostics(ctx));
    }

    @Test
    public void disconnectForgetsTheSessionAndStopsTheSync() throws Exception {
        knownLead();
        prefs().edit().putString("user_name", "Asha").putString("last_error", "Sync failed: server answered 500")
                .putString("pending_recordings", "[{\"lead_id\":7}]").commit();
        // The periodic sync is scheduled first, so the test can see Disconnect cancel it.
        SyncWorker.schedulePeriodicSync(ctx);
        SetupActivity setup = open();
        String shown = texts(setup.content);
        assertTrue(shown, shown.contains("Connected as Asha\n"));
        // The status line shows "Not synced yet" with the count of pending recordings, here one
        // JSON entry, then the stored last error after a warning sign.
        assertTrue(shown, shown.contains("Not synced yet · 1 recording waiting\n⚠ Sync failed: server answered 500\n"));
        assertTrue(shown, shown.contains("Lead list on this phone: 1 leads."));
        // Disconnect is expected to clear the token and the lead list, hide its own button and
        // cancel the periodic sync.
        click(setup, "Disconnect this phone", 0);
        shown = texts(setup.content);
        assertTrue(shown, shown.contains("Not connected.") && shown.contains("Lead list on this phone: 0 leads."));
        assertTrue(withText(setup.content, "Disconnect this phone").isEmpty());
        assertEquals("", prefs().getString("token", ""));
        assertEquals(WorkInfo.State.CANCELLED, work("nxtcrm-sync-periodic").get(0).getState());
    }

    @Test
    public void networkApiPathSwitchesTheWording() {
        // A network API path switches the title, the count label, the back button and the privacy
        // note to the network wording.
        prefs().edit().putString("api_path", "/network-crm/app-api/").commit();
        String shown = texts(open().content);
        assertTrue(shown, shown.contains("NxT CRM · Network call tracking\n"));
        assertTrue(shown, shown.contains("Numbers on this phone: 0."));
        assertTrue(shown, shown.contains("Back to Network CRM\n"));
        assertTrue(shown, shown.contains("Only calls with your centres are sent to Network CRM."));
    }
}
