package in.brivatix.crm;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import crm.CrmServer;

/** The phone's side of every test: WorkManager started the way the manifest starts it. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {
    public Context ctx;

    @Before
    public void startWorkManager() {
        ctx = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(InitializationProvider.class, "in.brivatix.crm.androidx-startup");
    }

    @After
    public void stopWorkManager() throws Exception {
        WorkManager.getInstance(ctx).cancelAllWork().getResult().get();
        WorkManagerImpl.setDelegate(null);
    }

    public SharedPreferences prefs() {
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
}
