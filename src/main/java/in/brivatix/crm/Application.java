/*
 * Starts periodic call sync at process start, but only when a non-empty token is already saved in
 * the nxtcrm_calls preferences, so an unpaired install schedules nothing.
 */
package in.brivatix.crm;

import android.content.Context;
import android.content.SharedPreferences;

public class Application extends android.app.Application {
    @Override // android.app.Application
    public final void onCreate() {
        super.onCreate();
        Context appContext = getApplicationContext();
        SharedPreferences sp = appContext.getSharedPreferences("nxtcrm_calls", Context.MODE_PRIVATE);
        if (!sp.getString("token", "").isEmpty()) {
            SyncWorker.schedulePeriodicSync(this);
        }
    }
}
