/*
 * Wraps LocationManager to get a single fix. start() registers this object with every enabled
 * provider, keeps the newest last-known location, and posts one result to the main thread. The
 * first onLocationChanged, whether it comes from that post or from a real update, unregisters from
 * all providers and hands latitude and longitude on as a BDLocation. The helper is one per
 * application context, and its only changing state is the callback, which the posted runnable
 * reads when it runs, not when start() is called.
 */
package com.weather.widget;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.baidu.location.BDLocation;

import java.util.List;

/**
 * The device's location from Android's LocationManager. Callers call start() and then
 * setCallback(), so every answer is handed to the callback later, on the main thread: the last
 * known fix at once, else the first new fix; onLocationFailed when no provider may be used.
 */
public final class LocationHelper implements LocationListener {

    /**
     * This is replaced whenever getInstance receives a different application context, and access
     * is guarded by that method's class lock.
     */
    private static LocationHelper instance;

    private final Context context;
    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationCallback callback;

    private LocationHelper(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized LocationHelper getInstance(Context context) {
        Context application = context.getApplicationContext();
        // Application contexts are compared by identity, so every Activity of the same app gets
        // the same helper.
        if (instance == null || instance.context != application) {
            instance = new LocationHelper(application);
        }
        return instance;
    }

    public void setCallback(LocationCallback callback) {
        this.callback = callback;
    }

    /**
     * asks every enabled provider for a fix
     */
    public void start() {
        // Clears registrations left by an earlier start(), so calling it twice never leaves
        // duplicate listeners.
        locationManager.removeUpdates(this);
        Location last = null;
        boolean asked = false;
        try {
            List<String> providers = locationManager.getProviders(true);
            for (String provider : providers) {
                // A minimum time and distance of 0 request every update, delivered on the main
                // looper, the same thread the posted result runs on.
                locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
                Location known = locationManager.getLastKnownLocation(provider);
                // Keeps the newest fix by its time across providers. For example, fixes stamped at
                // 1000 and 5000 ms leave the 5000 one.
                if (known != null && (last == null || known.getTime() > last.getTime())) {
                    last = known;
                }
                asked = true;
            }
        } catch (SecurityException e) {
            locationManager.removeUpdates(this);
            asked = false;
        }
        final Location fix = last;
        final boolean failed = !asked;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // An empty provider list also leaves asked false and so reports failure. When
                // providers were asked but none had a last location, nothing is posted now, and
                // the first real update answers instead.
                if (fix != null) {
                    onLocationChanged(fix);
                } else if (failed && callback != null) {
                    callback.onLocationFailed();
                }
            }
        });
    }

    @Override
    public void onLocationChanged(Location location) {
        // Unregistering first means no further updates arrive after the first one.
        locationManager.removeUpdates(this);
        if (callback != null) {
            // Only latitude and longitude are copied into the new BDLocation.
            BDLocation fix = new BDLocation();
            fix.setLatitude(location.getLatitude());
            fix.setLongitude(location.getLongitude());
            callback.onLocationReceived(fix);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    public interface LocationCallback {

        void onLocationReceived(BDLocation location);

        void onLocationFailed();
    }
}
