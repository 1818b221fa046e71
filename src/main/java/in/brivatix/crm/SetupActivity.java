/*
 * Builds the phone setup screen in code: a header with the connection state, one card per
 * permission group, an overlay card, maker-specific hints, a live scan for call recordings, sync
 * status, and navigation buttons. onCreate creates the session and the fixed scroll container
 * once, and may start pairing on a background thread when the launch intent carries a pairing
 * code. buildScreen clears and refills the container from current system and preference state. It
 * runs from onCreate, on every onResume and after each permission result, so every visit shows
 * fresh grants and scan results. statusMessage is shared between these steps and is shown only
 * while it is non-empty.
 */
package in.brivatix.crm;

import session.AppSession;

import tasks.PairingTask;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.calls.CallUtils;
import app.calls.ClickHandler;
import app.calls.CallScanResult;
import app.calls.SetupClickListener;
import app.calls.PermissionGroup;

public class SetupActivity extends Activity {

    /**
     * Palette for every view built here, parsed once when the class loads.
     */
    public static final int colorSurface = Color.parseColor("#F1F5F9");
    public static final int colorAccent = Color.parseColor("#4F46E5");
    public static final int colorInk = Color.parseColor("#0F172A");
    public static final int colorMuted = Color.parseColor("#64748B");
    public static final int colorSuccess = Color.parseColor("#16A34A");

