/*
 * Stand-in for OpenCV for Android's org.opencv.android.StaticHelper (package-private there; absent
 * from the desktop org.openpnp:opencv jar used here), public because the app inlines OpenCVLoader's
 * calls to it. OpenCV's Java native library ships inside openpnp's jar for Linux x86_64 and ARMv8:
 * loading any "opencv_java*" library loads that one, through nu.pattern.OpenCV.loadLocally(), which
 * extracts it to a temporary folder and System.load()s it. Other names go to System.loadLibrary.
 */
package org.opencv.android;

import android.util.Log;

import org.opencv.core.Core;

import nu.pattern.OpenCV;

public class StaticHelper {

    private static final String TAG = "OpenCV/StaticHelper";

    /** The native libraries OpenCV needs, ';'-separated: openpnp's single Java library. */
    public static String getLibraryList() {
        return Core.NATIVE_LIBRARY_NAME;
    }

    /** Loads the named library; false when it can't be loaded. */
    public static boolean loadLibrary(String Name) {
        if (Name.startsWith("opencv_java")) {
            return loadOpenCV();
        }
        try {
            System.loadLibrary(Name);
            return true;
        } catch (UnsatisfiedLinkError | SecurityException e) {
            Log.d(TAG, "Cannot load library \"" + Name + "\"", e);
            return false;
        }
    }

    /** Loads openpnp's bundled OpenCV native library; loading it again is a no-op. */
    static boolean loadOpenCV() {
        try {
            OpenCV.loadLocally();
            Log.d(TAG, "Loaded OpenCV " + Core.VERSION + " (" + Core.NATIVE_LIBRARY_NAME + ") from org.openpnp:opencv");
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "Cannot load OpenCV's native library from org.openpnp:opencv", e);
            return false;
        }
    }
}
