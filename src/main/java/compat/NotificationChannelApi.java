package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

// Notification channels, which exist from API 26: the caller-ID channel and the dialer channel.
public final class NotificationChannelApi {
    public static final String CALLER_ID = "nxtcrm_caller_id";
    public static final String DIALER = "nxtcrm_dialer";

    public static Notification.Builder newBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel getCallerIdChannel(NotificationManager nm) {
        return nm.getNotificationChannel(CALLER_ID);
    }

    public static NotificationChannel createCallerIdChannel() {
        return new NotificationChannel(CALLER_ID, "Caller ID", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void configureCallerIdChannel(NotificationChannel channel) {
        channel.setDescription("Shows which lead is calling");
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static NotificationChannel getDialerChannel(NotificationManager nm) {
        return nm.getNotificationChannel(DIALER);
    }

    public static NotificationChannel createDialerChannel() {
        return new NotificationChannel(DIALER, "Calls from the CRM", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void configureDialerChannel(NotificationChannel channel) {
        channel.setDescription("Calls placed from the CRM");
    }

    public static void configureDialerChannelExtras(NotificationChannel channel) {
        channel.setShowBadge(false);
        channel.setSound(null, null);
    }
}
