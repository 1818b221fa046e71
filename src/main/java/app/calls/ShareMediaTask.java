package app.calls;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import in.brivatix.crm.BridgeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

// Shares an image from the CRM to WhatsApp in two phases:
//
//   mode 0 runs off the UI thread: downloads the image into the share cache
//          and posts mode 1 to the main thread.
//   mode 1 runs on the UI thread: sends the file to the chosen app, or only
//          the text when the download failed, and closes the activity.
public final class ShareMediaTask implements Runnable {
    // Fields are named for mode 1. In mode 0, jid holds the MIME type hint,
    // caption the image URL, and link, packageName and mimeType hold the phone
    // number, the message and the target package that are handed on.
    public final Object payload;
    public final BridgeActivity activity;
    public final String jid;
    public final String link;
    public final String caption;
    public final String packageName;
    public final String mimeType;
    public final int mode;

    public ShareMediaTask(String mimeHint, String imageUrl, Context context,
            BridgeActivity activity, String phone, String message,
            String targetPackage) {
        mode = 0;
        jid = mimeHint;
        caption = imageUrl;
        payload = context;
        this.activity = activity;
        link = phone;
        packageName = message;
        mimeType = targetPackage;
    }

    public ShareMediaTask(Uri share, BridgeActivity activity,
            String jid, String caption, String link, String packageName,
            String mimeType) {
        mode = 1;
        payload = share;
        this.activity = activity;
        this.jid = jid;
        this.caption = caption;
        this.link = link;
        this.packageName = packageName;
        this.mimeType = mimeType;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
        // In mode 0, the fields hold the values listed in the class comment.
        String contentType = jid;
        String url = caption;
        Context context = (Context) payload;
        Uri imageUri = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000); conn.setReadTimeout(30000);
            Uri fetched = null;
            // A non-200 answer leaves imageUri null, so mode 1 sends text only.
            if (conn.getResponseCode() == 200) {
                // Without a type hint, use the server's Content-Type.
                if (contentType == null || contentType.isEmpty()) {
                    contentType = conn.getContentType();
                }
                String ext = MimeTypeMap.getSingleton()
                        .getExtensionFromMimeType(contentType == null ? "" : contentType.split(";")[0].trim());
                if (ext == null) {
                    // No extension for this type: take the URL's, else "jpg".
                    String path = Uri.parse(url).getLastPathSegment();
                    // Example: ".../Photo.JPG" gives "jpg".
                    ext = (path != null && path.contains("."))
                            ? path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)
                            : "jpg";
                }
                // Earlier shares are deleted; only the current file stays cached.
                File dir = new File(context.getCacheDir(), "wa_share");
                if (!dir.exists()) dir.mkdirs();
                // Clears every earlier share before writing, so the cache holds at most one image.
                File[] stale = dir.listFiles();
                if (stale != null) for (File old : stale) old.delete();
                File file = new File(dir,
                        "nxtcrm_" + System.currentTimeMillis() + "." + ext);
                try (InputStream in = conn.getInputStream();
                     FileOutputStream out = new FileOutputStream(file)) {
                    byte[] chunk = new byte[65536];
                    long total = 0; int n;
                    while ((n = in.read(chunk)) > 0) {
                        total += n;
                        // Refuse images larger than 16 MiB.
                        if (total > 16 * 1024 * 1024) throw new Exception("too large");
                        out.write(chunk, 0, n);
                    }
                }
                // The authority must match a FileProvider declared for this package, and the file
                // must lie under its configured paths, or this throws and the share falls back to
                // text.
                fetched = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            }
            conn.disconnect();
            imageUri = fetched;
        } catch (Exception ignored) {}
        // Mode 1 starts activities and touches the clipboard, so it runs on the main looper.
        new Handler(Looper.getMainLooper())
            .post(new ShareMediaTask(imageUri, activity, link,
                packageName, url, mimeType, contentType));
                return;
            }
            default: {
        Uri share = (Uri) payload;
        if (share == null) {
            // Without the image, the message and the link go out as text (the link alone when
            // there is no message).
            CallUtils.launchWhatsApp(activity, jid,
                    caption == null || caption.isEmpty() ? link : caption + "\n" + link, packageName);
            activity.finish();
            return;
        }
        String type = mimeType;
        String mime = "image/*";
        if (type != null && !type.isEmpty()) {
            mime = type.split(";")[0].trim();
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(mime);
        send.putExtra(Intent.EXTRA_STREAM, share);
        if (caption != null && !caption.isEmpty()) {
            send.putExtra(Intent.EXTRA_TEXT, caption);
            // Also copy the message to the clipboard so it can be pasted.
            ClipboardManager clipboard =
                    (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText("message", caption));
            }
        }
        // The phone number goes out as a WhatsApp JID by adding "@s.whatsapp.net".
        send.putExtra("jid", jid.concat("@s.whatsapp.net"));
        // The read grant lets the receiving app open the content URI.
        send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // With no target package, the user picks the app.
        if (packageName == null) {
            send.setPackage(null);
            activity.startActivity(Intent.createChooser(send, "Send with").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            send.setPackage(packageName);
            try {
                activity.startActivity(send);
            } catch (ActivityNotFoundException e) {
                send.setPackage(null);
                activity.startActivity(Intent.createChooser(send, "Send with").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
        // The activity closes on every path once the share is handed off.
        activity.finish();
                return;
            }
        }
    }
}
