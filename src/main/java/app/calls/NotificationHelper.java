/*
 * Posts the caller-ID notification for a lead and builds the shared parts of the app's
 * notifications. showCallNotification first calls ensureNotificationManager, which on Android 8+
 * creates any missing channels so the later notify has a channel to post to. It then checks the
 * notification permission, composes the title and text, takes a styled builder from
 * createNotificationBuilder and attaches a tap intent from createLeadPendingIntent. getCallNoun
 * and createLeadPendingIntent both read the private "nxtcrm_calls" preferences, which hold the
 * noun, the server base and the lead path template.
 */
package app.calls;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import session.AppSession;
import compat.NotificationChannelApi;
import in.brivatix.crm.LauncherActivity;

/**
 * Posts the caller-ID notification and builds the pieces the app's
 * notifications share: the builder, the channels and the tap intent that
 * opens a lead in the CRM.
 */
public abstract class NotificationHelper {

    /** Notification id of the caller-ID notification. */
    public static final int CALLER_ID_NOTIFICATION_ID = 7100;

    // Accent color applied to every notification.
    public static final int accentColor = Color.parseColor("#4F46E5");

    /**
     * Android below 13 (API 33) has no runtime notification permission, so posting is allowed
     * there without a check.
     */
    public static boolean canPostNotifications(Context context) {
        return Build.VERSION.SDK_INT < 33
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                          == PackageManager.PERMISSION_GRANTED;
    }

    public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
        Notification.Builder builder;
        // On Android 8+ the builder is bound to the channel id; older builders have no channel, so
        // channelId is ignored there.
        if (Build.VERSION.SDK_INT >= 26) {
            builder = NotificationChannelApi.newBuilder(context, channelId);
        } else {
            //noinspection deprecation
            builder = new Notification.Builder(context);
        }
        // The app icon is looked up by name at runtime; getIdentifier returns 0 when no such
        // drawable exists, which selects the system incoming-call icon below.
        int iconId = context.getResources().getIdentifier(
                "ic_notification_icon", "drawable", context.getPackageName());
        if (iconId == 0) {
            iconId = android.R.drawable.sym_call_incoming;
        }
        return builder.setSmallIcon(iconId)
                      .setColor(accentColor)
                      .setAutoCancel(true);
    }

    /**
     * Posts the ongoing caller-ID notification for a lead; tapping it opens
     * the lead in the CRM.
     */
    public static void showCallNotification(Context context, LeadRecord lead, boolean isCall) {
        // The manager call also creates the channels, so it must come before notify; without a
        // manager or permission the method returns without posting anything.
        NotificationManager nm = ensureNotificationManager(context);
        if (nm == null || !canPostNotifications(context)) return;

        // With phone "555" and company "Acme" the text is "555 · Acme"; with an empty phone it is
        // just "Acme"; with both empty it falls back to a line with the noun and the lead id.
        String detail = lead.phone.isEmpty() ? "" : lead.phone;
        if (!lead.company.isEmpty()) {
            detail += (detail.isEmpty() ? "" : " \u00b7 ") + lead.company;
        }
        // The noun comes from preferences and defaults to "lead"; isCall true gives a title
        // starting with the capitalized noun and " calling: ", false gives "Calling lead: " and
        // the name.
        String noun = getCallNoun(context);
        Notification.Builder builder =
                createNotificationBuilder(context, "nxtcrm_caller_id")
                        .setContentTitle((isCall ? AppSession.capitalize(noun) + " calling: "
                                                 : "Calling " + noun + ": ")
                                + lead.name)
                        .setContentText(detail.isEmpty()
                                ? "NxT CRM " + noun + " #" + lead.id : detail)
                        .setCategory(Notification.CATEGORY_CALL)
                        .setOngoing(true)
                        .setContentIntent(createLeadPendingIntent(context, lead.id, null, 7101));

        // Before Android 8 priority is set on each notification; from 8 on it comes from the
        // channel.
        if (Build.VERSION.SDK_INT < 26) {
            //noinspection deprecation
            builder.setPriority(Notification.PRIORITY_MAX);
        }
        // A fixed id makes each new call replace the previous caller-ID notification instead of
        // adding another.
        nm.notify(CALLER_ID_NOTIFICATION_ID, builder.build());
    }

    /** Returns the notification manager, creating the app's channels if they are missing. */
    public static NotificationManager ensureNotificationManager(Context context) {
        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each channel is created only when its lookup returns null, so repeated calls do not
        // rebuild a channel that already exists.
        if (nm != null && Build.VERSION.SDK_INT >= 26) {
            if (NotificationChannelApi.getCallerIdChannel(nm) == null) {
                NotificationChannel callerIdChannel = NotificationChannelApi.createCallerIdChannel();
                NotificationChannelApi.configureCallerIdChannel(callerIdChannel);
                nm.createNotificationChannel(callerIdChannel);
            }
            if (NotificationChannelApi.getDialerChannel(nm) == null) {
                NotificationChannel dialerChannel = NotificationChannelApi.createDialerChannel();
                NotificationChannelApi.configureDialerChannel(dialerChannel);
                NotificationChannelApi.configureDialerChannelExtras(dialerChannel);
                nm.createNotificationChannel(dialerChannel);
            }
        }
        return nm;
    }

    public static String getCallNoun(Context context) {
        return context.getApplicationContext().getSharedPreferences(
                "nxtcrm_calls", Context.MODE_PRIVATE).getString("noun", "lead");
    }

    public static PendingIntent createLeadPendingIntent(Context context, int leadId,
            String appResultToken, int requestCode) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(
                "nxtcrm_calls", Context.MODE_PRIVATE);
        // With lead id 42 the default template becomes "/franchise_crm/lead/42?app=1".
        String template = sp.getString("lead_path",
                "/franchise_crm/lead/{id}?app=1");
        String subPath = template.replace("{id}", String.valueOf(leadId));
        // A template without "?" gets "?app=1" appended, so the later "&app_result=" always joins
        // an existing query; for example "/lead/{id}" with id 42 yields the server base plus
        // "/lead/42?app=1".
        String baseUrl = sp.getString("server", "https://crm-server.example")
                + subPath + (subPath.contains("?") ? "" : "?app=1");
        // Only a 32-digit lowercase hex token is passed on.
        if (appResultToken != null && appResultToken.matches("[0-9a-f]{32}")) {
            baseUrl += "&app_result=" + appResultToken;
        }
        // The intent names LauncherActivity explicitly and carries the lead URL as its data.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(baseUrl), context, LauncherActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE keeps the intent from being changed by whoever fires it; Android 12 and
        // later require a mutability flag to be given.
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

}
