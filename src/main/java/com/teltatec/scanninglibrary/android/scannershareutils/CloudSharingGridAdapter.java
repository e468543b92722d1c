/*
 * Feeds a grid of cloud storage options shown inside a dialog, one cell per storage from
 * CloudSharingUtils. Each constructor sets a different subset of fields, and getView picks the
 * sharing mode from which of them are non-null. The four modes are a set of pages of one document,
 * a single page, the files held by a ScannerShareHelper, or an array of documents. Every cell gets
 * an icon, a name, a pro badge and a mode-specific click listener. Binding a cell also checks the
 * static CloudSharingUtils.pendingStorage, so a share that waited on an upgrade can resume once
 * that storage's cell is drawn.
 */
package com.teltatec.scanninglibrary.android.scannershareutils;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.JotNotScannerApplication;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;

import unnamed.AnalyticsLogger;

public class CloudSharingGridAdapter extends BaseAdapter {

    private Activity context;
    private MTScanDocument document;
    private Dialog shownDialog;
    private Handler upgradeHandler;
    /**
     * Set only by the single-page constructor; the other constructors leave it at 0.
     */
    private int pageIndex;
    private int[] pageIndexes;
    private MTScanDocument[] documents;
    private ScannerShareHelper scannerShareHelper;

    /**
     * Leaves pageIndexes null, so getView takes the document-only branch with this pageIndex.
     */
    public CloudSharingGridAdapter(Activity context, MTScanDocument document, Dialog shownDialog, int pageIndex, Handler upgradeHandler) {
        this.context = context;
        this.document = document;
        this.shownDialog = shownDialog;
        this.upgradeHandler = upgradeHandler;
        this.pageIndex = pageIndex;
    }

    /**
     * A null pageIndexes here makes getView fall into the single-page branch with pageIndex 0,
     * since the first branch requires both document and pageIndexes.
     */
    public CloudSharingGridAdapter(Activity context, MTScanDocument document, Dialog shownDialog, int[] pageIndexes, Handler upgradeHandler) {
        this.context = context;
        this.document = document;
        this.shownDialog = shownDialog;
        this.upgradeHandler = upgradeHandler;
        this.pageIndexes = pageIndexes;
    }

    /**
     * Leaves document and scannerShareHelper null, so getView uses the final branch with these
     * documents.
     */
    public CloudSharingGridAdapter(Activity context, MTScanDocument[] documents, Dialog shownDialog, Handler upgradeHandler) {
        this.context = context;
        this.documents = documents;
        this.shownDialog = shownDialog;
        this.upgradeHandler = upgradeHandler;
    }

    /**
     * Leaves document null, so getView reaches the helper branch.
     */
    public CloudSharingGridAdapter(Activity context, ScannerShareHelper scannerShareHelper, Dialog shownDialog, Handler upgradeHandler) {
        this.context = context;
        this.scannerShareHelper = scannerShareHelper;
        this.shownDialog = shownDialog;
        this.upgradeHandler = upgradeHandler;
    }

    @Override
    public int getCount() {
        // Positions 0 to cloudStorageCount - 1 are turned into storages by getStorageByIndex in
        // getView.
        return CloudSharingUtils.cloudStorageCount;
    }

