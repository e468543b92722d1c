/*
 * Stand-in for play-services-location's com.google.android.gms.location.LocationCallback (Google
 * Play services isn't on this host): receives the locations of FusedLocationProviderClient's
 * requestLocationUpdates.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {

    /**
     * The real class also has onLocationAvailability, which this stub lacks.
     */
    public void onLocationResult(LocationResult result) {
    }
}
