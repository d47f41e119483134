/*
 * Stand-in for Google Play services location (play-services-location), which needs the Google Play
 * services app on the device. It does the work with Android's own LocationManager.
 */
package com.google.android.gms.location;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    private final Activity activity;

    SettingsClient(Activity activity) {
        this.activity = activity;
    }

    /** Succeeds when a location provider is enabled; else fails with the way to the location settings. */
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The request is ignored: any enabled GPS or network provider passes, while Play services
        // checks the settings that the request asks for.
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return Tasks.forResult(new LocationSettingsResponse());
        }
        PendingIntent settings = PendingIntent.getActivity(activity, 0,
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
        return Tasks.forException(new ResolvableApiException(
                new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location services are off", settings)));
    }
}
