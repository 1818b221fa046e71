/*
 * Tests self-update against CrmServer, which offers a version and serves APK bytes read from
 * target/apk. check() builds UpdateActivity and waits until it either finishes or shows the update
 * button. Tests then click and watch the results: installer sessions, the cached update.apk, the
 * screen's texts, the unknown-sources settings intent, and InstallReceiver reopening
 * UpdateActivity with "update_error".
 */
package in.brivatix.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.view.View;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import crm.CrmServer;

public class UpdateTest extends PhoneTest {
    CrmServer server;
    ActivityController<UpdateActivity> controller;

    @Before
    public void server() throws Exception {
        server = CrmServer.start();
        // Both APKs must exist under target/apk or setup throws. crm-2.apk yields a session for
        // in.brivatix.crm, while other.apk is refused as another app's.
        server.files.put("crm-2.apk", Files.readAllBytes(Path.of("target/apk/newer.apk")));
        server.files.put("other.apk", Files.readAllBytes(Path.of("target/apk/other.apk")));
    }

    // The update screen, once the server has answered the version check
    UpdateActivity check() throws Exception {
        // setup() runs create, start and resume. The controller is kept so a test can pause and
        // resume the same screen.
        controller = Robolectric.buildActivity(UpdateActivity.class).setup();
        UpdateActivity update = controller.get();
        // Returns on either outcome: finished when nothing newer is offered, or the update button
        // shown.
        waitFor(() -> update.isFinishing() || update.updateButton.getVisibility() == View.VISIBLE);
        return update;
    }

    void canInstall(boolean allowed) {
        shadowOf(ctx.getPackageManager()).setCanRequestPackageInstalls(allowed);
    }

    /**
     * Besides the launcher opening at the default dashboard, the "ok" time must be under a minute
     * old, which lets the next start skip the check.
     */
    void assertAppOpened() throws Exception {
        Intent open = awaitStarted();
        assertEquals(LauncherActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://portal.example/franchise_crm/dashboard", open.getDataString());
        assertTrue(System.currentTimeMillis() - ctx.getSharedPreferences("app_update", 0).getLong("ok", 0) < 60000);
    }

    @Test
    public void noNewerVersionOpensTheApp() throws Exception {
        // With version code 1 nothing newer is offered, so the screen must close at once.
        server.offer(1, "1.0", "crm-2.apk", false);
        assertTrue(check().isFinishing());
        assertAppOpened();
    }

    @Test
    public void newerVersionIsDownloadedAndCommittedToTheInstaller() throws Exception {
        server.offer(2, "2.0", "crm-2.apk", false);
        UpdateActivity update = check();
        // Not forced, so Later shows; the forced offer further down hides it.
        assertEquals(View.VISIBLE, update.laterButton.getVisibility());
        assertTrue(update.detailText.getText().toString().contains("2.0"));
        canInstall(true);
        update.updateButton.performClick();
        PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
        // Done when one session exists and no update.apk remains in the cache.
        waitFor(() -> installer.getAllSessions().size() == 1 && !Files.exists(Path.of(ctx.getCacheDir().getPath(), "update.apk")));
        assertEquals(100, update.progressBar.getProgress());
        assertEquals("Installing the update...", update.detailText.getText().toString());
        PackageInstaller.SessionInfo session = installer.getAllSessions().get(0);
        assertEquals("in.brivatix.crm", session.getAppPackageName());
        // The installer's answer comes back through InstallReceiver
        shadowOf(installer).setSessionFails(session.getSessionId());
        Intent back = awaitStarted();
        assertEquals(UpdateActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("install failed", back.getStringExtra("update_error"));
    }

    @Test
    public void apkOfAnotherAppIsRejectedAndTheAppOpens() throws Exception {
        // The APK belongs to another package, so no session is opened and the app opens instead.
        server.offer(5, "5.0", "other.apk", false);
        canInstall(true);
        check().updateButton.performClick();
        assertAppOpened();
        assertTrue(ctx.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void failedDownloadSaysWhyAndMayBeTriedAgain() throws Exception {
        // gone.apk is not among the files, so the download gets a 404; force is true.
        server.offer(2, "2.0", "gone.apk", true);
        UpdateActivity update = check();
        assertEquals(View.GONE, update.laterButton.getVisibility());
        canInstall(true);
        update.updateButton.performClick();
        waitFor(() -> !update.downloading);
        assertEquals("The update did not finish: server answered 404\nPlease try again.", update.detailText.getText().toString());
        // The button is enabled again and the bar hidden, so another attempt can start.
        assertTrue(update.updateButton.isEnabled());
        assertEquals(View.GONE, update.progressBar.getVisibility());
    }

    @Test
    public void installPermissionIsAskedForAndTheUpdateResumes() throws Exception {
        server.offer(2, "2.0", "crm-2.apk", false);
        UpdateActivity update = check();
        // With installs not allowed, the click must open the setting instead of downloading.
        canInstall(false);
        update.updateButton.performClick();
        Intent setting = nextStarted();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", setting.getAction());
        assertEquals("package:in.brivatix.crm", setting.getDataString());
        assertFalse(update.downloading);
        canInstall(true);
        // Resuming checks the permission again and starts the download held back above.
        controller.pause().resume();
        assertTrue(update.downloading);
        waitFor(() -> ctx.getPackageManager().getPackageInstaller().getAllSessions().size() == 1);
    }

    @Test
    public void backLeavesWhileTheUpdateMayBeDismissed() throws Exception {
        server.offer(2, "2.0", "crm-2.apk", false);
        UpdateActivity update = check();
        // Back finishes the screen because this offer is not forced.
        update.onBackPressed();
        assertTrue(update.isFinishing());
    }

    @Test
    public void installerAsksForConfirmationOrReportsWhyItStopped() {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // On pending user action, the EXTRA_INTENT confirmation is started as given.
        new InstallReceiver().onReceive(ctx, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(confirm.getAction(), nextStarted().getAction());
        // An abort maps to a fixed text, while other failures pass EXTRA_STATUS_MESSAGE through as
        // update_error.
        new InstallReceiver().onReceive(ctx, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED));
        assertEquals("install was cancelled", nextStarted().getStringExtra("update_error"));
        new InstallReceiver().onReceive(ctx, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "not enough space"));
        assertEquals("not enough space", nextStarted().getStringExtra("update_error"));
    }
}
