/*
 * Stand-in for Google Play services location (play-services-location), which needs the Google Play
 * services app on the device. It does the work with Android's own LocationManager.
 */
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {

    /**
     * Play services also accepts a Context; this stub doesn't.
     */
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }

    public static SettingsClient getSettingsClient(Activity activity) {
        return new SettingsClient(activity);
    }
}
