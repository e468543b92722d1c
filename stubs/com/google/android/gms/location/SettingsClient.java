/*
 * Stand-in for play-services-location's com.google.android.gms.location.SettingsClient (Google
 * Play services isn't on this host). checkLocationSettings asks android.location.LocationManager:
 * it succeeds when, for every request, one of the providers that serve it (see
 * FusedLocationProviderClient) is enabled. When they are all off it fails with a
 * ResolvableApiException (RESOLUTION_REQUIRED) whose resolution opens the device's location
 * settings; when the device has none of them, with SETTINGS_CHANGE_UNAVAILABLE.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class SettingsClient {

    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest settingsRequest) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean resolvable = true;
        boolean satisfied = true;
        for (LocationRequest request : settingsRequest.locationRequests) {
            List<String> providers = FusedLocationProviderClient.providers(locationManager, request.getPriority());
            boolean enabled = false;
            for (String provider : providers) {
                enabled |= locationManager.isProviderEnabled(provider);
            }
            if (!enabled) {
                satisfied = false;
                resolvable &= !providers.isEmpty();
            }
        }
        if (satisfied) {
            return Tasks.forResult(new LocationSettingsResponse());
        }
        if (!resolvable) {
            return Tasks.forException(new ApiException(new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE)));
        }
        PendingIntent locationSettings = PendingIntent.getActivity(context, 0,
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return Tasks.forException(new ResolvableApiException(
                new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location is off", locationSettings)));
    }
}
