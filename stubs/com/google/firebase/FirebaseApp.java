/*
 * Stand-in for Firebase core's com.google.firebase.FirebaseApp (com.google.firebase:firebase-common,
 * not served). This host has no Firebase project: initializing keeps the application context and
 * logs it; analytics, crashlytics and remote config (stand-ins beside this one) work locally.
 */
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {

    private static final String TAG = "FirebaseApp";
    private static final Object LOCK = new Object();
    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** Creates the default app once; later calls answer the same app. */
    public static FirebaseApp initializeApp(Context context) {
        synchronized (LOCK) {
            // Unlike Firebase, which answers null when no project options are found, this never
            // does.
            if (defaultApp == null) {
                Context applicationContext = context.getApplicationContext();
                defaultApp = new FirebaseApp(applicationContext != null ? applicationContext : context);
                Log.i(TAG, "Default FirebaseApp initialized for " + defaultApp.applicationContext.getPackageName());
            }
            return defaultApp;
        }
    }
}
