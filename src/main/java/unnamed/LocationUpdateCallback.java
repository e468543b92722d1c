package unnamed;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Receives the fused location updates started by ScannerUtils.requestLocation and turns the
 * first location into a city name with the Geocoder. The city goes to resultHandler (msg.obj),
 * whose callback passes it on once to the caller's success handler; a location that cannot be
 * turned into a city goes to failureHandler with arg1 -1. Either way the updates are stopped.
 * The caller's success handler itself is only reached through resultHandler.
 */
public final class LocationUpdateCallback extends LocationCallback {

    public final Context context;
    public final Handler resultHandler;
    public final Handler failureHandler;
    public final FusedLocationProviderClient locationClient;

    public LocationUpdateCallback(Context context, Handler callback, Handler resultHandler, Handler failureHandler, FusedLocationProviderClient locationClient) {
        this.context = context;
        this.resultHandler = resultHandler;
        this.failureHandler = failureHandler;
        this.locationClient = locationClient;
    }

    @Override
    public void onLocationResult(@NonNull LocationResult locationResult) {
        Location location = locationResult.getLastLocation();
        // An update without a location is skipped; the timeout still ends the request.
        if (location == null || ScannerUtils.locationFound) {
            return;
        }
        // Updates are stopped before the Geocoder lookup so no further locations arrive while it
        // runs.
        locationClient.removeLocationUpdates(this);

        String city = null;
        try {
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            // getFromLocation runs synchronously and throws IOException when the geocoding service
            // cannot be reached; at most one address is asked for.
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                city = addresses.get(0).getLocality();
            }
        } catch (IOException | IllegalArgumentException e) {
            // The failure leaves city null, so it is reported through failureHandler below.
            Log.w("location", "Geocoder could not resolve the location", e);
        }

        // A message from obtain() may be sent only once; each branch below sends it to exactly one
        // handler.
        Message message = Message.obtain();
        // An empty locality counts as no city and takes the failure path.
        if (city != null && !city.isEmpty()) {
            message.obj = city;
            resultHandler.sendMessage(message);
        } else {
            // Marked as found so the timeout that follows does not report a second failure.
            ScannerUtils.locationFound = true;
            // arg1 -1 marks the message as a failure for failureHandler's side.
            message.arg1 = -1;
            failureHandler.sendMessage(message);
        }
    }
}
