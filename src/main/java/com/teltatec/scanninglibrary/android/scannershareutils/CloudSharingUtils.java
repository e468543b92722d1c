/*
 * Routes a tap on a cloud-storage tile in the share UI either to an upgrade prompt or to the share
 * itself. For a user who has not upgraded, each listener calls sendShareMessage, which records the
 * storage in the static fields and posts an analytics name to the caller's upgrade Handler. For an
 * upgraded user, the document listeners close their dialog and call showAccountSelection, which
 * filters the linked accounts by storage type and then shows an alert, opens the folder screen or
 * shows an account picker. The shared-file listener instead calls shareFileToApp, which hands the
 * file to the storage app or opens its store page. The switch helpers map each enum constant to a
 * display name, icon, package name and analytics event.
 */
package com.teltatec.scanninglibrary.android.scannershareutils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.JotNotScannerApplication;
import com.teltatec.scanninglibrary.android.DismissDialogListener;
import com.teltatec.scanninglibrary.android.ScannerFormatUtils;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccount;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccountActivity;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccountFolderActivity;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccountHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.AnalyticsLogger;
import unnamed.AppUtils;

public class CloudSharingUtils {

    /**
     * Declaration order is not the grid order used by getStorageByIndex, so ordinal() must not be
     * used as a tile index.
     */
    public enum CloudStorage {
        EVERNOTE, DROPBOX, GOOGLE_DRIVE, BOX, ONEDRIVE
    }

    /**
     * Static and shared by every listener, so the most recent call to sendShareMessage wins.
     */
    public static CloudStorage currentCloudStorage;

    /**
     * Storage tapped by a user who had not upgraded; once the upgrade is bought, the share grid
     * carries that share out when it is drawn again, and clears this.
     */
    public static CloudStorage pendingStorage;

    /**
     * Equals the number of enum constants, 5.
     */
    public static int cloudStorageCount = CloudStorage.values().length;

    /**
     * Sets both static fields, then posts a pooled Message whose obj is "share_vc_" plus the
     * lowercased display name. For example, if R.string.box reads "Box", obj is "share_vc_box".
     * The name comes from resources, so the event text follows the device locale. upgradeHandler
     * must be non-null, and it receives the message on its own thread.
     */
    public static void sendShareMessage(CloudStorage currentStorage, Activity context, Handler upgradeHandler) {
        CloudSharingUtils.currentCloudStorage = currentStorage;
        CloudSharingUtils.pendingStorage = currentStorage;
        Message msg = Message.obtain();
        String analyticsEvent = "share_vc_" + CloudSharingUtils.getStorageName(currentStorage, context).toLowerCase();
        msg.obj = analyticsEvent;
        upgradeHandler.sendMessage(msg);
    }

    /**
     * For a user who has not upgraded, dims the icon to 40% and disables it. The upgraded branch
     * only hides the badge and leaves the icon's alpha and enabled state as they are.
     */
    public static void updateProBadge(View containerView, RoundedImageView fileIcon) {
        if (!JotNotScannerApplication.didUserUpgraded()) {
            fileIcon.setAlpha(0.4f);
            fileIcon.setEnabled(false);
            containerView.findViewById(R.id.pro_text_container).setVisibility(View.VISIBLE);
        }
        else {
            containerView.findViewById(R.id.pro_text_container).setVisibility(View.GONE);
        }
    }

    /**
     * Returns the localized name shown in alerts and used for the analytics name. A null argument
     * throws NullPointerException at the switch, and the default branch is reached by no constant.
     */
    public static String getStorageName(CloudStorage currentSelectedStorage, Activity context) {
        switch(currentSelectedStorage) {
            case EVERNOTE:
                return context.getString(R.string.evernote);
            case DROPBOX:
                return context.getString(R.string.dropbox);
            case GOOGLE_DRIVE:
                return context.getString(R.string.google_drive);
            case BOX:
                return context.getString(R.string.box);
            case ONEDRIVE:
                return context.getString(R.string.onedrive);
            default:
                return "";
        }
    }

    /**
     * The default value 0 is reached only if a constant has no case.
     */
    public static int getStorageIconResId(CloudStorage currentSelectedStorage) {
        switch(currentSelectedStorage) {
            case EVERNOTE:
                return R.drawable.ic_evernote;
            case DROPBOX:
                return R.drawable.ic_dropbox;
            case GOOGLE_DRIVE:
                return R.drawable.ic_google_drive;
            case BOX:
                return R.drawable.ic_box;
            case ONEDRIVE:
                return R.drawable.ic_onedrive;
            default:
                return 0;
        }
    }

