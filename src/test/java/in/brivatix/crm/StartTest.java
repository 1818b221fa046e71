package in.brivatix.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.work.WorkInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends PhoneTest {
    @Test
    public void appStartSchedulesThePeriodicSyncOnlyWhenPaired() throws Exception {
        Application app = (Application) ctx;
        app.onCreate();
        assertTrue(work("nxtcrm-sync-periodic").isEmpty());
        prefs().edit().putString("token", "t0k").commit();
        app.onCreate();
        assertEquals(WorkInfo.State.ENQUEUED, work("nxtcrm-sync-periodic").get(0).getState());
    }

    @Test
    public void staleStartGoesToTheUpdateCheckWithItsData() {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/franchise_crm/lead/5"));
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).create().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(launch.getData(), next.getData());
        assertTrue(launcher.isFinishing());
    }
}
