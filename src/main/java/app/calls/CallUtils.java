/*
 * Looks up CRM leads by phone number and shows a floating caller card for them. It also gathers
 * device facts such as granted permissions, the default dialer, recent call recordings, SIM labels
 * and the app version code. The lead directory is a JSON file in app storage: saveLeadDirectory
 * writes it, and loadLeadDirectory parses it into a map keyed by salted phone hashes, cached in
 * static fields until the file changes. findLead reads through that cache. showCallOverlay and
 * removeOverlay share the static overlayView, so one card at most is attached, with a notification
 * used when no overlay can be drawn. WhatsApp chats open through wa.me links, and attachments go
 * to a background task.
 */
package app.calls;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.brivatix.crm.BridgeActivity;
import in.brivatix.crm.SyncWorker;

import session.AppSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class CallUtils {

    /**
     * Checked in this order by startWhatsAppChat; the first one installed becomes the package the
     * chat link is pinned to.
     */
    public static final String[] WHATSAPP_PACKAGES = {"com.whatsapp", "com.whatsapp.w4b"};

    /**
     * The card currently attached to the window manager, or null; set only after a successful
     * addView in showCallOverlay and cleared by removeOverlay.
     */
    public static LinearLayout overlayView;

    /**
     * Parsed lead directory keyed by the "h" value of each entry; null forces the next
     * loadLeadDirectory call to re-read the file.
     */
    public static HashMap<String, LeadRecord> leadDirectory;

    /**
     * Modification time of the directory file when the cache was built; a different value on disk
     * makes loadLeadDirectory parse the file again.
     */
    public static long directoryModified;

    /**
     * Looks the lead up under hashKey(salt, normalized), so the salt saved in preferences must
     * match the one used to produce the file's "h" keys. Returns null when the number normalizes
     * to empty, when no salt is saved, or when no entry has that key.
     */
    public static LeadRecord findLead(Context context, String phone) {

        String normalized = SyncWorker.normalizePhone(phone);
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(
                "nxtcrm_calls",
                0
        );
        if (normalized.isEmpty() || preferences.getString("salt", "").isEmpty()) {
            return null;
        }
        Map<String, LeadRecord> directory = loadLeadDirectory(context);
        return directory.get(
                SyncWorker.hashKey(preferences.getString("salt", ""), normalized)
        );
    }

    /**
     * True only when every permission in the group is granted; a group with an empty permissions
     * array counts as granted.
     */
    public static boolean hasPermissions(Context context, PermissionGroup perm) {

        for (String permission : perm.permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Cancels the caller-id notification and detaches the overlay card, so whichever of the two
     * showCallOverlay used goes away. Removal errors are ignored and overlayView is cleared
     * anyway, so a card the window manager no longer holds is not removed twice.
     */
    public static void removeOverlay(Context context) {

        Context applicationContext = context.getApplicationContext();
        NotificationManager notificationManager = (NotificationManager) applicationContext.getSystemService("notification");
        if (notificationManager != null) {
            notificationManager.cancel(NotificationHelper.CALLER_ID_NOTIFICATION_ID);
        }
        if (overlayView != null) {
            try {
                ((WindowManager) applicationContext.getSystemService("window")).removeView(overlayView);
            } catch (Exception unused) {
            }
            overlayView = null;
        }
    }

    /**
     * Builds the permission groups shown at setup; each key also names the group in
     * permissionSummary. The audio group asks for READ_MEDIA_AUDIO from API 33 and
     * READ_EXTERNAL_STORAGE below it. The notify group exists only from API 33, so older devices
     * get three groups.
     */
    public static ArrayList<PermissionGroup> permissionItems() {

        var items = new ArrayList<PermissionGroup>();
        items.add(new PermissionGroup(
                "calllog",
                "Call history",
                "Reads the real duration of calls with CRM leads only. Personal calls stay on this phone.",
                new String[]{"android.permission.READ_CALL_LOG"}
        ));
        items.add(new PermissionGroup(
                "phone",
                "Phone calls",
                "Starts the call straight from the CRM and notices when a call ends.",
                new String[]{"android.permission.CALL_PHONE", "android.permission.READ_PHONE_STATE"}
        ));
        items.add(new PermissionGroup(
                "audio",
                "Call recordings",
                "Uploads the recording your phone's dialer saved for a lead call.",
                new String[]{Build.VERSION.SDK_INT >= 33 ? "android.permission.READ_MEDIA_AUDIO" : "android.permission.READ_EXTERNAL_STORAGE"}
        ));
        if (Build.VERSION.SDK_INT >= 33) {
            items.add(new PermissionGroup(
                    "notify",
                    "Notifications",
                    "Follow-up reminders and new lead alerts.",
                    new String[]{"android.permission.POST_NOTIFICATIONS"}
            ));
        }
        return items;
    }

    /**
     * Opens a WhatsApp chat with the lead, either straight away or after an attachment is
     * prepared. Only an https attachment URL takes the background branch, and that branch does not
     * finish the activity here. The other two branches finish the activity right after the toast
     * or the launch.
     */
    public static void startWhatsAppChat(
            BridgeActivity bridgeActivity,
            String phone,
            String message,
            String attachmentUrl,
            final String attachmentMime
    ) {

        // Keeps digits only, drops one leading 0 from 11-digit numbers and prefixes 91 to 10-digit
        // ones. For example "098765 43210" becomes "09876543210", then "9876543210", then
        // "919876543210".
        String digits = (phone == null ? "" : phone).replaceAll("[^0-9]", "");
        if (digits.length() == 11 && digits.startsWith("0")) {
            digits = digits.substring(1);
        }
        if (digits.length() == 10) {
            digits = "91" + digits;
        }
        // First installed WhatsApp variant, or null when none is installed
        String whatsAppPackage = null;
        // getPackageInfo throws NameNotFoundException for a package that is not installed, so the
        // loop stops at the first one that resolves.
        for (String candidate : WHATSAPP_PACKAGES) {
            try {
                bridgeActivity.getPackageManager().getPackageInfo(candidate, 0);
                whatsAppPackage = candidate;
                break;
            } catch (PackageManager.NameNotFoundException unused) {
            }
        }
        Context applicationContext = bridgeActivity.getApplicationContext();

        // After cleanup, a 10-digit number has already grown to 12 digits, so this check only
        // catches inputs left with fewer than 10 digits.
        if (digits.length() < 10) {
            Toast.makeText(bridgeActivity, "This lead has no valid phone number", Toast.LENGTH_LONG).show();
            bridgeActivity.finish();
        } else if (attachmentUrl == null || !attachmentUrl.startsWith("https://")) {
            launchWhatsApp(bridgeActivity, digits, message, whatsAppPackage);
            bridgeActivity.finish();
        } else {
            Toast.makeText(bridgeActivity, "Preparing the attachment…", Toast.LENGTH_SHORT).show();
            // The attachment is handled on a new thread by ShareMediaTask. It is given the cleaned
            // digits, the message, the chosen package and both contexts.
            new Thread(
                    new ShareMediaTask(
                            attachmentMime,
                            attachmentUrl,
                            applicationContext,
                            bridgeActivity,
                            digits,
                            message,
                            whatsAppPackage
                    )
            ).start();
        }
    }

    public static void launchWhatsApp(
            BridgeActivity activity,
            String phone,
            String message,
            String packageName
    ) {

        String encode = Uri.encode(message == null ? "" : message);
        Intent intent = new Intent(
                "android.intent.action.VIEW",
                Uri.parse(new StringBuilder().append("https://wa.me/").append(phone).append("?text=").append(
                        encode
                ).toString())
        );
        // With a package set, only that WhatsApp variant may handle the link; with null, the
        // system picks any app that handles it.
        if (packageName != null) {
            intent.setPackage(packageName);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException unused) {
            intent.setPackage(null);
            activity.startActivity(intent);
        }
    }

    /**
     * Overwrites the directory file with the leads array as UTF-8 JSON and ignores write errors.
     * It locks on the class like loadLeadDirectory, so these two methods never run at once.
     */
    public static synchronized void saveLeadDirectory(Context context, JSONArray leads) {
        try (FileOutputStream outputStream = new FileOutputStream(new File(context.getFilesDir(), "lead_directory.json"))) {
            byte[] bytes = leads.toString().getBytes(StandardCharsets.UTF_8);
            outputStream.write(bytes);
        } catch (Exception unused) {
        }
        // Clears the cache so the next load re-parses the file, even if its modification time
        // reads the same as before.
        leadDirectory = null;
    }

    /**
     * Reports the default dialer, whether audio files can be read and how many recent audio files
     * look like call recordings, with their most common folder and up to three of the newest.
     * Without the audio read permission it returns right after filling the dialer and permission
     * fields.
     */
    public static CallScanResult scanCallRecordings(Context context) {

        CallScanResult result = new CallScanResult();
        try {
            TelecomManager telecomManager = (TelecomManager) context.getSystemService("telecom");
            result.dialerPackage = telecomManager != null && telecomManager.getDefaultDialerPackage() != null
                    ? telecomManager.getDefaultDialerPackage() : "";
        } catch (Exception unused) {
        }
        // Matches by package prefix, so any package name starting with that string sets
        // isGoogleDialer.
        boolean googleDialer = result.dialerPackage.startsWith("com.google.android.dialer");
        result.isGoogleDialer = googleDialer;
        String readPermission = Build.VERSION.SDK_INT >= 33 ? "android.permission.READ_MEDIA_AUDIO" : "android.permission.READ_EXTERNAL_STORAGE";
        boolean canRead = context.checkSelfPermission(readPermission) == PackageManager.PERMISSION_GRANTED;
        result.canReadRecordings = canRead;
        if (!canRead) {
            return result;
        }
        int sdkInt = Build.VERSION.SDK_INT;
        // From API 29 it uses the volume-specific content URI and the relative_path column. Older
        // releases expose the full file path in _data, which is why column 1 is trimmed further
        // down.
        Uri contentUri = sdkInt >= 29 ? MediaStore.Audio.Media.getContentUri("external") : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] columns = {"_display_name", sdkInt >= 29 ? "relative_path" : "_data", "date_added"};
        // Only recordings added in the last 30 days
        long since = (System.currentTimeMillis() / 1000L) - 2592000L;
        var counts = new HashMap<String, Integer>();
        try {
            ContentResolver contentResolver = context.getContentResolver();
            String[] arguments = {
                    String.valueOf(since)
            };
            try (Cursor cursor = contentResolver.query(
                    contentUri,
                    columns,
                    "date_added > ?",
                    arguments,
                    "date_added DESC"
            )) {
                while (cursor != null && cursor.moveToNext()) {
                    // Null columns are read as empty strings, so the lowercased path below is
                    // never built from null.
                    String name = cursor.getString(0) == null ? "" : cursor.getString(0);
                    String pathOrRelativePath = cursor.getString(1) == null ? "" : cursor.getString(1);
                    String lowerCase = (pathOrRelativePath + "/" + name).toLowerCase(
                            Locale.ROOT
                    );
                    // A file counts when its lowercased folder and name contain "call", "record"
                    // or "rec_", and do not contain "whatsapp". For example
                    // "recordings/call_123.m4a" is counted, while any path mentioning whatsapp is
                    // skipped.
                    if (lowerCase.contains("call") || lowerCase.contains("record") || lowerCase.contains(
                            "rec_"
                    )) {
                        if (!lowerCase.contains("whatsapp")) {
                            result.recordingCount++;
                            // Before API 29 column 1 is a full file path, so the file name is cut
                            // at the last '/'. For example,
                            // "/storage/emulated/0/Recordings/a.m4a" becomes
                            // "/storage/emulated/0/Recordings".
                            if (pathOrRelativePath.contains("/") && Build.VERSION.SDK_INT < 29) {
                                pathOrRelativePath = pathOrRelativePath.substring(
                                        0,
                                        pathOrRelativePath.lastIndexOf('/')
                                );
                            }
                            // Long folder labels keep their last 59 characters behind an ellipsis,
                            // so a 75-character path becomes a 60-character label.
                            if (pathOrRelativePath.length() > 60) {
                                pathOrRelativePath = "…" + pathOrRelativePath.substring(
                                        pathOrRelativePath.length() - 59
                                );
                            }
                            // Tallies matches per folder label; topFolder is picked from these
                            // counts after the query.
                            Integer num = counts.get(pathOrRelativePath);
                            counts.put(pathOrRelativePath, (num == null ? 0 : num) + 1);
                            // Rows arrive newest first, so the first three matches are the three
                            // most recent. date_added is in seconds, hence the multiplication by
                            // 1000 for formatting.
                            if (result.recent.size() < 3) {
                                result.recent.add(
                                        name + "  ·  " + DateFormat.format(
                                                "dd MMM, hh:mm a",
                                                cursor.getLong(2) * 1000L
                                        )
                                );
                            }
                        }
                    }
                }
            }
        } catch (Exception unused2) {
        }
        // Picks the folder with the highest count. Only a strictly greater count replaces the
        // pick, so on a tie the folder met first in HashMap iteration order wins. topFolder is not
        // assigned when nothing matched.
        int maxCount = 0;
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            int intValue = entry.getValue();
            if (intValue > maxCount) {
                result.topFolder = entry.getKey();
                maxCount = intValue;
            }
        }
        return result;
    }

    /**
     * Shows a draggable card at the top of the screen naming the calling lead; primed switches
     * between the two title wordings. Without overlay permission, or when adding the window fails,
     * it shows the caller notification instead. Any earlier card or caller notification is removed
     * first, so only one is visible.
     */
    public static void showCallOverlay(Context context, LeadRecord lead, boolean primed) {

        String name = lead.name;
        Context applicationContext = context.getApplicationContext();
        if (!Settings.canDrawOverlays(applicationContext)) {
            NotificationHelper.showCallNotification(
                    applicationContext,
                    lead,
                    primed
            );
            return;
        }
        removeOverlay(applicationContext);
        try {
            WindowManager windowManager = (WindowManager) applicationContext.getSystemService("window");
            float density = applicationContext.getResources().getDisplayMetrics().density;
            LinearLayout card = new LinearLayout(applicationContext);
            card.setOrientation(LinearLayout.HORIZONTAL);
            card.setGravity(Gravity.CENTER_VERTICAL);
            // The 14 dp value serves as the avatar's corner radius and also as the card's left,
            // top and bottom padding.
            float avatarRadius = 14.0f * density;
            int padding = (int) avatarRadius;
            int smallPadding = (int) (8.0f * density);
            card.setPadding(padding, padding, smallPadding, padding);
            int[] colors = {Color.parseColor("#312E81"),
                    Color.parseColor("#4F46E5"), Color.parseColor("#7C3AED")};
            var gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
            gradientDrawable.setCornerRadius(20.0f * density);
            card.setBackground(gradientDrawable);
            // The 12 dp elevation value is reused as the gap before the text column, the Open
            // button's side padding and its corner radius.
            float elevation = 12.0f * density;
            card.setElevation(elevation);
            TextView avatar = new TextView(applicationContext);
            // Initials come from the first letters of the first two whitespace-separated words,
            // uppercased. "john smith" gives "JS" and "Madhu" gives "M". A blank name gives "L",
            // because splitting an empty string yields one empty token.
            String[] split = name.trim().split("\\s+");
            var sb = new StringBuilder();
            sb.append(split.length > 0 && !split[0].isEmpty() ? split[0].substring(0, 1) : "L");
            sb.append((split.length <= 1 || split[1].isEmpty()) ? "" : split[1].substring(0, 1));
            avatar.setText(sb.toString().toUpperCase());
            avatar.setTextColor(Color.WHITE);
            avatar.setTypeface(Typeface.DEFAULT_BOLD);
            avatar.setTextSize(16.0f);
            avatar.setGravity(Gravity.CENTER);
            var avatarBackground = new GradientDrawable();
            avatarBackground.setColor(Color.parseColor("#33FFFFFF"));
            avatarBackground.setCornerRadius(avatarRadius);
            avatar.setBackground(avatarBackground);
            int avatarSize = (int) (46.0f * density);
            card.addView(avatar, new LinearLayout.LayoutParams(avatarSize, avatarSize));
            LinearLayout textColumn = new LinearLayout(applicationContext);
            textColumn.setOrientation(LinearLayout.VERTICAL);
            int gap = (int) elevation;
            textColumn.setPadding(gap, 0, (int) (6.0f * density), 0);
            TextView title = new TextView(applicationContext);
            title.setText((primed ? "Acme Desk · LEAD CALLING" : "Acme Desk · CALLING LEAD"));
            title.setTextColor(Color.parseColor("#C7D2FE"));
            title.setTextSize(10.5f);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setLetterSpacing(0.08f);
            TextView nameView = new TextView(applicationContext);
            nameView.setText(name);
            nameView.setTextColor(Color.WHITE);
            nameView.setTextSize(18.0f);
            nameView.setTypeface(Typeface.DEFAULT_BOLD);
            nameView.setSingleLine(true);
            TextView detailView = new TextView(applicationContext);
            String company = lead.company;
            String phone = lead.phone;
            if (phone.isEmpty()) {
                // Without a phone number, the noun from preferences (default "lead") is passed
                // through AppSession.capitalize, followed by " #" and the id.
                phone = AppSession.capitalize(context.getApplicationContext().getSharedPreferences("nxtcrm_calls", 0).getString("noun", "lead")) + " #" + lead.id;
            }
            // The detail line is the phone text, followed by "  ·  " and the company when the
            // company is not empty.
            detailView.setText(new StringBuilder().append(phone).append(company.isEmpty() ? "" : "  ·  ".concat(company)).toString());
            detailView.setTextColor(Color.parseColor("#E0E7FF"));
            detailView.setTextSize(13.0f);
            detailView.setSingleLine(true);
            textColumn.addView(title);
            textColumn.addView(nameView);
            textColumn.addView(detailView);
            // Zero width with weight 1 lets the text column take all the space the avatar and the
            // buttons leave over.
            card.addView(textColumn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            TextView openButton = new TextView(applicationContext);
            openButton.setText("Open");
            openButton.setTextColor(Color.parseColor("#3730A3"));
            openButton.setTypeface(Typeface.DEFAULT_BOLD);
            openButton.setTextSize(13.0f);
            openButton.setGravity(Gravity.CENTER);
            var openBackground = new GradientDrawable();
            openBackground.setColor(Color.WHITE);
            openBackground.setCornerRadius(elevation);
            openButton.setBackground(openBackground);
            openButton.setPadding(gap, smallPadding, gap, smallPadding);
            // Tapping Open sends this pending intent for the lead and then removes the overlay
            // through ClickHandler kind 0.
            PendingIntent createLeadPendingIntent = NotificationHelper.createLeadPendingIntent(
                    applicationContext,
                    lead.id,
                    null,
                    7200
            );
            openButton.setOnClickListener(new ClickHandler(0, createLeadPendingIntent, applicationContext));
            card.addView(openButton);
            TextView closeButton = new TextView(applicationContext);
            closeButton.setText("✕");
            closeButton.setTextColor(Color.parseColor("#E0E7FF"));
            closeButton.setTextSize(16.0f);
            closeButton.setGravity(Gravity.CENTER);
            closeButton.setOnClickListener(new UpdateClickListener(applicationContext, 2));
            int closeSize = (int) (density * 36.0f);
            card.addView(closeButton, new LinearLayout.LayoutParams(closeSize, closeSize));
            // Full width, wrapped height. TYPE_APPLICATION_OVERLAY is required from API 26.
            var layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                    PixelFormat.TRANSLUCENT
            );
            // y is measured from the top, starting 96 dp down.
            layoutParams.gravity = Gravity.TOP;
            layoutParams.x = 0;
            layoutParams.y = (int) (density * 96.0f);
            layoutParams.horizontalMargin = 0.03f;
            // The drag listener gets the same params object that is passed to addView, so its
            // changes to y move this window.
            card.setOnTouchListener(new OverlayDragListener(layoutParams, windowManager));
            windowManager.addView(card, layoutParams);
            // Stored only after addView succeeds, so removeOverlay only tries to detach a card
            // that was actually added.
            overlayView = card;
        } catch (Exception unused) {
            // Any failure while building or adding the card ends here, leaving no overlay recorded
            // and using the notification instead.
            overlayView = null;
            NotificationHelper.showCallNotification(applicationContext, lead, primed);
        }
    }

    /**
     * Returns a label such as "SIM 2 · carrier" for the active subscription whose id equals the
     * input, or whose ICCID's first 18 characters start the input. Returns empty for empty input,
     * missing READ_PHONE_STATE, no match or a SecurityException. The slot index is 0-based, hence
     * the +1.
     */
    public static String simLabel(Context context, String subscription) {

        if (subscription == null || subscription.isEmpty() || context.checkSelfPermission("android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService("telephony_subscription_service");
            List<SubscriptionInfo> activeSubscriptionInfoList = subscriptionManager == null ? null : subscriptionManager.getActiveSubscriptionInfoList();
            if (activeSubscriptionInfoList == null) {
                return "";
            }
            for (SubscriptionInfo subscriptionInfo : activeSubscriptionInfoList) {
                String iccId = subscriptionInfo.getIccId();
                String subscriptionIdAsString = String.valueOf(subscriptionInfo.getSubscriptionId());
                // Match by subscription id, or by the first 18 digits of the ICCID
                if (subscription.equals(subscriptionIdAsString) || (iccId != null && !iccId.isEmpty() && subscription.startsWith(iccId.substring(0, Math.min(iccId.length(), 18))))) {
                    CharSequence carrierName = subscriptionInfo.getCarrierName();
                    return "SIM " + (subscriptionInfo.getSimSlotIndex() + 1) + ((carrierName == null || carrierName.length() <= 0) ? "" : " · " + carrierName);
                }
            }
        } catch (SecurityException unused) {
        }
        return "";
    }

    /**
     * Writes each permission group as key=1 or key=0, comma-separated in permissionItems order,
     * for example "calllog=1,phone=1,audio=0,notify=1" on API 33 and later.
     */
    public static String permissionSummary(Context context) {

        var sb = new StringBuilder();
        for (PermissionGroup next : permissionItems()) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(next.key);
            sb.append('=');
            sb.append(hasPermissions(
                    context,
                    next
            ) ? '1' : '0');
        }
        return sb.toString();
    }

    /**
     * Returns the cached map while the file's modification time is unchanged; otherwise it reads
     * the whole file and rebuilds the map. A missing file reports modification time 0, so an empty
     * map is cached until the file appears.
     */
    public static synchronized Map<String, LeadRecord> loadLeadDirectory(Context context) {

        var file = new File(context.getFilesDir(), "lead_directory.json");
        if (leadDirectory != null && directoryModified == file.lastModified()) {
            return leadDirectory;
        }
        var directory = new HashMap<String, LeadRecord>();
        if (file.exists()) {
            try (FileInputStream inputStream = new FileInputStream(file)) {
                // The buffer is sized to the file length. The loop repeats reads because one read
                // may return fewer bytes, and it stops early at the end of the stream.
                var buffer = new byte[(int) file.length()];
                int offset = 0;
                while (offset < buffer.length) {
                    int read = inputStream.read(
                            buffer,
                            offset,
                            buffer.length - offset
                    );
                    if (read <= 0) {
                        break;
                    }
                    offset += read;
                }
                JSONArray leads = new JSONArray(new String(buffer, StandardCharsets.UTF_8));
                // Each entry maps "h" to a LeadRecord built from "id", "n" as name, "s" as phone
                // and "o" as company. Missing fields become 0 or empty strings, and a repeated "h"
                // keeps the later entry. If parsing throws, entries added before the failure stay
                // in the map that is cached.
                for (int index = 0; index < leads.length(); index++) {
                    JSONObject lead = leads.getJSONObject(index);
                    directory.put(
                            lead.optString("h"),
                            new LeadRecord(
                                    lead.optInt("id"),
                                    lead.optString("n"),
                                    lead.optString("s"),
                                    lead.optString("o")
                            )
                    );
                }
            } catch (Exception unused) {
            }
        }
        leadDirectory = directory;
        directoryModified = file.lastModified();
        return directory;
    }

    /**
     * Builds a short string such as "dialer=com.android.dialer;rec=4", with rec=noperm when audio
     * cannot be read. The dialer package is cut to 40 characters.
     */
    public static String dialerDiagnostics(Context context) {

        CallScanResult scan = scanCallRecordings(context);
        String dialer = scan.dialerPackage.length() > 40 ? scan.dialerPackage.substring(0, 40) : scan.dialerPackage;
        StringBuilder sb = new StringBuilder();
        sb.append("dialer=");
        sb.append(dialer);
        sb.append(";rec=");
        sb.append(scan.canReadRecordings ? String.valueOf(scan.recordingCount) : "noperm");
        return sb.toString();
    }

    /**
     * Reads this app's own version code, using the long form from API 28 and the int field below
     * it. Returns 0 if the lookup throws.
     */
    public static long appVersionCode(Context context) {

        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            return Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
        } catch (Exception unused) {
            return 0;
        }
    }


}
