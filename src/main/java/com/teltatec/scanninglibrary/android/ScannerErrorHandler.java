package com.teltatec.scanninglibrary.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import androidx.appcompat.app.AlertDialog;

import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccount;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccountFolderActivity;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccountHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the app's error dialogs over an activity: the fixed errors of Errors, and the errors of a
 * manual cloud upload (of the selected documents, or of one file) with their actions: open the
 * cloud account settings, send again, or replace the copy already in the folder.
 *
 * The button listeners are classes of their own in this package, named for the button and dialog
 * they serve (NotifyingDismissListener, DocumentRetryListener, FileReplaceListener and the rest);
 * this class creates them and declares no anonymous class of its own.
 */
public class ScannerErrorHandler {

    /**
     * The fixed errors. Each carries its message, as a string resource or, where the app has
     * none, as text.
     */
    public enum Errors {
        IMAGE_IMPORT_FAILED(R.string.unable_to_import_image, null),
        /**
         * A messageRes of 0 means the message is given as text. Valid resource ids are never 0.
         */
        PERMISSION_DENIED_ACQUIRING_IMAGE(0, "The image can't be opened without access to storage. Allow storage access for the app in the system settings to import images."),
        CROP_OUT_OF_MEMORY(0, "There is not enough memory to crop this image. Close other apps and try again."),
        UNSUPPORTED_IMPORT_TYPE(0, "This file can't be imported. Only .bjot and .jot backup files can be imported."),
        IMPORT_INTENT_NO_ACTIVITY(R.string.import_intent_exception, null),
        REPROCESS_PAGE(0, "The original image of this page is no longer available, so the page can't be cropped again."),
        BACKGROUND_MORPH(R.string.image_filter_error, null),
        EVERNOTE_NOTEBOOK_SELECTION(0, "Tap a notebook to choose it, then press select."),
        LOCATION_ERROR(0, "Your location could not be found. The last known city is used.");

        public final int messageRes;
        public final String messageText;

        Errors(int messageRes, String messageText) {
            this.messageRes = messageRes;
            this.messageText = messageText;
        }

        public String getMessage(Activity activity) {
            return messageRes != 0 ? activity.getString(messageRes) : messageText;
        }
    }

    public final Activity activity;

    // A failed upload of documents (showErrors): the failed documents by error code, the code
    // shown, its documents and the folder they were sent to.
    public Map<String, ? extends List<?>> errorMap;
    public String errorType;
    public List<?> errorFiles;
    public String folderId;
    public Map<String, List<MTScanDocument>> documentMap = new HashMap<>();
    public String key;
    public List<MTScanDocument> documents;

    // A failed upload of one file (showDialog): its error code and the file.
    public String errorMessage;
    public File errorFile;

    public ScannerErrorHandler(Activity activity) {
        this.activity = activity;
    }

    public void showError(Errors error) {
        showError(error, null);
    }

    /**
     * The error's message with a dismiss button; dismissHandler, when given, gets an empty message
     * once the button is pressed.
     */
    public void showError(Errors error, Handler dismissHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(error.getMessage(activity));
        if (dismissHandler != null) {
            builder.setPositiveButton(R.string.dismiss, new NotifyingDismissListener(this, dismissHandler));
        } else {
            builder.setPositiveButton(R.string.dismiss, new ErrorDismissListener(this));
        }
        show(builder);
    }

