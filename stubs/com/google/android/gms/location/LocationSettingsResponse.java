/*
 * Stand-in for play-services-location's com.google.android.gms.location.LocationSettingsResponse
 * (Google Play services isn't on this host): the answer of a settings check that passed.
 */
package com.google.android.gms.location;

/**
 * Has no getLocationSettingsStates, which the real response offers.
 */
public class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
