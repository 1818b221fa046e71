/*
 * Robolectric tests of startup. Application.onCreate enqueues the periodic sync only once a token
 * is stored. LauncherActivity passes its intent to UpdateActivity unless app_update holds a recent
 * "ok" time, which freshStart writes. Past that check, the launcher opens the CRM page: the
 * default dashboard, or the saved server joined to home_path. It enqueues a one-time sync only
 * when paired.
 */
package in.brivatix.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.work.WorkInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends PhoneTest {
    @Test
    public void appStartSchedulesThePeriodicSyncOnlyWhenPaired() throws Exception {
        Application app = (Application) ctx;
        app.onCreate();
        assertTrue(work("nxtcrm-sync-periodic").isEmpty());
        // commit() writes at once, so the second onCreate already sees the token.
        prefs().edit().putString("token", "t0k").commit();
        app.onCreate();
        assertEquals(WorkInfo.State.ENQUEUED, work("nxtcrm-sync-periodic").get(0).getState());
    }

    @Test
    public void staleStartGoesToTheUpdateCheckWithItsData() {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/franchise_crm/lead/5"));
        // No "ok" time is stored, so create() alone must forward to the update check and finish
        // the launcher.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).create().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(launch.getData(), next.getData());
        assertTrue(launcher.isFinishing());
    }

    /**
     * Stores the current time as "ok", so the launcher skips the update check. Only create() runs
     * here, and callers drive the rest of the lifecycle.
     */
    ActivityController<LauncherActivity> freshStart() {
        ctx.getSharedPreferences("app_update", 0).edit().putLong("ok", System.currentTimeMillis()).commit();
        return Robolectric.buildActivity(LauncherActivity.class).create();
    }

    // No browser is installed here, so the launcher's fallback opens the URL
    @Test
    public void freshStartOpensTheCrmAtItsDefaultUrlAndLeavesOnReturn() throws Exception {
        ActivityController<LauncherActivity> launcher = freshStart().start().resume();
        assertEquals("https://portal.example/franchise_crm/dashboard", nextStarted().getDataString());
        assertTrue(work("nxtcrm-sync").isEmpty());
        // Stopping, as when the opened page takes over, must not finish the launcher; only the
        // restart below does.
        assertFalse(launcher.pause().stop().get().isFinishing());
        assertTrue(launcher.restart().get().isFinishing());
    }

    @Test
    public void pairedStartOpensTheSavedHomeAndSyncs() throws Exception {
        // The expected page is the stored server followed by home_path.
        prefs().edit().putString("token", "t0k").putString("server", "https://crm.example")
                .putString("home_path", "/franchise_crm/home").commit();
        freshStart();
        assertEquals("https://crm.example/franchise_crm/home", nextStarted().getDataString());
        assertEquals(WorkInfo.State.ENQUEUED, work("nxtcrm-sync").get(0).getState());
    }
}
