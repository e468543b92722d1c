/*
 * Dialog button listener that sends the user to the cloud account screen. It builds an explicit
 * Intent for CloudAccountActivity, starts it from the error handler's activity, and then dismisses
 * the dialog.
 */
package com.teltatec.scanninglibrary.android;

import android.content.DialogInterface;
import android.content.Intent;

import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccountActivity;

public class DocumentAuthSettingsListener implements DialogInterface.OnClickListener {

    public final ScannerErrorHandler handler;

    public DocumentAuthSettingsListener(ScannerErrorHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // The handler's activity is both the Intent's context and the launcher, so it must be
        // non-null whenever this button can be pressed.
        Intent cloudAccounts = new Intent(this.handler.activity, CloudAccountActivity.class);
        this.handler.activity.startActivity(cloudAccounts);
        dialog.dismiss();
    }
}
