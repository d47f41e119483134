/*
 * Stand-in for Google Play services location (play-services-location), which needs the Google Play
 * services app on the device. It does the work with Android's own LocationManager.
 */
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    private long interval = 60000;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    /**
     * Ignores the value, which Play services keeps.
     */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    /**
     * Priority is ignored too, unlike Play services.
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }
}
