package unnamed;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;

/**
 * The "e-mail myself" address dialog as the settings screen opens it.
 */
public final class EmailHelper {

    private EmailHelper() {
    }

    /**
     * Asks for the user's own e-mail address, prefilled with the saved one; the confirmed
     * address is saved and handler is told (ScannerUtils.showEmailSetupDialog).
     */
    public static void showEmailDialog(Activity activity, SharedPreferences prefs, Handler handler) {
        ScannerUtils.showEmailSetupDialog(activity, prefs, handler);
    }
}
