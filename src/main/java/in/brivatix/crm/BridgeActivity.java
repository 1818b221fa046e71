/*
 * Handles a deep-link URI by its host, then closes itself without showing a screen of its own. The
 * pair, sync and setup hosts lead to SetupActivity or a sync, and wa opens a WhatsApp chat. The
 * call host goes through placeCall, which checks the number, records a pending call for
 * CallStateReceiver, and then chooses between calling directly and opening the dialer.
 */
package in.brivatix.crm;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import app.calls.CallUtils;

import org.json.JSONException;
import org.json.JSONObject;

import session.AppSession;

public class BridgeActivity extends Activity {
    public final void placeCall(AppSession s, String uuid, String tel) {
        // Keeps only digits and plus signs; for example "+1 (555) 010-2030" becomes
        // "+15550102030", which has 11 digits and passes the check below.
        String cleanTel = tel == null ? "" : tel.replaceAll("[^0-9+]", "");
        // At least eight digits are required, and plus signs are not counted, so a bare "+" or a
        // short code is rejected.
        if (cleanTel.replaceAll("[^0-9]", "").length() < 8) {
            Toast.makeText(this, "No valid phone number", Toast.LENGTH_SHORT).show();
            return;
        }

        // Dial straight through only when paired and the hashed number is a known lead
        String norm = SyncWorker.normalizePhone(cleanTel);
        boolean allowed = s.isConnected()
                && !s.getHashSalt().isEmpty()
                && s.getLeadHashes().contains(SyncWorker.hashKey(s.getHashSalt(), norm));

        // Remember the pending call so the call-state receiver can match it
        if (uuid != null && uuid.matches("[0-9a-f]{32}")) {
            // The time is stored in epoch milliseconds as at. CallStateReceiver uses this pending
            // call only when the phone goes off-hook within 120 seconds of it, and removes it
            // after one read. A missing uuid, or one that is not 32 lowercase hex characters,
            // skips this save.
            long now = System.currentTimeMillis();
            try {
                s.preferences.edit().putString("pending_call",
                        new JSONObject().put("uuid", uuid).put("tel", cleanTel)
                                .put("at", now).toString()).apply();
            } catch (JSONException ignored) {}
        }

        boolean granted = checkSelfPermission(Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED;
        // Without the permission or a known lead, open the dialer with the number filled in
        Intent i = (granted && allowed)
                ? new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(cleanTel)))
                : new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(cleanTel)));
        // NEW_TASK lets the call screen start in its own task, since this activity finishes right
        // after onCreate.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    @Override
    public final void onCreate(Bundle b) {
        super.onCreate(b);
        Uri d = getIntent() == null ? null : getIntent().getData();
        // A missing URI or host gives an empty host, which falls to the default branch, so every
        // named branch below can use d without a null check.
        String host = d == null || d.getHost() == null ? "" : d.getHost();
        AppSession s = new AppSession(this);
        try {
            switch (host) {
                case "pair":
                    // Hand the pairing payload to setup
                    startActivity(new Intent(this, SetupActivity.class)
                            .putExtra("pair_code", d.getQueryParameter("code"))
                            .putExtra("server", d.getQueryParameter("server"))
                            .putExtra("api", d.getQueryParameter("api")));
                    break;
                case "wa":
                    // Open a WhatsApp chat with the given number, text and media
                    CallUtils.startWhatsAppChat(this, d.getQueryParameter("phone"),
                            d.getQueryParameter("text"),
                            d.getQueryParameter("media"), d.getQueryParameter("mime"));
                    break;
                case "sync":
                    // Sync now when paired, otherwise open setup
                    if (s.isConnected()) {
                        SyncWorker.enqueueSyncNow(this, 0L);
                        Toast.makeText(this, "Syncing calls\u2026", Toast.LENGTH_SHORT).show();
                    } else {
                        startActivity(new Intent(this, SetupActivity.class));
                    }
                    break;
                case "setup":
                    // Open the pairing screen
                    startActivity(new Intent(this, SetupActivity.class));
                    break;
                case "call":
                    // Place a call to the given number
                    placeCall(s, d.getQueryParameter("uuid"), d.getQueryParameter("tel"));
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Toast.makeText(this, "Could not open: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
        finish();
    }
}
