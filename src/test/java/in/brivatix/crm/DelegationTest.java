/*
 * Exercises DelegationService as the trusted web activity service that a browser binds to, calling
 * it through its ITrustedWebActivityService binder interface. The @Before step installs a browser
 * package with signatures, maps a uid to it and stores that package's token in the library's token
 * store. It then binds the service and sets the calling uid to the browser's, so calls pass the
 * caller check until a test changes the uid. Requests and answers are Bundles whose keys begin
 * with KEY.
 */
package in.brivatix.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;
import android.support.customtabs.trusted.ITrustedWebActivityService;

import androidx.browser.trusted.Token;

import com.google.androidbrowserhelper.trusted.SharedPreferencesTokenStore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

public class DelegationTest extends PhoneTest {
    /**
     * Prefix of the bundle keys used by the trusted web activity calls in these tests.
     */
    static final String KEY = "android.support.customtabs.trusted.";
    /**
     * Any uid works if setPackagesForUid maps it to the browser package, because the service knows
     * the caller only by this uid.
     */
    static final int BROWSER_UID = 10123;
    ITrustedWebActivityService browser;

    // A browser that the launcher stored the TWA token for, binding the service
    @Before
    public void bind() {
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        chrome.applicationInfo = new ApplicationInfo();
        chrome.applicationInfo.packageName = chrome.packageName;
        chrome.signingInfo = new SigningInfo();
        // The token is built from the package's signing certificates, so the signatures must be in
        // place before Token.create reads them.
        shadowOf(chrome.signingInfo).setSignatures(new Signature[]{new Signature("0102"), new Signature("0304")});
        shadowOf(ctx.getPackageManager()).installPackage(chrome);
        shadowOf(ctx.getPackageManager()).setPackagesForUid(BROWSER_UID, chrome.packageName);
        new SharedPreferencesTokenStore(ctx).store(Token.create(chrome.packageName, ctx.getPackageManager()));
        DelegationService service = Robolectric.buildService(DelegationService.class).create().get();
        browser = ITrustedWebActivityService.Stub.asInterface(service.onBind(
                new Intent("android.support.customtabs.trusted.TRUSTED_WEB_ACTIVITY_SERVICE")));
        // Set after binding, so that every later call looks as if it came from the browser.
        ShadowBinder.setCallingUid(BROWSER_UID);
        // Lets areNotificationsEnabled and checkNotificationPermission answer true.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
    }

    @Test
    public void notificationsArePostedListedAndCancelledForTheBrowser() throws Exception {
        // The browser looks for the service in the app whose activity takes the site's links
        assertEquals(LauncherActivity.class.getName(), ctx.getPackageManager().resolveActivity(new Intent(
                Intent.ACTION_VIEW, Uri.parse("https://portal.example/")), PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        // The tag and id become the posted notification's tag and id. The channel name is turned
        // into a channel id: "Web alerts" becomes web_alerts_channel_id.
        Bundle args = new Bundle();
        args.putString(KEY + "PLATFORM_TAG", "web");
        args.putInt(KEY + "PLATFORM_ID", 5);
        args.putString(KEY + "CHANNEL_NAME", "Web alerts");
        assertTrue(browser.areNotificationsEnabled(args).getBoolean(KEY + "NOTIFICATION_SUCCESS"));
        // This notification is built on the channel "none", but the shown one is expected on the
        // channel made from CHANNEL_NAME.
        args.putParcelable(KEY + "NOTIFICATION", new Notification.Builder(ctx, "none")
                .setContentTitle("New lead").setSmallIcon(R.drawable.notification_icon).build());
        assertTrue(browser.notifyNotificationWithChannel(args).getBoolean(KEY + "NOTIFICATION_SUCCESS"));
        Parcelable[] active = browser.getActiveNotifications().getParcelableArray(KEY + "ACTIVE_NOTIFICATIONS");
        StatusBarNotification shown = (StatusBarNotification) active[0];
        assertEquals("web", shown.getTag());
        assertEquals(5, shown.getId());
        assertEquals("web_alerts_channel_id", shown.getNotification().getChannelId());
        assertEquals("Web alerts", ctx.getSystemService(NotificationManager.class)
                .getNotificationChannel("web_alerts_channel_id").getName());
        // Cancelling with the same tag and id is expected to leave the active list empty.
        browser.cancelNotification(args);
        assertEquals(0, browser.getActiveNotifications().getParcelableArray(KEY + "ACTIVE_NOTIFICATIONS").length);
    }

    @Test
    public void iconAndExtraCommandsAnswer() throws Exception {
        assertEquals(R.drawable.notification_icon, browser.getSmallIconId());
        assertNotNull(browser.getSmallIconBitmap().getParcelable(KEY + "SMALL_ICON_BITMAP"));
        // The permission command answers in a permissionStatus flag, and an unknown command
        // answers null.
        assertTrue(browser.extraCommand("checkNotificationPermission", new Bundle(), null).getBoolean("permissionStatus"));
        assertNull(browser.extraCommand("somethingElse", new Bundle(), null));
    }

    @Test
    public void callerWithoutTheTokenIsRefused() throws Exception {
        // The first call succeeds with the browser's uid. The uid 10999 is mapped to no package
        // here, so the same call must throw SecurityException.
        browser.getSmallIconId();
        ShadowBinder.setCallingUid(10999);
        assertThrows(SecurityException.class, () -> browser.getSmallIconId());
    }
}
