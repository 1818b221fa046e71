/*
 * Base class for these Robolectric tests. It gives each test a connected network, a WorkManager
 * started by the startup provider, and helpers that read the app's preferences, queued work,
 * started activities and shown text. The @Before step sets up the network and runs the provider.
 * The @After step cancels all work and clears the cached WorkManager and AppInitializer
 * singletons, so every test builds fresh ones. waitFor lets background threads finish by idling
 * the main looper in a loop until a condition holds.
 */
package in.brivatix.crm;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import crm.CrmServer;

/** The phone's side of every test: online, WorkManager started the way the manifest starts it. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {
    public Context ctx;

    @Before
    public void startWorkManager() {
        ctx = RuntimeEnvironment.getApplication();
        // The phone is online: its network is connected and validated
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // Runs the androidx-startup provider under the app's authority, so WorkManager is
        // initialized through the startup provider.
        Robolectric.setupContentProvider(InitializationProvider.class, "in.brivatix.crm.androidx-startup");
    }

    @After
    public void stopWorkManager() throws Exception {
        // Blocks until cancellation completes, so that no work from this test runs into the next
        // one.
        WorkManager.getInstance(ctx).cancelAllWork().getResult().get();
        // Like a new process: the next test's start-up makes its own WorkManager
        WorkManagerImpl.setDelegate(null);
        // These static singletons would otherwise hand the next test objects tied to this test's
        // application. Reflection resets both to null.
        for (Field instance : new Field[]{WorkManagerImpl.class.getDeclaredField("sDefaultInstance"),
                AppInitializer.class.getDeclaredField("sInstance")}) {
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    public SharedPreferences prefs() {
        // The preferences file that holds the session and call state read by the tests, such as
        // token, salt and pending_call.
        return ctx.getSharedPreferences("nxtcrm_calls", Context.MODE_PRIVATE);
    }

    public List<WorkInfo> work(String uniqueName) throws Exception {
        return WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(uniqueName).get();
    }

    // Stores the session that pairing with this server gives
    public void pairWith(CrmServer server) {
        prefs().edit().putString("token", server.token).putString("server", "https://crm.example")
                .putString("api_path", "/franchise_crm/app_api/").putString("salt", server.salt)
                .putString("user_name", "Asha").commit();
    }

    // A lead list on the phone with Asha Rao (lead 7) at 98765 43210
    public void knownLead() throws Exception {
        // The salt must equal the one passed to hashKey below, because the directory keeps hashed
        // numbers rather than plain ones.
        prefs().edit().putString("token", "t0k").putString("salt", "s4lt").commit();
        // Stores one lead, keyed by the hash of salt and ten-digit number, with id 7, a name,
        // stage "Demo" and owner "Ravi".
        app.calls.CallUtils.saveLeadDirectory(ctx, new JSONArray().put(new JSONObject()
                .put("h", SyncWorker.hashKey("s4lt", "9876543210")).put("id", 7)
                .put("n", "Asha Rao").put("s", "Demo").put("o", "Ravi")));
    }

    public PackageInfo install(String packageName) {
        // A bare package with no activities or signatures, only enough for it to appear installed.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(ctx.getPackageManager()).installPackage(info);
        return info;
    }

    public Intent nextStarted() {
        // Takes the intent off the application's queue of started activities, so each call returns
        // the next one, or null once the queue is empty.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    // The next activity that the app's own threads start
    public Intent awaitStarted() throws InterruptedException {
        Intent[] started = new Intent[1];
        // The array lets the lambda keep the intent it removed from the queue, which would
        // otherwise be lost after the check.
        waitFor(() -> (started[0] = nextStarted()) != null);
        return started[0];
    }

    // Lets the app's own threads finish, running what they post to the main thread
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 600 rounds with 25 ms sleeps allow about 15 seconds. The looper is idled before each
        // check, so results posted to the main thread count.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(25);
        }
        fail("timed out");
    }

    // The views under root that show text, in screen order
    public static List<View> withText(View root, String text) {
        List<View> found = new ArrayList<>();
        // Needs the whole text to match, checked with contentEquals. The root comes before its
        // children, depth first, so matches come in child order.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) found.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(withText(((ViewGroup) root).getChildAt(i), text));
            }
        }
        return found;
    }

    // Every text that a view shows, one a line
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        // Each TextView adds its text and a newline, depth first, so a test can match several
        // lines in order with one contains.
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
