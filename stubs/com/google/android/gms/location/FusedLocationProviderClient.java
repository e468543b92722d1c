/*
 * Stand-in for play-services-location's com.google.android.gms.location.FusedLocationProviderClient
 * (Google Play services isn't on this host): location updates come from
 * android.location.LocationManager (Robolectric's shadow can feed it). The request's priority
 * picks the providers: high accuracy GPS and network, balanced and low power network (GPS where
 * the device has no network provider), no power the passive provider; its interval is the
 * providers' minimum time. Each location is handed to the callback on the given Looper (the
 * caller's, or the main one when the caller has none).
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {

    /** The LocationManager listener registered for each callback, across clients. */
    private static final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    private final Context context;

    FusedLocationProviderClient(Context context) {
        Context application = context.getApplicationContext();
        this.context = application != null ? application : context;
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Looper callbackLooper = looper != null ? looper : Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        // One location per callback here; the real client may batch several into a LocationResult.
        LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        synchronized (listeners) {
            LocationListener previous = listeners.put(callback, listener);
            if (previous != null) {
                locationManager.removeUpdates(previous);
            }
        }
        try {
            for (String provider : providers(locationManager, request.getPriority())) {
                // The fastest interval isn't read here; the real client can deliver that often
                // when other apps get locations.
                locationManager.requestLocationUpdates(provider, request.getInterval(), 0f, listener, callbackLooper);
            }
        } catch (SecurityException e) {
            // No location permission: nothing stays registered.
            removeLocationUpdates(callback);
            return Tasks.forException(e);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (listeners) {
            listener = listeners.remove(callback);
        }
        if (listener != null) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }

    /** The device's providers that serve a request of priority. */
    static List<String> providers(LocationManager locationManager, int priority) {
        List<String> present = locationManager.getAllProviders();
        List<String> wanted;
        switch (priority) {
            case LocationRequest.PRIORITY_HIGH_ACCURACY:
                wanted = Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER);
                break;
            case LocationRequest.PRIORITY_NO_POWER:
                wanted = Collections.singletonList(LocationManager.PASSIVE_PROVIDER);
                break;
            default:
                wanted = Collections.singletonList(present.contains(LocationManager.NETWORK_PROVIDER)
                        ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER);
                break;
        }
        List<String> providers = new ArrayList<>(wanted);
        providers.retainAll(present);
        return providers;
    }
}
