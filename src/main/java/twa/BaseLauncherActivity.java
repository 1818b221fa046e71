package twa;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.google.androidbrowserhelper.trusted.LauncherActivityMetadata;
import com.google.androidbrowserhelper.trusted.TwaLauncher;

/** Opens the web CRM in a Trusted Web Activity. */
public class BaseLauncherActivity extends Activity {
    private TwaLauncher twaLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (canLaunch()) {
            twaLauncher = new TwaLauncher(this);
            twaLauncher.launch(getLaunchUri());
        }
    }

    // Back from the CRM after a launch: the launcher's work is done
    @Override
    protected void onRestart() {
        super.onRestart();
        if (twaLauncher != null) finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (twaLauncher != null) twaLauncher.destroy();
    }

    // The launching intent's data, else the manifest's DEFAULT_URL
    public Uri getLaunchUri() {
        Uri data = getIntent() == null ? null : getIntent().getData();
        if (data != null) return data;
        String url = LauncherActivityMetadata.parse(this).defaultUrl;
        return url == null ? null : Uri.parse(url);
    }

    public boolean canLaunch() {
        return true;
    }
}
