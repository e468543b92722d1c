package com.teltatec.scanninglibrary.android.scannershareutils;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.view.View;

import com.teltatec.scanninglibrary.android.JotNotScannerApplication;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;

import unnamed.AnalyticsLogger;

/**
 * Same as CloudSharingUtils$1 but holds page indexes in place of a document index; neither the
 * document nor the indexes are used in onClick.
 */
public final class CloudSharingUtils$2 implements View.OnClickListener {
    public final CloudSharingUtils.CloudStorage val$currentCloudStorage;
    public final Activity val$context;
    public final MTScanDocument val$document;
    public final int[] val$pageIndexes;
    public final Dialog val$shownDialog;
    public final Handler val$upgradeHandler;

    public CloudSharingUtils$2(CloudSharingUtils.CloudStorage cloudStorage, Activity activity, Handler handler, Dialog dialog, MTScanDocument mTScanDocument, int[] iArr) {
        this.val$currentCloudStorage = cloudStorage;
        this.val$context = activity;
        this.val$upgradeHandler = handler;
        this.val$shownDialog = dialog;
        this.val$document = mTScanDocument;
        this.val$pageIndexes = iArr;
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
        shownDialog.dismiss();
        CloudSharingUtils.showAccountSelection(context, cloudStorage);
        AnalyticsLogger.logEvent(CloudSharingUtils.getStorageTappedEvent(cloudStorage), null, context);
    }
}