    @Override
    public Object getItem(int position) {
        // No item objects are exposed; getView derives each cell from its position alone.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell may have shown another storage, so each branch below resets the icon,
        // text, listener and badge on every call.
        if (convertView == null) {
            convertView = context.getLayoutInflater().inflate(R.layout.cloud_app_sharing_option, null);
        }

        // The page-selection check must come before the document-only check, because both of those
        // modes set document.
        if (document != null && pageIndexes != null) {
            int storageCount = CloudSharingUtils.cloudStorageCount;
            RoundedImageView imageView = (RoundedImageView) convertView.findViewById(R.id.cloud_image_view);
            CloudSharingUtils.CloudStorage storage = CloudSharingUtils.getStorageByIndex(position);
            imageView.setImageResource(CloudSharingUtils.getStorageIconResId(storage));
            ((TextView) convertView.findViewById(R.id.cloud_option_text)).setText(CloudSharingUtils.getStorageName(storage, context));
            // The listener captures this storage plus the document and pages, so a click shares
            // only the selected pages.
            imageView.setOnClickListener(new CloudSharingUtils.PageSelectionStorageClickListener(storage, context, upgradeHandler, shownDialog,
                    document, pageIndexes));
            CloudSharingUtils.updateProBadge(convertView, imageView);
            // Resume a share that was waiting for the upgrade
            CloudSharingUtils.CloudStorage pendingStorage = CloudSharingUtils.pendingStorage;
            // pendingStorage is cleared whenever the matching cell is bound, even for a user who
            // has not upgraded, so the waiting share resumes at most once. For example, if it
            // holds the storage at position 2 and the user has upgraded, binding position 2
            // dismisses the dialog, opens account selection and logs the tapped event.
            if (pendingStorage != null && pendingStorage.equals(storage)) {
                CloudSharingUtils.pendingStorage = null;
                if (JotNotScannerApplication.didUserUpgraded()) {
                    shownDialog.dismiss();
                    CloudSharingUtils.showAccountSelection(context, storage);
                    AnalyticsLogger.logEventWithParams(CloudSharingUtils.getStorageTappedEvent(storage), null, context);
                }
            }
        } else if (document != null) {
            int storageCount = CloudSharingUtils.cloudStorageCount;
            RoundedImageView imageView = (RoundedImageView) convertView.findViewById(R.id.cloud_image_view);
            CloudSharingUtils.CloudStorage storage = CloudSharingUtils.getStorageByIndex(position);
            imageView.setImageResource(CloudSharingUtils.getStorageIconResId(storage));
            ((TextView) convertView.findViewById(R.id.cloud_option_text)).setText(CloudSharingUtils.getStorageName(storage, context));
            // Same cell setup as above, but the listener receives the single pageIndex instead of
            // the index array.
            imageView.setOnClickListener(new CloudSharingUtils.SingleDocumentStorageClickListener(storage, context, upgradeHandler, shownDialog,
                    document, pageIndex));
            CloudSharingUtils.updateProBadge(convertView, imageView);
            CloudSharingUtils.CloudStorage pendingStorage = CloudSharingUtils.pendingStorage;
            // Resumption works as in the page-selection branch: it is cleared on bind and only
            // acts for upgraded users.
            if (pendingStorage != null && pendingStorage.equals(storage)) {
                CloudSharingUtils.pendingStorage = null;
                if (JotNotScannerApplication.didUserUpgraded()) {
                    shownDialog.dismiss();
                    CloudSharingUtils.showAccountSelection(context, storage);
                    AnalyticsLogger.logEventWithParams(CloudSharingUtils.getStorageTappedEvent(storage), null, context);
                }
            }
        } else if (scannerShareHelper != null) {
            int storageCount = CloudSharingUtils.cloudStorageCount;
            RoundedImageView imageView = (RoundedImageView) convertView.findViewById(R.id.cloud_image_view);
            CloudSharingUtils.CloudStorage storage = CloudSharingUtils.getStorageByIndex(position);
            imageView.setImageResource(CloudSharingUtils.getStorageIconResId(storage));
            ((TextView) convertView.findViewById(R.id.cloud_option_text)).setText(CloudSharingUtils.getStorageName(storage, context));
            // The listener gets the helper rather than a document, so it shares whatever files the
            // helper holds.
            imageView.setOnClickListener(new CloudSharingUtils.SharedFileStorageClickListener(shownDialog, storage, context, upgradeHandler,
                    scannerShareHelper));
            CloudSharingUtils.updateProBadge(convertView, imageView);
            CloudSharingUtils.CloudStorage pendingStorage = CloudSharingUtils.pendingStorage;
            if (pendingStorage != null && pendingStorage.equals(storage)) {
                CloudSharingUtils.pendingStorage = null;
                if (JotNotScannerApplication.didUserUpgraded()) {
                    // In this mode a resumed share sends the helper's filesToShare straight to the
                    // storage instead of opening account selection. The dialog is handed to
                    // shareFileToApp rather than dismissed here.
                    CloudSharingUtils.shareFileToApp(storage, shownDialog, scannerShareHelper.filesToShare, context);
                }
            }
        } else {
            int storageCount = CloudSharingUtils.cloudStorageCount;
            RoundedImageView imageView = (RoundedImageView) convertView.findViewById(R.id.cloud_image_view);
            CloudSharingUtils.CloudStorage storage = CloudSharingUtils.getStorageByIndex(position);
            imageView.setImageResource(CloudSharingUtils.getStorageIconResId(storage));
            ((TextView) convertView.findViewById(R.id.cloud_option_text)).setText(CloudSharingUtils.getStorageName(storage, context));
            // The listener receives the whole documents array, so one tap shares all of them.
            imageView.setOnClickListener(new CloudSharingUtils.MultiDocumentStorageClickListener(shownDialog, storage, context, upgradeHandler,
                    documents));
            CloudSharingUtils.updateProBadge(convertView, imageView);
            CloudSharingUtils.CloudStorage pendingStorage = CloudSharingUtils.pendingStorage;
            if (pendingStorage != null && pendingStorage.equals(storage)) {
                CloudSharingUtils.pendingStorage = null;
                // Unlike the single-document branches, a resumed multi-document share does not
                // dismiss the dialog or log the tapped event; it only opens account selection.
                if (JotNotScannerApplication.didUserUpgraded()) {
                    CloudSharingUtils.showAccountSelection(context, storage);
                }
            }
        }

        // The same view is returned whether it was inflated or recycled, after all of its
        // per-position state has been reset above.
        return convertView;
    }
}
