/*
 * Stand-in for OpenCV for Android's org.opencv.android.LoaderCallbackInterface (absent from the
 * desktop org.openpnp:opencv jar used here): the status codes a loader reports to its callback.
 */
package org.opencv.android;

public interface LoaderCallbackInterface {

    /** OpenCV's native library is loaded. */
    int SUCCESS = 0;
    /** The OpenCV Manager could not be installed from the market. */
    int MARKET_ERROR = 2;
    /** The user cancelled the OpenCV Manager install. */
    int INSTALL_CANCELED = 3;
    /** The OpenCV Manager does not fit this version of the library. */
    int INCOMPATIBLE_MANAGER_VERSION = 4;
    /** OpenCV's native library could not be loaded. */
    int INIT_FAILED = 0xff;

    /**
     * OpenCV's interface also declares onPackageInstall, which this stub lacks.
     */
    void onManagerConnected(int status);
}