    /**
     * Maps a tile position to a storage in Dropbox-first order. For example, index 1 gives
     * EVERNOTE even though EVERNOTE.ordinal() is 0. Any index outside 0–4, negatives included,
     * falls back to DROPBOX.
     */
    public static CloudStorage getStorageByIndex(int currentIndex) {
        switch(currentIndex) {
            case 0:
                return CloudStorage.DROPBOX;
            case 1:
                return CloudStorage.EVERNOTE;
            case 2:
                return CloudStorage.GOOGLE_DRIVE;
            case 3:
                return CloudStorage.BOX;
            case 4:
                return CloudStorage.ONEDRIVE;
            default:
                return CloudStorage.DROPBOX;
        }
    }

    /**
     * shareFileToApp uses this value twice: to limit the send intent to one app, and to build the
     * store link when that app is missing.
     */
    public static String getStoragePackageName(CloudStorage currentSelectedStorage) {
        switch (currentSelectedStorage) {
            case EVERNOTE:
                return "com.evernote";
            case DROPBOX:
                return "com.dropbox.android";
            case GOOGLE_DRIVE:
                return "com.google.android.apps.docs";
            case BOX:
                return "com.box.android";
            case ONEDRIVE:
                return "com.microsoft.skydrive";
            default:
                return "";
        }
    }

    /**
     * These event names are logged by shareFileToApp and by the single-document and page-selection
     * listeners.
     */
    public static String getStorageTappedEvent(CloudStorage currentSelectedStorage) {
        switch (currentSelectedStorage) {
            case EVERNOTE:
                return "share_evernote_tapped";
            case DROPBOX:
                return "share_dropbox_tapped";
            case GOOGLE_DRIVE:
                return "share_google_drive_tapped";
            case BOX:
                return "share_box_tapped";
            case ONEDRIVE:
                return "share_onedrive_tapped";
            default:
                return "";
        }
    }

