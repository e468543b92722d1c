package com.teltatec.scanninglibrary.android.scannershareutils;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.view.View;

import com.teltatec.scanninglibrary.android.JotNotScannerApplication;

/**
 * Click handler that sends the helper's shared file straight to a cloud app, not through a linked
 * account.
 */
public final class CloudSharingUtils$4 implements View.OnClickListener {
    public final CloudSharingUtils.CloudStorage val$currentCloudStorage;
    public final Activity val$context;
    public final ScannerShareHelper val$scannerShareHelper;
    public final Dialog val$shownDialog;
    public final Handler val$upgradeHandler;

    public CloudSharingUtils$4(Dialog dialog, CloudSharingUtils.CloudStorage cloudStorage, Activity activity, Handler handler, ScannerShareHelper scannerShareHelper) {
        this.val$shownDialog = dialog;
        this.val$currentCloudStorage = cloudStorage;
        this.val$context = activity;
        this.val$upgradeHandler = handler;
        this.val$scannerShareHelper = scannerShareHelper;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // The dialog is dismissed here, and shareFileToApp dismisses it again.
        this.val$shownDialog.dismiss();
        if (!JotNotScannerApplication.didUserUpgraded()) {
            CloudSharingUtils.sendShareMessage(this.val$currentCloudStorage, this.val$context, this.val$upgradeHandler);
        } else {
            CloudSharingUtils.shareFileToApp(this.val$currentCloudStorage, this.val$shownDialog, this.val$scannerShareHelper.sharedFile, this.val$context);
        }
    }
}
