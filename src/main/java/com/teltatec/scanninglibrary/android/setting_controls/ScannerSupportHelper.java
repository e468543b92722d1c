package com.teltatec.scanninglibrary.android.setting_controls;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import androidx.appcompat.app.AlertDialog;

import com.teltatec.jotnotlite.android.R;

/**
 * Support and e-mail calls (ScannerUtils.sendSupportEmail and the share e-mails) report back
 * through ScannerUtils.createSupportHandler.
 */
public class ScannerSupportHelper {

    /**
     * Default response to such a call: a message that carries text (msg.obj, a String, or a string
     * resource id in arg1) is shown to the user in a dialog with a dismiss button; an empty message
     * means the call went through and nothing is shown.
     */
    public static class DefaultCallResponseHandler implements Handler.Callback {
        public final Activity activity;

        public DefaultCallResponseHandler(Activity activity) {
            this.activity = activity;
        }

        @Override
        public boolean handleMessage(Message msg) {
            String text = null;
            // A String in obj wins over arg1 when both are set.
            if (msg.obj instanceof String) {
                text = (String) msg.obj;
            } else if (msg.arg1 != 0) {
                text = activity.getString(msg.arg1);
            }
            // Returning false hands the message on to the Handler's own handleMessage. A finishing
            // activity gets no dialog.
            if (text == null || text.isEmpty() || activity.isFinishing()) {
                return false;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(text);
            builder.setPositiveButton(R.string.dismiss, null);
            builder.show();
            // The dismiss button has no listener; it only closes the dialog.
            return true;
        }
    }
}
