/*
 * Handles a tap on one cloud account in the selection dialog: it closes the dialog, stores the
 * tapped account in CloudAccountFolderActivity's static field, and opens that activity for a
 * result with the manual_upload flag set.
 */
package com.teltatec.scanninglibrary.android;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccount;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccountFolderActivity;

import com.teltatec.scanninglibrary.android.ScannerFormatUtils;

public class AccountClickListener implements View.OnClickListener{
    public final ScannerFormatUtils.CloudAccountSelectionAdapter owner;
    public final CloudAccount currentAccount;
    public AccountClickListener(ScannerFormatUtils.CloudAccountSelectionAdapter adapter, CloudAccount account){
        super();
        this.owner = adapter;
        this.currentAccount = account;
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed only while its activity is still alive, but the folder screen is
        // started either way.
        if(!owner.activity.isFinishing()) {
            owner.dialog.dismiss();
        }
        CloudAccount account = currentAccount;
        final Activity activity = owner.activity;
        // The account is passed through a static field, not through an intent extra, so it must be
        // set before the activity starts.
        CloudAccountFolderActivity.account = account;
        Intent intent = new Intent(activity, CloudAccountFolderActivity.class);
        intent.putExtra("manual_upload", true);
        activity.startActivityForResult(intent, 7731);
    }
}
