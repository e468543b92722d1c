/*
 * Stand-in for play-services-location's com.google.android.gms.location.LocationServices (Google
 * Play services isn't on this host): hands out the fused location and settings clients, which
 * work over android.location.LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
