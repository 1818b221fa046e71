package session;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

import app.calls.CallUtils;

/** The pairing with the CRM, as stored in the "nxtcrm_calls" preferences. */
public final class AppSession {
    public final Context context;
    public final SharedPreferences preferences;

    public AppSession(Context context) {
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences("nxtcrm_calls", Context.MODE_PRIVATE);
    }

    // Connected once pairing has stored a token
    public boolean isConnected() {
        return !preferences.getString("token", "").isEmpty();
    }

    public String getHashSalt() {
        return preferences.getString("salt", "");
    }

    // Hashed numbers of the leads in the lead list on this phone
    public Set<String> getLeadHashes() {
        return CallUtils.loadLeadDirectory(context).keySet();
    }

    // Answered lead calls whose recording is still to be uploaded
    public JSONArray pendingRecordings() {
        try {
            return new JSONArray(preferences.getString("pending_recordings", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    // "lead" gives "Lead"
    public static String capitalize(String word) {
        return word == null || word.isEmpty() ? ""
                : word.substring(0, 1).toUpperCase(Locale.ROOT) + word.substring(1);
    }
}
