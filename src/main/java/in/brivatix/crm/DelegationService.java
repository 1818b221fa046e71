/*
 * Bound service whose onBind returns the same ServiceBinder each time, built with this service. It
 * holds a list with one DelegationHandler added at construction, and gets the notification manager
 * in onCreate. It tracks boundUid, which starts at -1 and is reset to -1 on every unbind.
 * getSmallIconId reads an icon resource id from the service's manifest meta-data.
 */
package in.brivatix.crm;

import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;

import androidx.browser.trusted.TokenStore;

import java.util.ArrayList;

import binder.ServiceBinder;

import twa.DelegationHandler;

public class DelegationService extends Service {
    public NotificationManager notificationManager;

    public TokenStore tokenStore;

    public final ServiceBinder binder = new ServiceBinder(this);
    public final ArrayList<DelegationHandler> handlers = new ArrayList<>();
    public int boundUid = -1;

    public DelegationService() {
        this.handlers.add(new DelegationHandler());
    }

    // Small icon id from the service's meta-data, or -1
    public final int getSmallIconId() {
        PackageManager packageManager = getPackageManager();
        ServiceInfo serviceInfo;
        int icon = -1;
        try {
            serviceInfo = packageManager.getServiceInfo(new ComponentName(this, getClass()), PackageManager.GET_META_DATA);
            Bundle bundle = serviceInfo.metaData;
            // A missing meta-data bundle, a missing key and an unresolvable component each yield
            // -1.
            if (bundle == null) {
                return -1;
            }
            icon = bundle.getInt("android.support.customtabs.trusted.SMALL_ICON", -1);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return icon;
    }

    @Override // android.app.Service
    public final IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        // Set here rather than in the constructor because system services are reachable only once
        // the service has its context.
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override // android.app.Service
    public final boolean onUnbind(Intent intent) {
        this.boundUid = -1;
        return super.onUnbind(intent);
    }
}
