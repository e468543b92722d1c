package com.teltatec.scanninglibrary.android.scannershareutils;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.view.View;

import com.teltatec.scanninglibrary.android.JotNotScannerApplication;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;

import unnamed.AnalyticsLogger;

/**
 * Click handler for a cloud option when sharing one document. Non-upgraded users are routed to the
 * upgrade handler; others go to account selection.
 */
public final class CloudSharingUtils$1 implements View.OnClickListener {
    public final CloudSharingUtils.CloudStorage val$currentCloudStorage;
    public final Activity val$context;
    public final MTScanDocument val$document;
    public final int val$documentIndex;
    public final Dialog val$shownDialog;
    public final Handler val$upgradeHandler;

    public CloudSharingUtils$1(CloudSharingUtils.CloudStorage cloudStorage, Activity context, Handler upgradeHandler, Dialog shownDialog, MTScanDocument document, int documentIndex) {
        this.val$currentCloudStorage = cloudStorage;
        this.val$context = context;
        this.val$upgradeHandler = upgradeHandler;
        this.val$shownDialog = shownDialog;
        this.val$document = document;
        this.val$documentIndex = documentIndex;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        if (!JotNotScannerApplication.didUserUpgraded()) {
            CloudSharingUtils.sendShareMessage(this.val$currentCloudStorage, this.val$context, this.val$upgradeHandler);
            // Returning early skips the tap analytics event for non-upgraded users, and the dialog
            // stays open.
            return;
        }
        CloudSharingUtils.CloudStorage cloudStorage = this.val$currentCloudStorage;
        Dialog shownDialog = this.val$shownDialog;
        Activity context = this.val$context;
        int i = CloudSharingUtils.cloudStorageCount;
        // The share dialog is dismissed before account selection opens its own dialog or activity.
        shownDialog.dismiss();
        CloudSharingUtils.showAccountSelection(context, cloudStorage);
        AnalyticsLogger.logEvent(CloudSharingUtils.getStorageTappedEvent(cloudStorage), null, context);
    }
}
