package com.teltatec.scanninglibrary.android.scannershareutils;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.view.View;

import com.teltatec.scanninglibrary.android.JotNotScannerApplication;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;

/**
 * Click handler for sharing several documents. Unlike the single-document handlers, it dismisses
 * the dialog for every user and logs no tap event.
 */
public final class CloudSharingUtils$3 implements View.OnClickListener {
    public final CloudSharingUtils.CloudStorage val$currentCloudStorage;
    public final Activity val$context;
    public final MTScanDocument[] val$documents;
    public final Dialog val$shownDialog;
    public final Handler val$upgradeHandler;

    public CloudSharingUtils$3(Dialog dialog, CloudSharingUtils.CloudStorage cloudStorage, Activity activity, Handler handler, MTScanDocument[] mTScanDocumentArr) {
        this.val$shownDialog = dialog;
        this.val$currentCloudStorage = cloudStorage;
        this.val$context = activity;
        this.val$upgradeHandler = handler;
        this.val$documents = mTScanDocumentArr;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        this.val$shownDialog.dismiss();
        if (!JotNotScannerApplication.didUserUpgraded()) {
            CloudSharingUtils.sendShareMessage(this.val$currentCloudStorage, this.val$context, this.val$upgradeHandler);
        } else {
            CloudSharingUtils.showAccountSelection(this.val$context, this.val$currentCloudStorage);
        }
    }
}
