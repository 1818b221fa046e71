package twa;

import android.content.Context;
import android.os.Bundle;

import androidx.browser.trusted.TrustedWebActivityService;

import app.calls.NotificationHelper;

/** Answers the browser's extra commands sent to DelegationService; null for unknown ones. */
public final class DelegationHandler {
    public Bundle handleExtraCommand(Context context, String command, Bundle args) {
        if (!"checkNotificationPermission".equals(command)) return null;
        Bundle result = new Bundle();
        result.putBoolean(TrustedWebActivityService.KEY_SUCCESS, true);
        result.putBoolean("permissionStatus", NotificationHelper.canPostNotifications(context));
        return result;
    }
}