    /**
     * Chooses the account flow from the number of linked accounts of this storage type: with none
     * it shows an alert, with one it opens the folder screen directly, and with several it shows a
     * picker.
     */
    public static void showAccountSelection(final Activity context, CloudStorage selectedCloudStorage) {
        CloudAccountHelper cloudAccountHelper = CloudAccountHelper.getInstance(context);
        String accountTypeString = "";
        // These strings must match the accountType values stored on CloudAccount objects. Note
        // that ONEDRIVE matches "one_drive".
        switch (selectedCloudStorage) {
            case EVERNOTE:
                accountTypeString = "evernote";
                break;
            case DROPBOX:
                accountTypeString = "dropbox";
                break;
            case GOOGLE_DRIVE:
                accountTypeString = "google_drive";
                break;
            case BOX:
                accountTypeString = "box";
                break;
            case ONEDRIVE:
                accountTypeString = "one_drive";
                break;
            default:
                break;
        }

        List<CloudAccount> cloudAccountList = cloudAccountHelper.getAccountList();

        ArrayList<CloudAccount> validCloudAccounts = new ArrayList<>();
        // A CloudAccount whose accountType is null would throw here, because equals is called on
        // it.
        for(CloudAccount cloudAccount : cloudAccountList) {
            if (cloudAccount.accountType.equals(accountTypeString)) {
                validCloudAccounts.add(cloudAccount);
            }
        }
        if (validCloudAccounts.size() == 0) {
            String cloudPartner = "";
            switch (selectedCloudStorage) {
                case EVERNOTE:
                    cloudPartner = context.getString(R.string.evernote);
                    break;
                case DROPBOX:
                    cloudPartner = context.getString(R.string.dropbox);
                    break;
                case GOOGLE_DRIVE:
                    cloudPartner = context.getString(R.string.google_drive);
                    break;
                case BOX:
                    cloudPartner = context.getString(R.string.box);
                    break;
                case ONEDRIVE:
                    cloudPartner = context.getString(R.string.onedrive);
                    break;
                default:
                    cloudPartner = context.getString(R.string.google_drive);
                    break;
            }

            // The message is built in code, so only the storage name in it is localized.
            String alertBody = "You do not have valid " + cloudPartner + " linked to JotNot. Please add an account in order to share your documents.";

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(alertBody);
            // Not cancelable, so only the two buttons close the alert.
            builder.setCancelable(false);
            builder.setPositiveButton(
                    context.getString(R.string.go_to_cloud_account_settings),
                    (dialog, id) -> {
                            Intent cloudAccountIntent = new Intent(context, CloudAccountActivity.class);
                            context.startActivity(cloudAccountIntent);
                            dialog.dismiss();
                    });
            builder.setNegativeButton(context.getString(R.string.cancel), (dialog, id) -> {
                dialog.dismiss();
            });
            // Showing a dialog on a finishing Activity would fail with a bad window token, so the
            // alert is skipped in that case.
            if (!context.isFinishing()) {
                builder.show();
            }
        }
        else if (validCloudAccounts.size() == 1) {
            // The chosen account is passed through a static field rather than an extra, so it must
            // be set before the activity starts. The result arrives in onActivityResult with
            // request code 7731.
            CloudAccountFolderActivity.account = validCloudAccounts.get(0);
            Intent cloudAccountFolderIntent = new Intent(context, CloudAccountFolderActivity.class);
            cloudAccountFolderIntent.putExtra("manual_upload", true);
            context.startActivityForResult(cloudAccountFolderIntent, 7731);
        }
        else {
            // The dialog is created before the adapter so that it can be passed to the adapter
            // along with the accounts.
            final AlertDialog.Builder accountSelectBuilder = new AlertDialog.Builder(context);
            accountSelectBuilder.setNegativeButton(R.string.cancel, new DismissDialogListener(context));
            LayoutInflater inflater = context.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.manual_upload_account_selection_layout, null);
            accountSelectBuilder.setView(dialogView);
            final Dialog dialog = accountSelectBuilder.create();
            ScannerFormatUtils.CloudAccountSelectionAdapter accountAdapter = new ScannerFormatUtils.CloudAccountSelectionAdapter(context, validCloudAccounts, dialog);
            RecyclerView accountListRecyclerView = dialogView.findViewById(R.id.account_recycler_view);
            LinearLayoutManager accountAddLayoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
            accountListRecyclerView.setLayoutManager(accountAddLayoutManager);
            accountListRecyclerView.setAdapter(accountAdapter);
            if (!context.isFinishing()) {
                dialog.show();
            }
        }
    }

    /**
     * Closes the dialog first, then sends the file through a content URI. sharedFile must lie
     * under a path configured for the app's FileProvider authority, otherwise getUriForFile throws
     * IllegalArgumentException and nothing is sent or logged.
     */
    public static void shareFileToApp(CloudStorage type,
                                      Dialog dialog,
                                      File sharedFile,
                                      Activity context) {
        dialog.dismiss();

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setPackage(getStoragePackageName(type));
        shareIntent.setType("application/jotnotbackup");
        Uri backupFileUri = FileProvider.getUriForFile(context, JotNotScannerApplication.get().getFileProviderName(), sharedFile);
        shareIntent.putExtra(Intent.EXTRA_STREAM, backupFileUri);
        // If the storage app is not installed, this falls back to its store page. If no store app
        // resolves either, nothing is shown.
        if (shareIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(shareIntent);
        }
        else {
            Intent goToMarketIntent = new Intent(Intent.ACTION_VIEW);
            goToMarketIntent.setData(Uri.parse("market://details?id="+getStoragePackageName(type)));
            if (goToMarketIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(goToMarketIntent);
            }
        }
        // This event is logged whichever branch ran, including the case where no activity was
        // started.
        AnalyticsLogger.logEvent(getStorageTappedEvent(type), null, context);
    }

    /**
     * Handles a storage tile tapped while sharing one document. onClick reads only the storage,
     * context, handler and dialog.
     */
    public static final class SingleDocumentStorageClickListener implements View.OnClickListener {
        public final CloudSharingUtils.CloudStorage currentCloudStorage;
        public final Activity context;
        public final MTScanDocument document;
        public final int documentIndex;
        public final Dialog shownDialog;
        public final Handler upgradeHandler;

        public SingleDocumentStorageClickListener(CloudSharingUtils.CloudStorage cloudStorage, Activity context, Handler upgradeHandler, Dialog shownDialog, MTScanDocument document, int documentIndex) {
            this.currentCloudStorage = cloudStorage;
            this.context = context;
            this.upgradeHandler = upgradeHandler;
            this.shownDialog = shownDialog;
            this.document = document;
            this.documentIndex = documentIndex;
        }

        @Override // android.view.View.OnClickListener
        public void onClick(View view) {
            // Returns before the dismiss, so for a user who has not upgraded the share dialog
            // stays open behind the upgrade prompt.
            if (!JotNotScannerApplication.didUserUpgraded()) {
                CloudSharingUtils.sendShareMessage(this.currentCloudStorage, this.context, this.upgradeHandler);
                return;
            }
            CloudSharingUtils.CloudStorage cloudStorage = this.currentCloudStorage;
            int i = CloudSharingUtils.cloudStorageCount;
            // The share dialog is closed before the account dialog or folder screen appears.
            shownDialog.dismiss();
            CloudSharingUtils.showAccountSelection(context, cloudStorage);
            AnalyticsLogger.logEvent(CloudSharingUtils.getStorageTappedEvent(cloudStorage), null, context);
        }
    }

    /**
     * Same as SingleDocumentStorageClickListener but holds page indexes in place of a document index; neither the
     * document nor the indexes are used in onClick.
     */
    public static final class PageSelectionStorageClickListener implements View.OnClickListener {
        public final CloudSharingUtils.CloudStorage currentCloudStorage;
        public final Activity context;
        public final MTScanDocument document;
        public final int[] pageIndexes;
        public final Dialog shownDialog;
        public final Handler upgradeHandler;

        /**
         * Takes its arguments in the same order as SingleDocumentStorageClickListener, with the
         * page indexes last.
         */
        public PageSelectionStorageClickListener(CloudSharingUtils.CloudStorage cloudStorage, Activity activity, Handler handler, Dialog dialog, MTScanDocument mTScanDocument, int[] iArr) {
            this.currentCloudStorage = cloudStorage;
            this.context = activity;
            this.upgradeHandler = handler;
            this.shownDialog = dialog;
            this.document = mTScanDocument;
            this.pageIndexes = iArr;
        }

        @Override // android.view.View.OnClickListener
        public void onClick(View view) {
            // As with the single-document listener, the share dialog stays open while the upgrade
            // message is handled.
            if (!JotNotScannerApplication.didUserUpgraded()) {
                CloudSharingUtils.sendShareMessage(this.currentCloudStorage, this.context, this.upgradeHandler);
                return;
            }
            CloudSharingUtils.CloudStorage cloudStorage = this.currentCloudStorage;
            int i = CloudSharingUtils.cloudStorageCount;
            shownDialog.dismiss();
            CloudSharingUtils.showAccountSelection(context, cloudStorage);
            AnalyticsLogger.logEvent(CloudSharingUtils.getStorageTappedEvent(cloudStorage), null, context);
        }
    }

    /**
     * Handles a storage tile tapped while sharing several documents.
     */
    public static final class MultiDocumentStorageClickListener implements View.OnClickListener {
        public final CloudSharingUtils.CloudStorage currentCloudStorage;
        public final Activity context;
        public final MTScanDocument[] documents;
        public final Dialog shownDialog;
        public final Handler upgradeHandler;

        public MultiDocumentStorageClickListener(Dialog dialog, CloudSharingUtils.CloudStorage cloudStorage, Activity activity, Handler handler, MTScanDocument[] mTScanDocumentArr) {
            this.shownDialog = dialog;
            this.currentCloudStorage = cloudStorage;
            this.context = activity;
            this.upgradeHandler = handler;
            this.documents = mTScanDocumentArr;
        }

        @Override // android.view.View.OnClickListener
        public void onClick(View view) {
            // The dismiss comes before the upgrade check, so the dialog closes in both branches.
            // Unlike the other document listeners, no tapped event is logged here.
            this.shownDialog.dismiss();
            if (!JotNotScannerApplication.didUserUpgraded()) {
                CloudSharingUtils.sendShareMessage(this.currentCloudStorage, this.context, this.upgradeHandler);
            } else {
                CloudSharingUtils.showAccountSelection(this.context, this.currentCloudStorage);
            }
        }
    }

    /**
     * Handles a storage tile for a prepared file. scannerShareHelper.sharedFile is read at tap
     * time, so it must be set before the user taps.
     */
    public static final class SharedFileStorageClickListener implements View.OnClickListener {
        public final CloudSharingUtils.CloudStorage currentCloudStorage;
        public final Activity context;
        public final ScannerShareHelper scannerShareHelper;
        public final Dialog shownDialog;
        public final Handler upgradeHandler;

        public SharedFileStorageClickListener(Dialog dialog, CloudSharingUtils.CloudStorage cloudStorage, Activity activity, Handler handler, ScannerShareHelper scannerShareHelper) {
            this.shownDialog = dialog;
            this.currentCloudStorage = cloudStorage;
            this.context = activity;
            this.upgradeHandler = handler;
            this.scannerShareHelper = scannerShareHelper;
        }

        @Override // android.view.View.OnClickListener
        public void onClick(View view) {
            // The dialog is dismissed here and again inside shareFileToApp.
            this.shownDialog.dismiss();
            if (!JotNotScannerApplication.didUserUpgraded()) {
                CloudSharingUtils.sendShareMessage(this.currentCloudStorage, this.context, this.upgradeHandler);
            } else {
                CloudSharingUtils.shareFileToApp(this.currentCloudStorage, this.shownDialog, this.scannerShareHelper.sharedFile, this.context);
            }
        }
    }

}
