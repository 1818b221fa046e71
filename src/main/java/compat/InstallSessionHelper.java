package compat;

import android.content.pm.PackageInstaller;

// Install session settings that need API 31.
public final class InstallSessionHelper {
    // An update of this app by its own installer needs no user confirmation
    public static void configureSessionParams(PackageInstaller.SessionParams params) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
