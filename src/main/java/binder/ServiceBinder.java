package binder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.customtabs.trusted.ITrustedWebActivityService;

import androidx.browser.trusted.Token;
import androidx.browser.trusted.TrustedWebActivityService;

import com.google.androidbrowserhelper.trusted.SharedPreferencesTokenStore;

import in.brivatix.crm.DelegationService;

import java.util.Locale;

import twa.DelegationHandler;

/**
 * The browser's calls into DelegationService: it posts, cancels and lists the web app's
 * notifications as this app. Only the browser that holds the TWA token may call.
 */
public final class ServiceBinder extends ITrustedWebActivityService.Stub {
    // Bundle keys that androidx.browser's TrustedWebActivityServiceConnection sends and reads
    static final String KEY_PLATFORM_TAG = "android.support.customtabs.trusted.PLATFORM_TAG";
    static final String KEY_PLATFORM_ID = "android.support.customtabs.trusted.PLATFORM_ID";
    static final String KEY_NOTIFICATION = "android.support.customtabs.trusted.NOTIFICATION";
    static final String KEY_CHANNEL_NAME = "android.support.customtabs.trusted.CHANNEL_NAME";
    static final String KEY_ACTIVE_NOTIFICATIONS = "android.support.customtabs.trusted.ACTIVE_NOTIFICATIONS";
    static final String KEY_NOTIFICATION_SUCCESS = "android.support.customtabs.trusted.NOTIFICATION_SUCCESS";

    public final DelegationService service;

    public ServiceBinder(DelegationService service) {
        this.service = service;
    }

    // The first caller whose package matches the stored token is remembered; others are refused
    public final void checkCaller() {
        int uid = Binder.getCallingUid();
        if (service.boundUid == -1) {
            if (service.tokenStore == null) service.tokenStore = new SharedPreferencesTokenStore(service);
            Token token = service.tokenStore.load();
            PackageManager pm = service.getPackageManager();
            String[] packages = pm.getPackagesForUid(uid);
            if (token != null && packages != null) {
                for (String packageName : packages) {
                    if (token.matches(packageName, pm)) {
                        service.boundUid = uid;
                        break;
                    }
                }
            }
        }
        if (service.boundUid != uid) {
            throw new SecurityException("Caller is not verified as Trusted Web Activity provider.");
        }
    }

    public final boolean enabled(String channelName) {
        NotificationManager nm = service.notificationManager;
        if (!nm.areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT < 26 || channelName == null) return true;
        NotificationChannel channel = nm.getNotificationChannel(channelId(channelName));
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    // "Web alerts" gives "web_alerts_channel_id"
    public static String channelId(String channelName) {
        return channelName.toLowerCase(Locale.ROOT).replace(' ', '_') + "_channel_id";
    }

    public static Bundle success(boolean success) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_NOTIFICATION_SUCCESS, success);
        return bundle;
    }

    @Override
    public Bundle areNotificationsEnabled(Bundle args) {
        checkCaller();
        return success(enabled(args.getString(KEY_CHANNEL_NAME)));
    }

    @Override
    public Bundle notifyNotificationWithChannel(Bundle args) {
        checkCaller();
        String channelName = args.getString(KEY_CHANNEL_NAME);
        Notification notification = args.getParcelable(KEY_NOTIFICATION);
        if (notification == null || !enabled(channelName)) return success(false);
        if (Build.VERSION.SDK_INT >= 26 && channelName != null) {
            String channelId = channelId(channelName);
            if (service.notificationManager.getNotificationChannel(channelId) == null) {
                service.notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                        channelName, NotificationManager.IMPORTANCE_DEFAULT));
            }
            notification = Notification.Builder.recoverBuilder(service, notification)
                    .setChannelId(channelId).build();
        }
        service.notificationManager.notify(args.getString(KEY_PLATFORM_TAG),
                args.getInt(KEY_PLATFORM_ID), notification);
        return success(true);
    }

    @Override
    public void cancelNotification(Bundle args) {
        checkCaller();
        service.notificationManager.cancel(args.getString(KEY_PLATFORM_TAG), args.getInt(KEY_PLATFORM_ID));
    }

    @Override
    public Bundle getActiveNotifications() {
        checkCaller();
        Bundle bundle = new Bundle();
        bundle.putParcelableArray(KEY_ACTIVE_NOTIFICATIONS, service.notificationManager.getActiveNotifications());
        return bundle;
    }

    @Override
    public int getSmallIconId() {
        checkCaller();
        return service.getSmallIconId();
    }

    @Override
    public Bundle getSmallIconBitmap() {
        checkCaller();
        Bundle bundle = new Bundle();
        int id = service.getSmallIconId();
        if (id != -1) {
            bundle.putParcelable(TrustedWebActivityService.KEY_SMALL_ICON_BITMAP,
                    BitmapFactory.decodeResource(service.getResources(), id));
        }
        return bundle;
    }

    // Offered to each of the service's handlers in turn; the first answer wins
    @Override
    public Bundle extraCommand(String command, Bundle args, IBinder callback) {
        checkCaller();
        for (DelegationHandler handler : service.handlers) {
            Bundle answer = handler.handleExtraCommand(service, command, args);
            if (answer != null) return answer;
        }
        return null;
    }
}
