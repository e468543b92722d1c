package com.teltatec.scanninglibrary.android.setting_controls;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.teltatec.jotnotlite.android.R;

/**
 * Listeners of the "e-mail myself" address dialog (ScannerUtils.showEmailSetupDialog).
 */
public class EmailSelfControl {

    /**
     * The dialog's positive button. Its click is taken over by
     * UserEmailPositiveButtonOnClickListener once the dialog is shown, so an invalid address can
     * keep the dialog open; this listener only runs if that never happened, and then just closes
     * the dialog.
     */
    public static class UserEmailPositiveListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Nothing is validated or stored on this path.
            dialog.dismiss();
        }
    }

    /**
     * Cancel: closes the dialog and keeps the stored address.
     */
    public static class UserEmailNegativeListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    }

    /**
     * Checks the typed address: an invalid one shows an error in the text layout and keeps the
     * dialog open; a valid one is stored under "email", the dialog closes and the handler gets
     * message 0 (the caller then refreshes or sends what was waiting for the address).
     */
    public static class UserEmailPositiveButtonOnClickListener implements View.OnClickListener {
        public final EditText emailText;
        public final SharedPreferences prefs;
        public final AlertDialog dialog;
        public final Handler handler;
        public final TextInputLayout emailLayout;
        public final Activity activity;

        public UserEmailPositiveButtonOnClickListener(EditText emailText, SharedPreferences prefs, AlertDialog dialog, Handler handler, TextInputLayout emailLayout, Activity activity) {
            this.emailText = emailText;
            this.prefs = prefs;
            this.dialog = dialog;
            this.handler = handler;
            this.emailLayout = emailLayout;
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Trimming first means surrounding spaces neither fail the check nor get stored.
            String email = emailText.getText().toString().trim();
            // An empty field fails the pattern, so a blank entry shows the error and keeps the
            // dialog open.
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                emailLayout.setErrorEnabled(true);
                emailLayout.setError(activity.getString(R.string.invalid_email));
                return;
            }
            // Clearing the error removes the message left by an earlier invalid attempt.
            emailLayout.setError(null);
            emailLayout.setErrorEnabled(false);
            // apply() writes to disk in the background, but readers of the same preferences see
            // the new value at once.
            prefs.edit().putString("email", email).apply();
            // The address is stored and the handler is notified even when the activity is
            // finishing; only the dismiss is skipped.
            if (!activity.isFinishing()) {
                dialog.dismiss();
            }
            // The handler is optional; without one, nothing is told that the address changed.
            if (handler != null) {
                handler.sendEmptyMessage(0);
            }
        }
    }
}
