/*
 * Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (firebase-config, not
 * served). There is no remote config server here: fetch() completes at once (a finished
 * play-services-tasks Task), activate() has nothing new to apply, and every key answers its
 * default. The app sets no in-app defaults, so a key answers Remote Config's static default for
 * its type ("" for strings).
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseRemoteConfig {

    public static final String DEFAULT_VALUE_FOR_STRING = "";

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private FirebaseRemoteConfig() {
    }

    /**
     * Needs no FirebaseApp, unlike Firebase, where getInstance throws when none is initialized.
     */
    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /** The fetch succeeds with no new values. */
    public Task<Void> fetch() {
        return Tasks.forResult(null);
    }

    /** Answers whether fetched values were activated: nothing was fetched, so false. */
    public Task<Boolean> activate() {
        return Tasks.forResult(false);
    }

    public String getString(String key) {
        return DEFAULT_VALUE_FOR_STRING;
    }
}
