package unnamed;

import android.app.Activity;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnFailureListener;

/**
 * Turns a failed location settings check into a resolution dialog or a message 0 on the handler.
 */
public final class SettingsFailureListener implements OnFailureListener {

    public final int requestCode;
    public final Activity activity;
    public final Handler handler;

    public SettingsFailureListener(int requestCode, Activity activity, Handler handler) {
        this.requestCode = requestCode;
        this.activity = activity;
        this.handler = handler;
    }

    @Override public void onFailure(@NonNull Exception exception) {
        // The failure must be an ApiException; any other type throws ClassCastException here.
        int statusCode = ((ApiException) exception).getStatusCode();
        switch (statusCode) {
            case CommonStatusCodes.RESOLUTION_REQUIRED:
                // Location settings are not satisfied, but this can be fixed
                // by showing the user a dialog.
                Log.i("location","here2");
                // A request code of -1 means no dialog is shown and no message is sent.
                if (requestCode != -1) {
                    try {
                        // Show the dialog by calling startResolutionForResult().
                        ResolvableApiException resolvable = (ResolvableApiException) exception;
                        resolvable.startResolutionForResult(activity, requestCode);
                    } catch (IntentSender.SendIntentException sendEx) {
                        // When the dialog cannot be launched, the handler gets the same failure
                        // message as the unresolvable cases.
                        handler.sendEmptyMessage(0);
                    }
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                // Location settings are not satisfied. However, we have no way
                // to fix the settings so we won't show the dialog.
                Log.i("location","here1");
                handler.sendEmptyMessage(0);
                break;
            // Any other status code is handled like an unresolvable one.
            default:
                Log.i("location","here");
                handler.sendEmptyMessage(0);
                break;
        }
    }
}
