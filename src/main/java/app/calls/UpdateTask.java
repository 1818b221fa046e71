/*
 * Runs one step of the in-app updater, chosen by the step field. Steps 0 and 1 touch the
 * activity's views, while step 2 and the download step do network I/O and report back with
 * runOnUiThread. The version check posts UiMessage 10 with the parsed JSON, or with null. The
 * download reads activity.downloadUrl, writes the cache file update.apk and posts a
 * ProgressUpdater whenever the percentage changes. It then posts step 0 if the file is rejected,
 * step 1 before installApk, or UiMessage 9 with a reason on failure.
 */
package app.calls;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import in.brivatix.crm.UpdateActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import ui.UiMessage;

// The steps of the in-app updater, chosen by step:
//
//   0 opens the app
//   1 shows that the update is being installed
//   2 asks the server for the latest version
//   any other downloads the APK, checks it and hands it to the installer
public final class UpdateTask implements Runnable {
    public final int step;
    public final UpdateActivity activity;

    public UpdateTask(UpdateActivity activity, int step) {
        this.step = step;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (step) {
            case 0: activity.openApp(); break;
            case 1:
                activity.detailText.setText("Installing the update...");
                break;
            case 2: {
                // info stays null if the request fails, the status is not 200 or the body is not
                // valid JSON, and that null is what UiMessage 10 receives.
                JSONObject info = null;
                try {
                    // Send both the version code and the version name.
                    String versionName;
                    try {
                        versionName = activity.getPackageManager()
                                .getPackageInfo(activity.getPackageName(), 0).versionName;
                    } catch (Exception e) {
                        // A failed package lookup sends an empty vn= instead of stopping the
                        // check.
                        versionName = "";
                    }
                    // Uri.encode keeps characters such as spaces or '&' in the version name from
                    // breaking the query string.
                    String url = "https://crm-server.example/app-version/crm?vc="
                            + CallUtils.appVersionCode(activity)
                            + "&vn=" + Uri.encode(versionName);
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // Five-second limits keep the check short; a timeout throws, is caught, and
                    // info stays null.
                    conn.setConnectTimeout(5000); conn.setReadTimeout(5000);
                    // Only a 200 answer carries a body to parse; otherwise info stays null.
                    if (conn.getResponseCode() == 200) {
                        try (InputStream in = conn.getInputStream()) {
                            // The whole body is buffered before decoding, so a multi-byte UTF-8
                            // character split across two reads is still decoded correctly.
                            ByteArrayOutputStream b = new ByteArrayOutputStream();
                            byte[] chunk = new byte[8192]; int r;
                            while ((r = in.read(chunk)) > 0) b.write(chunk, 0, r);
                            info = new JSONObject(b.toString("UTF-8"));
                        }
                    }
                    conn.disconnect();
                } catch (Exception ignored) {}
                activity.runOnUiThread(new UiMessage(10, activity, info));
                break;
            }
            default: {
                // The fixed path means each download overwrites the last one; the file is deleted
                // on rejection or failure.
                File target = new File(activity.getCacheDir(), "update.apk");
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(activity.downloadUrl)
                            .openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(30000);
                    // HttpURLConnection follows redirects only within the same protocol, not
                    // between http and https.
                    conn.setInstanceFollowRedirects(true);
                    // A non-200 status becomes an exception whose message, e.g. "server answered
                    // 404", reaches UiMessage 9.
                    if (conn.getResponseCode() != 200) {
                        throw new Exception("server answered " + conn.getResponseCode());
                    }
                    // getContentLength returns -1 when the size is unknown, and then every
                    // percentage below is 0.
                    long total = conn.getContentLength();
                    try (InputStream in = conn.getInputStream();
                         OutputStream out = new FileOutputStream(target)) {
                        byte[] chunk = new byte[65536];
                        long done = 0;
                        int n, lastPercent = -1;
                        while ((n = in.read(chunk)) > 0) {
                            out.write(chunk, 0, n);
                            done += n;
                            // done * 100 is computed as a long so large files do not overflow;
                            // with total 2,000,000 and done 65,536 the percent is 3.
                            int percent = total > 0 ? (int) (done * 100 / total) : 0;
                            // Posting only on change limits UI updates to about 101 instead of one
                            // per chunk.
                            if (percent != lastPercent) {
                                activity.runOnUiThread(new ProgressUpdater(activity, percent));
                                lastPercent = percent;
                            }
                        }
                    }
                    // Install only an APK of this same app with a strictly higher
                    // version code than the installed one.
                    PackageInfo offered =
                            activity.getPackageManager().getPackageArchiveInfo(target.getPath(), 0);
                    long offeredCode = 0;
                    if (offered != null) {
                        // getLongVersionCode exists from API 28; older releases only have the int
                        // versionCode field.
                        offeredCode = Build.VERSION.SDK_INT >= 28
                            ? offered.getLongVersionCode() : offered.versionCode;
                    }
                    // With an installed version code of 41, an APK with code 41 is rejected and 42
                    // passes; a file that cannot be parsed gives null and is rejected too.
                    if (offered == null || !activity.getPackageName().equals(offered.packageName)
                        || offeredCode <= CallUtils.appVersionCode(activity)) {
                        target.delete();
                        // A rejected file opens the app instead of reporting an error.
                        activity.runOnUiThread(new UpdateTask(activity, 0));
                        return;
                    }
                    activity.runOnUiThread(new UpdateTask(activity, 1));
                    activity.installApk(target);
                } catch (Exception e) {
                    target.delete();
                    // A partial file is removed, and an exception without a message is reported as
                    // "download stopped".
                    String why = e.getMessage() == null ? "download stopped" : e.getMessage();
                    activity.runOnUiThread(new UiMessage(9, activity, why));
                }
                break;
            }
        }
    }
}
