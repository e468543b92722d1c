/*
 * Dialog button listener that builds an explicit Intent for CloudAccountActivity and starts it
 * from the error handler's activity. Its onClick has no call to dismiss the dialog, whereas the
 * auth settings listener has one.
 */
package com.teltatec.scanninglibrary.android;

import android.content.DialogInterface;
import android.content.Intent;

import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccountActivity;

public class DocumentMissingFolderSettingsListener implements DialogInterface.OnClickListener {

    public final ScannerErrorHandler handler;

    public DocumentMissingFolderSettingsListener(ScannerErrorHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The error handler's activity supplies the context and starts the Intent, so it must be
        // set before the click.
        Intent cloudAccounts = new Intent(this.handler.activity, CloudAccountActivity.class);
        this.handler.activity.startActivity(cloudAccounts);
    }
}
