/*
 * Stand-in for play-services-location's com.google.android.gms.location.LocationSettingsStatusCodes
 * (Google Play services isn't on this host), beside the common codes it inherits from the real
 * play-services-basement CommonStatusCodes (RESOLUTION_REQUIRED...).
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class LocationSettingsStatusCodes extends CommonStatusCodes {

    /** The settings can't be changed to fit the request (the device has no suitable provider). */
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    private LocationSettingsStatusCodes() {
    }
}
