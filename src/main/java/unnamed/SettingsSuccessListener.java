package unnamed;

import android.os.Handler;

import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Location settings check passed: sends message 0 to the handler, which goes on to request the
 * location itself. The counterpart of SettingsFailureListener.
 */
public final class SettingsSuccessListener implements OnSuccessListener<LocationSettingsResponse> {

    public final Handler handler;

    public SettingsSuccessListener(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onSuccess(LocationSettingsResponse response) {
        // The response's setting states are not read. Only the success itself is signalled, as
        // message 0.
        handler.sendEmptyMessage(0);
    }
}