    public LinearLayout content;
    public AppSession session;
    /**
     * Work posted to this handler runs on the main thread, the only thread allowed to touch these
     * views.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Empty means no status line. buildScreen shows any other value in green when the session is
     * connected and in red when it is not.
     */
    public String statusMessage = "";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session must exist before buildScreen runs, since nearly every card reads its
        // preferences or connection state.
        session = new AppSession(this);
        getWindow().setStatusBarColor(colorAccent);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.WHITE);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(18), dp(18), dp(18), dp(28));
        // The scroll view keeps content as its single child. buildScreen only ever replaces
        // content's children, so the scroll container survives every rebuild.
        scroll.addView(content);
        setContentView(scroll);

        // Handle a pairing request passed in the launch intent.
        String code = getIntent().getStringExtra("pair_code");
        // Pairing starts only when the launch intent has a non-empty "pair_code"; a plain launch,
        // or the screen recreated after a pairing began, just shows the screen.
        if (savedInstanceState == null && code != null && !code.isEmpty()) {
            // getStringExtra returns null when an extra is absent, so both values may be null
            // here.
            String pairedServer = getIntent().getStringExtra("server");
            // The API path is passed to the pairing task exactly as given, with no check; only the
            // server is checked.
            String pairedApiPath = getIntent().getStringExtra("api");
            // Only a server on the known domain is accepted; anything else falls back to the
            // default server.
            boolean allowedServer = pairedServer != null
                    && pairedServer.replaceAll("/+$", "").matches("https://(www\\.)?crm\\.example");
            // The same trailing-slash stripping is applied to the value kept, so a server given as
            // "…/" or "…//" is passed on with no trailing slash.
            String serverBase = allowedServer
                    ? pairedServer.replaceAll("/+$", "") : "https://crm.example";
            // Set before the first buildScreen call below, so the very first render already shows
            // the connecting line.
            statusMessage = "Connecting this phone…";
            // The pairing work runs on its own thread, so onCreate returns and draws the screen
            // without waiting for it.
            new Thread(new PairingTask(this, code, pairedApiPath, serverBase, 3)).start();
        }
        buildScreen();
    }

    /**
     * Rebuilding on each resume picks up changes made on other screens, such as the overlay,
     * battery or auto-start settings pages the cards open.
     */
    @Override
    public final void onResume() {
        super.onResume();
        buildScreen();
    }

    /**
     * Rebuilds the whole screen from current state; each call is a full replacement, never an
     * update.
     */
    public final void buildScreen() {
        // Clearing first is what lets this method run again and again without stacking duplicate
        // cards.
        content.removeAllViews();

        // Header
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setPadding(dp(18), dp(18), dp(18), dp(18));
        GradientDrawable headerBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Color.parseColor("#312E81"), colorAccent, Color.parseColor("#7C3AED")});
        headerBg.setCornerRadius(dp(22));
        header.setBackground(headerBg);
        // A missing "api_path" falls back to the default path, which gives the non-network
        // wording. The same comparison is repeated for the overlay card, the back button and the
        // footer note.
        boolean isNetworkBuild = "/network-crm/app-api/".equals(
                session.preferences.getString("api_path", "/franchise_crm/app_api/"));
        header.addView(makeLabel(isNetworkBuild ? "NxT CRM · Network call tracking" : "NxT CRM · Call tracking", 20, Color.WHITE, true));
        // An empty stored user name, or one never saved, falls back to the generic account
        // wording.
        String who = session.isConnected()
                ? "Connected as " + (session.preferences.getString("user_name", "").isEmpty()
                        ? "your CRM account" : session.preferences.getString("user_name", ""))
                : "Not connected. Open the CRM app → More → Connect this phone.";
        TextView whoLabel = makeLabel(who, 14, Color.parseColor("#E0E7FF"), false);
        whoLabel.setPadding(0, dp(6), 0, 0);
        header.addView(whoLabel);
        content.addView(header);

        if (!statusMessage.isEmpty()) {
            TextView status = makeLabel(statusMessage, 14,
                    session.isConnected() ? colorSuccess : Color.parseColor("#B91C1C"), true);
            status.setPadding(dp(4), dp(12), dp(4), 0);
            content.addView(status);
        }

        TextView permHeading = makeLabel("PERMISSIONS", 12, colorMuted, true);
        permHeading.setPadding(dp(4), dp(18), 0, 0);
        content.addView(permHeading);
        // One card is added per group from CallUtils.permissionItems, in the order it returns
        // them.
        for (PermissionGroup perm : CallUtils.permissionItems()) {
            LinearLayout card = makeCard();
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Zero width with weight 1 lets the label take all remaining width, which pushes the
            // chip to the right edge.
            row.addView(makeLabel(perm.label, 16, colorInk, true),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Grant state is read live on each rebuild, so the chip turns to "✓ On" as soon as the
            // screen is rebuilt after a grant.
            boolean granted = CallUtils.hasPermissions(this, perm);
            TextView button = makeLabel(granted ? "✓ On" : "Allow", 14,
                    granted ? colorSuccess : Color.WHITE, true);
            button.setPadding(dp(12), dp(6), dp(12), dp(6));
            // A 99 dp radius is larger than half the chip's height, so both ends are drawn fully
            // round.
            GradientDrawable chip = roundedBackground(granted ? Color.parseColor("#DCFCE7") : colorAccent, 99);
            button.setBackground(chip);
            // Only chips for groups not yet granted get a click listener; a granted chip does
            // nothing when tapped.
            if (!granted) {
                button.setOnClickListener(new ClickHandler(1, this, perm));
            }
            row.addView(button);
            card.addView(row);
            TextView desc = makeLabel(perm.description, 13, colorMuted, false);
            desc.setPadding(0, dp(4), 0, 0);
            card.addView(desc);
            content.addView(card);
        }

        // "Show over other apps" is what shows the caller card on the call screen.
        {
            LinearLayout card = makeCard();
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(makeLabel("Caller ID on call screen", 16, colorInk, true),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Overlay permission is granted through a system settings page rather than a runtime
            // request, so it is checked separately from the permission groups above.
            boolean granted = Settings.canDrawOverlays(this);
            TextView button = makeLabel(granted ? "✓ On" : "Allow", 14,
                    granted ? colorSuccess : Color.WHITE, true);
            button.setPadding(dp(12), dp(6), dp(12), dp(6));
            button.setBackground(roundedBackground(granted ? Color.parseColor("#DCFCE7") : colorAccent, 99));
            if (!granted) {
                button.setOnClickListener(new SetupClickListener(this, 1));
            }
            row.addView(button);
            card.addView(row);
            boolean isNetwork = "/network-crm/app-api/".equals(
                    session.preferences.getString("api_path", "/franchise_crm/app_api/"));
            // Only the chosen branch runs, so the lead directory is loaded once per rebuild, and
            // its current size is printed.
            String mapDesc = isNetwork
                    ? "When a centre or its staff calls, the centre name shows on top of the call screen. "
                            + "Numbers on this phone: " + CallUtils.loadLeadDirectory(this).size() + "."
                    : "When a CRM lead calls, their name, stage and owner show on top of the call "
                            + "screen. Lead list on this phone: " + CallUtils.loadLeadDirectory(this).size() + " leads.";
            TextView desc = makeLabel(mapDesc, 13, colorMuted, false);
            desc.setPadding(0, dp(4), 0, 0);
            card.addView(desc);
            content.addView(card);
        }

        // Phones from these makers may stop the app when it is closed, so show the
        // auto-start hint there.
        if (Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase(java.util.Locale.ROOT)
                .matches(".*(xiaomi|redmi|poco|oppo|realme|vivo|iqoo|oneplus|huawei|honor|asus|letv|meizu).*")) {
            LinearLayout card = makeCard();
            card.addView(makeLabel("Auto-start", 16, colorInk, true));
            TextView desc = makeLabel("This phone may stop NxT CRM when it is closed, then "
                    + "incoming lead calls are not tracked. Turn on Auto-start / Allow "
                    + "background activity for NxT CRM.", 13, colorMuted, false);
            desc.setPadding(0, dp(4), 0, 0);
            card.addView(desc);
            card.addView(makeButton("Open Auto-start settings", false,
                    new SetupClickListener(this, 2)));
            content.addView(card);
        }

        // Battery optimization can stop background sync.
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The card appears only while the app is not exempt from battery optimization. Once the
        // exemption is granted, the next rebuild drops it.
        if (powerManager != null
                && !powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
            LinearLayout card = makeCard();
            card.addView(makeLabel("Background sync", 16, colorInk, true));
            TextView desc = makeLabel("Some phones stop apps in the background. Allow NxT CRM to "
                    + "run so calls sync even when the app is closed.", 13, colorMuted, false);
            desc.setPadding(0, dp(4), 0, 0);
            card.addView(desc);
            card.addView(makeButton("Allow background", false, new SetupClickListener(this, 3)));
            content.addView(card);
        }

        // Recording itself is turned on in the phone's own dialer; show the steps for
        // this phone's maker.
        {
            LinearLayout card = makeCard();
            card.addView(makeLabel("Turn on call recording in your dialer", 16, colorInk, true));
            // A null maker becomes an empty string, so every contains check fails and the generic
            // steps are shown.
            String mfg = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(java.util.Locale.ROOT);
            String steps;
            // The first maker that matches wins; any maker not listed falls through to the generic
            // wording.
            if (mfg.contains("samsung")) {
                steps = "Phone app → ⋮ → Settings → Record calls → turn on \"Auto record calls\" → All calls (or Calls with selected numbers).";
            } else if (mfg.contains("xiaomi") || mfg.contains("redmi") || mfg.contains("poco")) {
                steps = "Phone app → ⋮ / Settings → Call recording → turn on \"Record calls automatically\".";
            } else if (mfg.contains("vivo") || mfg.contains("iqoo")) {
                steps = "Phone app → Settings → Call recording → Auto record all calls.";
            } else if (mfg.contains("oppo") || mfg.contains("realme") || mfg.contains("oneplus")) {
                steps = "Phone app → ⋮ → Settings → Call recording → Auto record calls → All calls.";
            } else if (mfg.contains("google") || mfg.contains("motorola") || mfg.contains("nokia")) {
                steps = "Phone by Google → ⋮ → Settings → Call recording → Always record → Numbers not in your contacts / selected numbers. The other person hears that the call is recorded.";
            } else {
                steps = "Open your Phone app settings and turn on automatic call recording. "
                        + "NxT CRM picks up the recording after each lead call.";
            }
            TextView desc = makeLabel(steps, 13, colorMuted, false);
            desc.setPadding(0, dp(4), 0, 0);
            card.addView(desc);
            card.addView(makeButton("Open phone app", false, new SetupClickListener(this, 4)));
            content.addView(card);
        }

        // Live diagnostic - scans the phone right now and reports what the app found.
        {
            LinearLayout card = makeCard();
            card.addView(makeLabel("Call recordings check", 16, colorInk, true));

            // The scan runs on the main thread during every rebuild, including each resume, so its
            // cost adds to each screen redraw.
            CallScanResult report = CallUtils.scanCallRecordings(this);

            // The report's dialer package is shown by its app label. If the label lookup
            // throws, for example for an empty or uninstalled package, the bare package text (or
            // "unknown") stays.
            String dialerPackage = report.dialerPackage.isEmpty() ? "unknown" : report.dialerPackage;
            String dialerName = dialerPackage;
            // getApplicationInfo throws for a package that is not installed or is empty, which
            // leaves the fallback text set above.
            try {
                dialerName = getPackageManager()
                        .getApplicationLabel(getPackageManager().getApplicationInfo(report.dialerPackage, 0))
                        + "  (" + report.dialerPackage + ")";
            } catch (Exception ignored) {
            }

            TextView dialerView = makeLabel("Dialer app: " + dialerName, 13, colorMuted, false);
            dialerView.setPadding(0, dp(4), 0, 0);
            card.addView(dialerView);

            String verdict;
            int verdictColor;
            // Order matters: no read access wins over everything, then a positive recording count,
            // then the Google dialer case, which is only reached with no recordings found.
            if (!report.canReadRecordings) {
                verdict = "✗ \"Call recordings\" permission is off, so the app cannot look for "
                        + "recordings. Allow it above.";
                verdictColor = Color.parseColor("#B91C1C");
            } else if (report.recordingCount > 0) {
                // 1 gives "1 call recording", 2 gives "2 call recordings".
                verdict = "✓ " + report.recordingCount + " call recording"
                        + (report.recordingCount > 1 ? "s" : "") + " found in the last 30 days"
                        + (report.topFolder.isEmpty() ? "" : " (folder: " + report.topFolder + ")")
                        + ". Lead calls get their recording automatically.";
                verdictColor = colorSuccess;
            } else if (report.isGoogleDialer) {
                verdict = "⚠ This phone uses Google's Phone app. Google keeps its call "
                        + "recordings inside its own app, so no other app (including NxT CRM) "
                        + "can read them. Use the phone maker's dialer if it has one, or a "
                        + "call recorder app that saves to the phone storage.";
                verdictColor = Color.parseColor("#B45309");
            } else {
                verdict = "✗ No call recordings found on this phone. Turn on automatic call "
                        + "recording in the dialer (steps above), make a short test call, "
                        + "then come back and check again.";
                verdictColor = Color.parseColor("#B91C1C");
            }
            TextView verdictView = makeLabel(verdict, 14, verdictColor, true);
            verdictView.setPadding(0, dp(8), 0, 0);
            card.addView(verdictView);

            // Each line the scan reports is shown as its own small bullet under the verdict.
            for (String line : report.recent) {
                TextView lineView = makeLabel("• " + line, 12, colorMuted, false);
                lineView.setPadding(0, dp(4), 0, 0);
                card.addView(lineView);
            }

            card.addView(makeButton("Check again", false, new SetupClickListener(this, 0)));
            content.addView(card);
        }

        // The sync card appears only for a connected session, since its data comes from
        // preferences set during syncing.
        if (session.isConnected()) {
            LinearLayout card = makeCard();
            card.addView(makeLabel("Sync", 16, colorInk, true));
            // 0 means the key was never written. Any positive time is shown relative to now,
            // rounded to at least whole minutes, for example "5 minutes ago".
            long lastSync = session.preferences.getLong("last_sync_at", 0);
            String when = lastSync > 0
                    ? "Last sync " + DateUtils.getRelativeTimeSpanString(lastSync, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
                    : "Not synced yet";
            int pending = session.pendingRecordings().length();
            // For example, 3 pending gives " · 3 recordings waiting" and 1 gives " · 1 recording
            // waiting"; 0 adds nothing.
            if (pending > 0) {
                when += " · " + pending + " recording" + (pending > 1 ? "s" : "") + " waiting";
            }
            // A stored error is added on its own line; an empty or missing "last_error" adds
            // nothing.
            if (!session.preferences.getString("last_error", "").isEmpty()) {
                when += "\n⚠ " + session.preferences.getString("last_error", "");
            }
            TextView syncText = makeLabel(when, 13, colorMuted, false);
            syncText.setPadding(0, dp(4), 0, 0);
            card.addView(syncText);
            card.addView(makeButton("Sync now", false, new SetupClickListener(this, 5)));
            content.addView(card);
        }

        String backLabel = "/network-crm/app-api/".equals(
                session.preferences.getString("api_path", "/franchise_crm/app_api/"))
                ? "Back to Network CRM" : "Back to CRM";
        // The back button is the primary-styled one, with white text on the accent fill.
        content.addView(makeButton(backLabel, true, new SetupClickListener(this, 6)));
        if (session.isConnected()) {
            // makeButton applies the standard colors first; they are then overridden to red text
            // on a light red fill.
            Button disconnect = makeButton("Disconnect this phone", false, new SetupClickListener(this, 7));
            disconnect.setTextColor(Color.parseColor("#DC2626"));
            disconnect.setBackground(roundedBackground(Color.parseColor("#FEF2F2"), 14));
            content.addView(disconnect);
        }

        boolean isNetwork = "/network-crm/app-api/".equals(
                session.preferences.getString("api_path", "/franchise_crm/app_api/"));
        TextView note = makeLabel(isNetwork
                ? "Only calls with your centres are sent to Network CRM. "
                        + "Personal calls stay on this phone. Recordings are kept for 300 days."
                : "Only calls with your CRM leads are sent to the CRM. "
                        + "Personal calls stay on this phone. Recordings are kept for 300 days.",
                12, colorMuted, false);
        note.setPadding(dp(4), dp(16), dp(4), 0);
        note.setGravity(Gravity.CENTER);
        content.addView(note);
    }

    /**
     * Runs after any runtime permission dialog opened from this screen closes, whatever was
     * granted or denied.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every permission in the request is marked true in "nxtcrm_asked", whether it was granted
        // or not, so the stored value records that it was asked.
        SharedPreferences.Editor editor = getSharedPreferences("nxtcrm_asked", MODE_PRIVATE).edit();
        for (String permission : permissions) {
            editor.putBoolean(permission, true);
        }
        editor.apply();
        // A sync is queued only for a connected session, so permissions granted before pairing do
        // not start one.
        if (session.isConnected()) {
            SyncWorker.enqueueSyncNow(this, 1L);
        }
        // The rebuild turns chips for newly granted groups into "✓ On" and removes their
        // listeners.
        buildScreen();
    }

    // ----- UI helpers -----

    public final Button makeButton(String text, boolean primary, View.OnClickListener listener) {
        // Builds a full-width button 50 dp tall with a 10 dp top margin. Primary buttons use white
        // text on the accent fill; the others use accent text on a light fill.
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextColor(primary ? Color.WHITE : colorAccent);
        button.setBackground(roundedBackground(primary ? colorAccent : Color.parseColor("#EEF2FF"), 14));
        button.setOnClickListener(listener);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
        lp.topMargin = dp(10);
        button.setLayoutParams(lp);
        return button;
    }

    /**
     * Every card shares one look: a vertical stack with 14 dp padding, rounded 18 dp corners on
     * the surface color, full width, and a 12 dp gap above it.
     */
    public final LinearLayout makeCard() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(14), dp(14), dp(14), dp(14));
        card.setBackground(roundedBackground(colorSurface, 18));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(12);
        card.setLayoutParams(lp);
        return card;
    }

    /**
     * The radius is given in dp and converted to pixels here, so corners look the same across
     * screen densities.
     */
    public final GradientDrawable roundedBackground(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    /**
     * Rounds rather than truncates, so with density 2.75, dp(18) is 49.5 pixels, which rounds to
     * 50.
     */
    public final int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * The integer size is taken in sp, so labels scale with the user's font size setting.
     */
    public final TextView makeLabel(String text, int sizeSp, int color, boolean bold) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextSize(sizeSp);
        label.setTextColor(color);
        if (bold) {
            label.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return label;
    }

}
