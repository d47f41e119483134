/*
 * Stand-in for Google Play services location (play-services-location), which needs the Google Play
 * services app on the device. It does the work with Android's own LocationManager.
 */
package com.google.android.gms.location;

/**
 * Lacks getLocationSettingsStates().
 */
public class LocationSettingsResponse {
}
