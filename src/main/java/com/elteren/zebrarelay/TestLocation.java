/*
 * Location sent with the device snapshot while an activity is resumed: start asks the platform
 * for updates when the permission is granted, stop ends them, and snapshot returns the newest fix
 * as latitude, longitude, accuracy and time, or null when there is none.
 */
package com.elteren.zebrarelay;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import org.json.JSONObject;

final class TestLocation {
    private static LocationManager manager;
    private static volatile Location last;
    private static final LocationListener LISTENER = location -> last = location;

    private TestLocation() {}

    private static boolean permitted(Context context) {
        return context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    static synchronized void start(Context context) {
        if (manager != null || !permitted(context)) return;
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : manager.getProviders(true))
                manager.requestLocationUpdates(provider, 60_000, 0, LISTENER, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException error) {
            manager = null;
        }
    }

    static synchronized void stop() {
        if (manager != null) manager.removeUpdates(LISTENER);
        manager = null;
    }

    static JSONObject snapshot(Context context) {
        Location location = last;
        if (location == null && manager != null && permitted(context)) {
            try {
                for (String provider : manager.getProviders(true)) {
                    Location known = manager.getLastKnownLocation(provider);
                    if (known != null && (location == null || known.getTime() > location.getTime())) location = known;
                }
            } catch (SecurityException ignored) {}
        }
        if (location == null) return null;
        try {
            return new JSONObject().put("latitude", location.getLatitude()).put("longitude", location.getLongitude())
                    .put("accuracy", location.getAccuracy()).put("time", location.getTime());
        } catch (Exception error) {
            return null;
        }
    }
}
