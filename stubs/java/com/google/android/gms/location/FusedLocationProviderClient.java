/*
 * Stand-in for Google Play services location (play-services-location), which needs the Google Play
 * services app on the device. It does the work with Android's own LocationManager.
 */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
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

@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {
    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last-known location of the enabled providers, or null when there is none. */
    public Task<Location> getLastLocation() {
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return Tasks.forResult(newest);
    }

    /**
     * Hands each location update of the enabled providers to the callback once (the passive provider only hands on
     * the others' fixes again), and none after the callback is removed, even one already on its way.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (listeners.get(callback) == this) {
                    callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                }
            }
        };
        listeners.put(callback, listener);
        for (String provider : locationManager.getProviders(true)) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                // Only the request's interval reaches the providers, with no minimum distance;
                // priority and fastest interval, which Play services honours, never arrive here.
                locationManager.requestLocationUpdates(provider, request.getInterval(), 0, listener, looper);
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }
}
