/*
 * Stand-in for com.google.android.gms.ads.MobileAds (play-services-ads, not served). There is no
 * ad network here: initialize calls the listener back on the main thread with an empty status
 * (no ad adapters).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        Log.i("MobileAds", "initialize: no ad network on this host, no adapters");
        if (listener != null) {
            final InitializationStatus status = new InitializationStatus();
            // Nothing is initialized; the real call starts the ad adapters and reports their
            // status.
            new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(status));
        }
    }
}
