/*
 * Runs the in-app update screen, built in code: a logo, a status title, a detail line, a hidden
 * horizontal progress bar and two hidden buttons. onCreate lays these out, shows any error passed
 * in "update_error", and starts an UpdateTask on a background thread. startUpdate first makes sure
 * this app may install packages; if it may not, it opens the system page, and onResume retries
 * when the user returns. Otherwise it starts a second UpdateTask. installApk streams a given file
 * into a PackageInstaller session and commits it, with InstallReceiver getting the result. openApp
 * records a timestamp and hands off to LauncherActivity.
 */
package in.brivatix.crm;

import compat.InstallSessionHelper;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.calls.UpdateClickListener;
import app.calls.UpdateInsetsListener;
import app.calls.UpdateTask;

public class UpdateActivity extends Activity {
    public TextView statusText;
    public TextView detailText;
    public ProgressBar progressBar;
    public Button updateButton;
    public Button laterButton;

    /**
     * Set when a download starts; startUpdate returns at once while it is true, so repeated taps
     * start only one download.
     */
    public boolean downloading;
    /**
     * True only while the user has been sent to the install-permission settings page. onResume
     * uses it to resume the update once.
     */
    public boolean awaitingInstallPermission;
    public String downloadUrl = "";
    /**
     * When true and the update button is showing, back closes the whole task instead of only this
     * screen.
     */
    public boolean canDismiss = true;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setBackgroundColor(Color.WHITE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(dp(28), dp(24), dp(28), dp(24));
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.notification_icon);
        root.addView(logo, new LinearLayout.LayoutParams(dp(96), dp(96)));
        statusText = new TextView(this);
        statusText.setTextColor(-16232082);
        statusText.setTextSize(20f);
        statusText.setGravity(Gravity.CENTER);
        statusText.setPadding(0, dp(18), 0, dp(8));
        statusText.setText("NxT Franchise CRM");
        root.addView(statusText);
        detailText = new TextView(this);
        detailText.setTextColor(-11244682);
        detailText.setTextSize(15f);
        detailText.setGravity(Gravity.CENTER);
        detailText.setText("Checking for updates...");
        root.addView(detailText);
        // Horizontal style with max 100, so progress values are read as percentages.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setVisibility(View.GONE);
        LinearLayout.LayoutParams pbLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pbLp.topMargin = dp(18);
        root.addView(progressBar, pbLp);
        updateButton = new Button(this);
        updateButton.setText("Update now");
        updateButton.setVisibility(View.GONE);
        updateButton.setOnClickListener(new UpdateClickListener(this, 0));
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnLp.topMargin = dp(20);
        root.addView(updateButton, btnLp);
        laterButton = new Button(this, null, android.R.attr.borderlessButtonStyle);
        laterButton.setText("Later");
        laterButton.setVisibility(View.GONE);
        laterButton.setOnClickListener(new UpdateClickListener(this, 1));
        root.addView(laterButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        // The insets listener is attached only on API 30 and above.
        if (Build.VERSION.SDK_INT >= 30) {
            root.setOnApplyWindowInsetsListener(new UpdateInsetsListener(this));
        }
        // A non-null error replaces the checking text. The background check below still starts, so
        // the user can try again.
        String error = getIntent().getStringExtra("update_error");
        if (error != null) {
            detailText.setText("The update did not finish: " + error + "\nPlease try again.");
        }
        // The check runs off the main thread so the screen draws right away.
        new Thread(new UpdateTask(this, 2)).start();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Below API 26 there is no per-app install permission, so returning from settings is
        // enough to retry.
        if (awaitingInstallPermission
                && (Build.VERSION.SDK_INT < 26 || getPackageManager().canRequestPackageInstalls())) {
            // Cleared before retrying so a later resume does not start the update again.
            awaitingInstallPermission = false;
            startUpdate();
        }
    }

    public final void startUpdate() {
        if (downloading) return;
        // From API 26 each app needs its own "install unknown apps" grant. Without it the flag is
        // set, the settings page for this package opens, and nothing is downloaded yet.
        if (Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
            awaitingInstallPermission = true;
            detailText.setText("Please turn on \"Allow from this source\", then come back.");
            startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                    Uri.parse("package:" + getPackageName())));
            return;
        }
        // From here on the UI is locked to download mode: the update button is disabled, "Later"
        // is hidden and progress starts at 0.
        downloading = true;
        updateButton.setEnabled(false);
        laterButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        detailText.setText("Downloading the update...");
        new Thread(new UpdateTask(this, 3)).start();
    }

    /**
     * Any IOException while writing abandons the session and reaches the caller; on success the
     * file is deleted after commit.
     */
    public final void installApk(File apk) throws IOException {
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Limits the session to this app's own package, so only an update of this app can be
        // installed through it.
        params.setAppPackageName(getPackageName());
        params.setSize(apk.length());
        if (Build.VERSION.SDK_INT >= 31) {
            InstallSessionHelper.configureSessionParams(params);
        }
        int sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                // Copies in 64 KiB chunks until read returns -1 at end of file.
                byte[] buffer = new byte[65536];
                while (true) {
                    int read = in.read(buffer);
                    if (read <= 0) {
                        break;
                    }
                    out.write(buffer, 0, read);
                }
                // fsync makes sure the written bytes are stored before the session is committed.
                session.fsync(out);
            }
            Intent statusIntent = new Intent(this, InstallReceiver.class);
            // The installer fills in the result extras, so the intent has to stay mutable on API 31+.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
            // Using the session id as the request code gives each session its own PendingIntent,
            // so FLAG_UPDATE_CURRENT does not overwrite another session's.
            session.commit(PendingIntent.getBroadcast(this, sessionId, statusIntent, flags).getIntentSender());
        } catch (IOException e) {
            // A session that could not be written is abandoned, so the installer drops its data.
            installer.abandonSession(sessionId);
            throw e;
        }
        // Reached only after a successful commit, since an IOException is rethrown before this
        // line.
        apk.delete();
    }

    @Override
    public final void onBackPressed() {
        // Back leaves the app entirely only when dismissing is allowed and the update prompt is
        // showing; otherwise it behaves normally.
        if (this.canDismiss && this.updateButton.getVisibility() == View.VISIBLE) {
            finishAffinity();
        } else {
            super.onBackPressed();
        }
    }

    public final void openApp() {
        // Stores the current time in milliseconds under "ok" in the "app_update" preferences.
        getSharedPreferences("app_update", MODE_PRIVATE).edit().putLong("ok", System.currentTimeMillis()).apply();
        Intent intent = new Intent(this, LauncherActivity.class);
        Uri data = getIntent().getData();
        // getIdentifier returns 0 when no "launchUrl" string exists, in which case no fallback URL
        // is used.
        int resId = getResources().getIdentifier("launchUrl", "string", getPackageName());
        if (data == null && resId != 0) {
            data = Uri.parse(getString(resId));
        }
        // With no incoming data and no configured URL, the launcher starts with a plain intent.
        if (data != null) {
            intent.setAction("android.intent.action.VIEW");
            intent.setData(data);
        }
        // NEW_TASK with CLEAR_TOP reuses an existing launcher task and clears anything above it;
        // this screen then finishes.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Same rounding as elsewhere: density 3.0 turns dp(28) into 84 pixels.
     */
    public final int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
