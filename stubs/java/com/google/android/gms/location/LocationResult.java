/*
 * Stand-in for Google Play services location (play-services-location), which needs the Google Play
 * services app on the device. It does the work with Android's own LocationManager.
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public class LocationResult {
    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public static LocationResult create(List<Location> locations) {
        return new LocationResult(locations);
    }

    /**
     * Lacks getLastLocation(), which Play services' LocationResult offers.
     */
    public List<Location> getLocations() {
        return locations;
    }
}
