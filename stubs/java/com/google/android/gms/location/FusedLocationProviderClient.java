// Stand-in for fused location (it needs the Play services app): hands on to the application's
// LocationManager, so a run sets the position through it (e.g. Robolectric's
// shadowOf(locationManager).simulateLocation(location) with a GPS_PROVIDER location).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderClient {

    private static final String[] LAST_LOCATION_PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER};

    /** One LocationManager listener per callback, whichever client registered it. */
    private static final Map<LocationCallback, LocationListener> LISTENERS = new HashMap<>();

    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The newest of the last known GPS, network and fused locations; null when there is none.
     * Fails with the SecurityException when location permission is missing.
     */
    public Task<Location> getLastLocation() {
        Location newest = null;
        try {
            for (String provider : LAST_LOCATION_PROVIDERS) {
                if (!locationManager.getAllProviders().contains(provider)) {
                    continue;
                }
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(newest);
    }

    /**
     * Listens to the GPS provider, at most once per the request's fastest interval, and hands each
     * fix to {@code callback} on {@code looper}. Throws SecurityException without location permission.
     */
    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        };
        // Only GPS is heard, with the fastest interval as the minimum time; the interval and
        // priority are ignored, whereas fused location mixes sources.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getFastestInterval(), 0f,
                listener, looper);
        synchronized (LISTENERS) {
            LISTENERS.put(callback, listener);
        }
    }

    /**
     * This returns nothing, unlike the SDK, which returns a Task; an unknown callback is ignored.
     */
    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (LISTENERS) {
            listener = LISTENERS.remove(callback);
        }
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
    }
}
