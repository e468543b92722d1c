/*
 * Stand-in for OpenCV for Android's org.opencv.android.BaseLoaderCallback (absent from the desktop
 * org.openpnp:opencv jar used here): the base of the app's loader callbacks, holding the context
 * they show their dialogs in. The app's subclass decides what each status does.
 */
package org.opencv.android;

import android.content.Context;

/**
 * OpenCV's BaseLoaderCallback handles onManagerConnected itself; here every subclass must
 * implement it.
 */
public abstract class BaseLoaderCallback implements LoaderCallbackInterface {

    protected Context mAppContext;

    public BaseLoaderCallback(Context AppContext) {
        mAppContext = AppContext;
    }
}