    /**
     * As showError, but only the button closes the dialog, so callback always runs (callers use it
     * to leave the screen).
     */
    public void showErrorWithCallback(Errors error, Handler callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(error.getMessage(activity));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dismiss, new NotifyingDismissListener(this, callback));
        show(builder);
    }

    /**
     * Shows the errors of an upload of documents: errorMap holds the failed documents by error
     * code, errorType the code to show first, errorFiles its documents and folderId the folder.
     * documents says the errors are about documents (true) or about errorFile (false).
     */
    public void showErrors(boolean documents) {
        // Rebuilt each time. Error codes whose lists hold no MTScanDocument are left out.
        documentMap = new HashMap<>();
        if (errorMap != null) {
            for (Map.Entry<String, ? extends List<?>> entry : errorMap.entrySet()) {
                List<MTScanDocument> failed = toDocuments(entry.getValue());
                if (!failed.isEmpty()) {
                    documentMap.put(entry.getKey(), failed);
                }
            }
        }
        key = errorType;
        this.documents = documentMap.get(key);
        // When errorType has no entry in errorMap, the documents come from errorFiles and are
        // filed under errorType. HashMap accepts a null errorType as a key.
        if (this.documents == null) {
            this.documents = toDocuments(errorFiles);
            if (!this.documents.isEmpty()) {
                documentMap.put(key, this.documents);
            }
        }
        // The parameter picks the dialog; the field this.documents holds the list.
        updateView(documents);
    }

    /**
     * Shows the dialog for the current state again, e.g. after a retry failed or after one of
     * several documents went up: the first document under key, or errorFile.
     */
    public void updateView(boolean documents) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (documents) {
            showDocumentsDialog();
        } else {
            showFileDialog();
        }
    }

    private void showDocumentsDialog() {
        if (documents == null || documents.isEmpty()) {
            return;
        }
        // Only the first document is named. For three documents named "Invoice" first, the title
        // is "Invoice (+2)".
        MTScanDocument document = documents.get(0);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String title = document.getName(false);
        if (documents.size() > 1) {
            title = title + " (+" + (documents.size() - 1) + ")";
        }
        builder.setTitle(title);
        builder.setMessage(getUploadErrorMessage(key));
        // A null code would make the string switch throw, so it is mapped to "" and gets the Retry
        // buttons.
        switch (key == null ? "" : key) {
            case "authentication":
                builder.setPositiveButton(R.string.go_to_cloud_account_settings, new DocumentAuthSettingsListener(this));
                builder.setNegativeButton(R.string.cancel, new DocumentAuthCancelListener(this));
                break;
            case "missing_folder":
                builder.setPositiveButton(R.string.go_to_cloud_account_settings, new DocumentMissingFolderSettingsListener(this));
                builder.setNegativeButton(R.string.cancel, new MissingFolderOrAccountCancelListener(this));
                break;
            case "file_conflict":
                builder.setPositiveButton("Replace", new DocumentReplaceListener(this, document));
                builder.setNegativeButton(R.string.cancel, new DocumentReplaceCancelListener(this));
                break;
            default:
                builder.setPositiveButton(R.string.retry, new DocumentRetryListener(this, document));
                // "Retry all" appears only when more than one document failed with this code.
                if (documents.size() > 1) {
                    builder.setNeutralButton("Retry all", new DocumentRetryAllListener(this, document));
                }
                builder.setNegativeButton(R.string.cancel, new DocumentRetryCancelListener(this));
                break;
        }
        show(builder);
    }

    private void showFileDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (errorFile != null) {
            builder.setTitle(errorFile.getName());
        }
        builder.setMessage(getUploadErrorMessage(errorMessage));
        // Same null guard as the documents dialog; an unknown or null code gets Retry.
        switch (errorMessage == null ? "" : errorMessage) {
            case "authentication":
                builder.setPositiveButton(R.string.go_to_cloud_account_settings, new FileAuthSettingsListener(this));
                builder.setNegativeButton(R.string.cancel, new MissingFolderOrAccountCancelListener(this));
                break;
            case "missing_folder":
                builder.setPositiveButton(R.string.go_to_cloud_account_settings, new FileMissingFolderSettingsListener(this));
                builder.setNegativeButton(R.string.cancel, new FileMissingFolderOrRetryCancelListener(this));
                break;
            case "file_conflict":
                builder.setPositiveButton("Replace", new FileReplaceListener(this, errorFile));
                builder.setNegativeButton(R.string.cancel, new FileReplaceCancelListener(this));
                break;
            default:
                builder.setPositiveButton(R.string.retry, new FileRetryListener(this, errorFile));
                builder.setNegativeButton(R.string.cancel, new FileMissingFolderOrRetryCancelListener(this));
                break;
        }
        show(builder);
    }

    /**
     * Sends the documents to folderId again, one after the other, with the account of the upload
     * (CloudAccountFolderActivity.account). With override the copies already in the folder are
     * replaced. success gets an empty message once all went up (they are then dropped from
     * documents); failure gets the error code of the first that failed, and the documents still
     * to send are filed under that code. Without an upload account failure is told at once.
     */
    public void deleteDocuments(List<MTScanDocument> docs, Handler success, Handler failure, boolean override) {
        // This is a copy, because sendDocument removes from the documents field, which may be the
        // list passed in. A null docs sends nothing and tells success at once.
        List<MTScanDocument> toSend = new ArrayList<>();
        if (docs != null) {
            toSend.addAll(docs);
        }
        sendDocument(toSend, 0, success, failure, override);
    }

    private void sendDocument(final List<MTScanDocument> docs, final int index, final Handler success, final Handler failure, final boolean override) {
        // All sent: they leave documents and success gets what 0.
        if (index >= docs.size()) {
            if (documents != null) {
                documents.removeAll(docs);
            }
            success.sendEmptyMessage(0);
            return;
        }
        // Checked before each document. An account lost midway tells failure with no obj, and the
        // documents already sent stay in documents.
        if (CloudAccountFolderActivity.account == null) {
            failure.sendEmptyMessage(0);
            return;
        }
        final MTScanTransferHandler transferHandler = new MTScanTransferHandler();
        // The next document starts only from this callback, so uploads never overlap. new
        // Handler(callback) binds to the calling thread's looper, which every call here needs.
        Handler sentHandler = new Handler(message -> {
            transferHandler.hideDialog(activity);
            sendDocument(docs, index + 1, success, failure, override);
            return false;
        });
        Handler failedHandler = new Handler(message -> {
            transferHandler.hideDialog(activity);
            String error = message.obj instanceof String ? (String) message.obj : null;
            if (documents != null) {
                // docs[0, index) went up before this one failed. For docs A, B, C failing at C, A
                // and B leave documents.
                documents.removeAll(docs.subList(0, index));
                // A new code moves the pending documents: the old key's entry is dropped. They are
                // merged, without repeats, into any list already filed under the new code, which
                // becomes documents. A null or unchanged code leaves the filing as it is.
                if (error != null && !error.equals(key)) {
                    documentMap.remove(key);
                    key = error;
                    errorType = error;
                    List<MTScanDocument> filed = documentMap.get(key);
                    if (filed != null) {
                        for (MTScanDocument document : documents) {
                            if (!filed.contains(document)) {
                                filed.add(document);
                            }
                        }
                        documents = filed;
                    }
                    documentMap.put(key, documents);
                }
            }
            Message failureMessage = Message.obtain();
            // obj is the error code, or null when the failure carried none.
            failureMessage.obj = error;
            failure.sendMessage(failureMessage);
            return false;
        });
        transferHandler.uploadFile(activity, docs.get(index).getPDFFile(), folderId, sentHandler, failedHandler, override);
    }

    /**
     * Sends file to the handler's folderId again with the account of the upload; with override
     * the copy already in the folder is replaced. On failure the new error code is kept in
     * errorMessage before failure is told.
     */
    public static void deleteFile(final ScannerErrorHandler handler, File file, final Handler success, final Handler failure, boolean override) {
        // Without an account or a file, failure is told at once, with no obj.
        if (CloudAccountFolderActivity.account == null || file == null) {
            failure.sendEmptyMessage(0);
            return;
        }
        final MTScanTransferHandler transferHandler = new MTScanTransferHandler();
        Handler sentHandler = new Handler(message -> {
            transferHandler.hideDialog(handler.activity);
            success.sendEmptyMessage(0);
            return false;
        });
        Handler failedHandler = new Handler(message -> {
            transferHandler.hideDialog(handler.activity);
            // errorMessage changes only when a code came with the failure. updateView(false) then
            // shows that code's buttons.
            if (message.obj instanceof String) {
                handler.errorMessage = (String) message.obj;
            }
            Message failureMessage = Message.obtain();
            failureMessage.obj = message.obj;
            failure.sendMessage(failureMessage);
            return false;
        });
        transferHandler.uploadFile(handler.activity, file, handler.folderId, sentHandler, failedHandler, override);
    }

    /** The message for an upload error code (CloudErrorConstants). */
    private String getUploadErrorMessage(String error) {
        if (error == null) {
            return activity.getString(R.string.document_error_file_upload);
        }
        switch (error) {
            case "connection":
                return activity.getString(R.string.document_upload_failed_connection);
            case "missing_folder":
                return activity.getString(R.string.document_error_folder);
            case "authentication":
                return activity.getString(R.string.document_error_authentication);
            case "file_conflict":
                return activity.getString(R.string.document_upload_conflict_error);
            case "rename_failed": {
                // Names the account type and name when an upload account is set; otherwise the
                // generic upload message.
                CloudAccount account = CloudAccountFolderActivity.account;
                if (account != null) {
                    String type = CloudAccountHelper.getInstance(activity).getAccountTypeReadableString(account.accountType);
                    return activity.getString(R.string.rename_file_error, type, account.accountName);
                }
                return activity.getString(R.string.document_error_file_upload);
            }
            default:
                return activity.getString(R.string.document_error_file_upload);
        }
    }

    /** The documents among items (the failure lists of CloudAccountHelper hold MTScanDocuments). */
    private static List<MTScanDocument> toDocuments(List<?> items) {
        List<MTScanDocument> result = new ArrayList<>();
        if (items != null) {
            for (Object item : items) {
                if (item instanceof MTScanDocument) {
                    result.add((MTScanDocument) item);
                }
            }
        }
        return result;
    }

    private void show(AlertDialog.Builder builder) {
        // Builders for a finishing or absent activity are dropped without showing.
        if (activity != null && !activity.isFinishing()) {
            builder.show();
        }
    }
}
