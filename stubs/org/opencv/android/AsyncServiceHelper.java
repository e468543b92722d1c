/*
 * Stand-in for OpenCV for Android's org.opencv.android.AsyncServiceHelper (package-private there;
 * absent from the desktop org.openpnp:opencv jar used here), public because the app inlines
 * OpenCVLoader.initAsync. There is no OpenCV Manager service or market on this host: once the
 * service connection is called, and when asked to install the manager, it loads OpenCV's native
 * library from openpnp's jar itself (as StaticHelper does) and reports SUCCESS, or INIT_FAILED
 * (MARKET_ERROR for the install) when the library can't be loaded.
 */
package org.opencv.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class AsyncServiceHelper {

    private static final String TAG = "OpenCVManager/Helper";

    protected final String mOpenCVersion;
    protected final Context mAppContext;
    protected final LoaderCallbackInterface mUserAppCallback;

    public final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "Service connection created: loading OpenCV " + mOpenCVersion + " locally");
            mUserAppCallback.onManagerConnected(StaticHelper.loadOpenCV()
                    ? LoaderCallbackInterface.SUCCESS : LoaderCallbackInterface.INIT_FAILED);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "Service connection lost");
        }
    };

    public AsyncServiceHelper(String Version, Context AppContext, LoaderCallbackInterface Callback) {
        mOpenCVersion = Version;
        mAppContext = AppContext;
        mUserAppCallback = Callback;
    }

    /** Stands in for installing the OpenCV Manager: the library in openpnp's jar is loaded instead. */
    public static void InstallService(Context AppContext, LoaderCallbackInterface Callback) {
        Log.d(TAG, "No OpenCV Manager to install here: loading OpenCV locally");
        Callback.onManagerConnected(StaticHelper.loadOpenCV()
                ? LoaderCallbackInterface.SUCCESS : LoaderCallbackInterface.MARKET_ERROR);
    }
}
