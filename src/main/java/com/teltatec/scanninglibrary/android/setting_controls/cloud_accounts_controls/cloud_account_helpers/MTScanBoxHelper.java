/*
 * Wraps Box SDK calls for the scanner's cloud sync: checking and listing folders, uploading,
 * replacing, renaming, moving and deleting files, and reading the settings file. Each public
 * method does its network work off the calling thread, on the app's shared executor or a new
 * Thread. It reports back through the success and failure Handlers passed in, using a Message.obj
 * string such as "file_conflict", "file_upload", "connection" or the authentication key, or a
 * Bundle with "document_id", "settings_id" and "version". The methods chain into each other:
 * uploadFile falls back to createFile when the file is missing, and createFile calls uploadFile to
 * overwrite. renameFile can go through handleOverwriteRequest and deleteFile and then back into
 * renameFile. Box errors pass through handleBoxException, handleBoxErrorJSON, getErrorTag and
 * handleResponseCodeErrors. No mutable state is shared; all context travels in the parameters.
 */
package com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_helpers;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.box.androidsdk.content.BoxApiFile;
import com.box.androidsdk.content.BoxApiFolder;
import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.listeners.ProgressListener;
import com.box.androidsdk.content.models.BoxError;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxIterator;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequestsFile;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.teltatec.scanninglibrary.android.JotNotScannerApplication;
import com.teltatec.scanninglibrary.android.ScannerFileUtils;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccount;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccountHelper;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.JotNotSettingsFileInfo;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_file_picker_controls.CloudAccountFileInfo;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_file_picker_controls.CloudTask;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_file_picker_controls.document_cloud_helpers.DocumentCloudInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * All members are static. Each public method queues its work and returns at once, so callers learn
 * the outcome only through the handlers they pass in. Where dispatchMessage is used, the handler
 * code runs synchronously on the worker thread rather than on the handler's Looper.
 */
public class MTScanBoxHelper {

    /**
     * ERROR_KEY and CODE_KEY are field names read from a Box error JSON by getErrorTag. The other
     * private strings are tag values matched against that result. AUTHENTICATION_ERROR_KEY is
     * public because it is sent to failure handlers as Message.obj.
     */
    private static final String ERROR_KEY = "error";
    public static final String AUTHENTICATION_ERROR_KEY = "authentication";
    private static final String API_UNAVAILABLE = "unavailable";
    private static final String CODE_KEY = "code";
    private static final String FILE_SIZE_LIMIT_EXCEEDED = "file_size_limit_exceeded";
    private static final String STORAGE_LIMIT_EXCEEDED = "storage_limit_exceeded";
    private static final String INVALID_GRANT = "invalid_grant";
    private static final String UPLOAD_FAILED = "upload_failed";
    private static final String UNAUTHORIZED = "unauthorized";
    private static final String SESSION_EXPIRED = "session_expired";
    private static final String ITEM_NAME_USED = "item_name_in_use";
    private static final String NOT_FOUND = "not_found";
    private static final String TRASHED = "trashed";

    /**
     * Private so the class cannot be instantiated; it is used only through its static methods.
     */
    private MTScanBoxHelper(){

    }

    /**
     * Uses a new Thread rather than the executor. Success means only that the folder info request
     * returned without an exception, and the returned folder is ignored. Any BoxException, whether
     * the folder is missing, access is denied or there is no connection, sends the same empty
     * failure message, so the caller cannot tell these causes apart.
     */
    public static void checkFolderExists(final BoxSession session, final String folderId, final Handler successHandler, final Handler failureHandler){
        Thread runnable = new Thread(){
            @Override
            public void run() {
                try{
                    BoxFolder folder = new BoxApiFolder(session).getInfoRequest(folderId).send();
                    successHandler.dispatchMessage(Message.obtain());
                } catch (BoxException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    failureHandler.dispatchMessage(Message.obtain());
                }
            }
        };
        runnable.start();
    }

    public static void createFile(final BoxSession session, final File file, final String parentFolderId, final Handler successHandler, final Handler failureHandler, final boolean settingsFile, final boolean overwrite){
        // The Thread object is only used as a Runnable for the executor and is never started
        // itself; run executes on an executor thread.
        JotNotScannerApplication.getExecutorService().submit(new Thread(){
            @Override
            public void run() {
                String responseId;
                try {
                    // An exact, case-sensitive name match in the parent decides between the
                    // overwrite/conflict path and a fresh upload.
                    BoxFile boxFile = getBoxFile(session, parentFolderId, file.getName());
                    if(boxFile != null){
                        // upload a new version if overwriting, otherwise report the conflict
                        if(overwrite){
                            // Passes the local file's name as the lookup name, an empty version
                            // and overwrite true, so uploadFile skips its SHA-1 conflict check and
                            // uploads a new version of the existing file.
                            uploadFile(session, file.getName(), parentFolderId, file, "", successHandler, failureHandler, true);
                        } else{
                            Message message = Message.obtain();
                            message.obj = "file_conflict";
                            failureHandler.dispatchMessage(message);
                        }
                        // The return ensures that exactly one of the two outcomes above runs, and
                        // that no fresh upload of a duplicate name follows it.
                        return;
                    }

                    FileInputStream stream = new FileInputStream(file);
                    BoxFile uploadedFile = new BoxApiFile(session).getUploadRequest(stream, file.getName(), parentFolderId)
                        .send();
                    // The value reported as the id is the uploaded file's name, not its Box id.
                    // Callers later look files up by name through getBoxFile.
                    responseId = uploadedFile.getName();

                    Bundle args = new Bundle();
                    // A settings upload returns only "settings_id". A document upload also returns
                    // the Box SHA-1 as "version", which uploadFile and renameFile later compare
                    // against the cloud copy to detect conflicts.
                    if(settingsFile){
                        args.putString("settings_id", responseId);
                    } else{
                        args.putString("document_id", responseId);
                        args.putString("version", uploadedFile.getSha1());
                    }
                    Message message = Message.obtain();
                    message.setData(args);
                    successHandler.dispatchMessage(message);
                } catch (IOException e){
                    Message message = Message.obtain();
                    message.obj = "file_upload";
                    failureHandler.dispatchMessage(message);
                } catch (BoxException e) {
                    // Box errors are mapped to a single failure message, such as
                    // "storage_quota_reached", the authentication key or "connection".
                    handleBoxException(e, failureHandler);
                }
            }
        });
    }

    // method for allowing for progress callback on upload
    public static void createFileManually(final BoxSession session, final File file, final String parentFolderId, final Handler successHandler, final Handler failureHandler, final Handler progressHandler, final boolean overwrite){
        // Follows the same flow as createFile but always treats the file as a document, and
        // attaches a progress listener to the fresh upload. When the file already exists and
        // overwrite is set, the work goes to uploadFile, which has no listener, so progressHandler
        // then receives no progress messages.
        JotNotScannerApplication.getExecutorService().submit(new Thread(){
            @Override
            public void run() {
                String responseId;
                try {
                    BoxFile boxFile = getBoxFile(session, parentFolderId, file.getName());
                    if(boxFile != null){
                        // upload a new version if overwriting, otherwise report the conflict
                        if(overwrite){
                            uploadFile(session, file.getName(), parentFolderId, file, "", successHandler, failureHandler, true);
                        } else{
                            Message message = Message.obtain();
                            message.obj = "file_conflict";
                            failureHandler.dispatchMessage(message);
                        }
                        return;
                    }

                    FileInputStream stream = new FileInputStream(file);
                    BoxRequestsFile.UploadFile uploadRequest = new BoxApiFile(session).getUploadRequest(stream, file.getName(), parentFolderId);
                    uploadRequest.setProgressListener(new ProgressListener() {
                        @Override
                        public void onProgressChanged(long progress, long total) {
                            Message message = Message.obtain();
                            // obj carries the bytes sent so far as a Long; the total is not passed
                            // on, so receivers must know the file size themselves.
                            message.obj = progress;
                            // sendMessage queues progress on progressHandler's Looper instead of
                            // running it inline on the upload thread, so slow UI work does not
                            // stall the upload.
                            progressHandler.sendMessage(message);
                        }
                    });

                    BoxFile uploadedFile = uploadRequest.send();
                    responseId = uploadedFile.getName();

                    Bundle args = new Bundle();
                    args.putString("document_id", responseId);
                    args.putString("version", uploadedFile.getSha1());
                    Message message = Message.obtain();
                    message.setData(args);
                    successHandler.dispatchMessage(message);
                } catch (IOException e){
                    Message message = Message.obtain();
                    message.obj = "file_upload";
                    failureHandler.dispatchMessage(message);
                } catch (BoxException e) {
                    handleBoxException(e, failureHandler);
                }
            }
        });
    }

    /**
     * successHandler must be non-null, but failureHandler may be null. Both results use
     * sendEmptyMessage(0), so they are queued on the handlers' Loopers; handleOverwriteRequest
     * depends on this by passing main-Looper handlers.
     */
    public static void deleteFile(final BoxSession session, final String fileId, final Handler successHandler, final Handler failureHandler){
        JotNotScannerApplication.getExecutorService().submit(new Thread(){
            @Override
            public void run() {
                try {
                    new BoxApiFile(session).getDeleteRequest(fileId).send();
                    successHandler.sendEmptyMessage(0);
                } catch (BoxException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    if(failureHandler != null){
                        failureHandler.sendEmptyMessage(0);
                    }
                }
            }
        });
    }

    /**
     * Sends one items request for parentId and returns the first BoxFile whose name equals
     * fileName exactly. A folder with the same name does not count. Returns null when nothing
     * matches, and lets BoxException propagate to the caller's error handling.
     */
    private static BoxFile getBoxFile(BoxSession session, final String parentId, String fileName) throws BoxException {
        BoxApiFolder apiFolder = new BoxApiFolder(session);
        BoxIterator<BoxItem> items = apiFolder.getItemsRequest(parentId).send();

        for(BoxItem item : items){
            if(item instanceof BoxFile){
                BoxFile boxFile = (BoxFile)item;
                if(item.getName().equals(fileName)){
                    return boxFile;
                }
            }
        }

        return null;
    }

    /**
     * The "error" field wins over "code" when both are present. For example,
     * {"code":"item_name_in_use"} yields "item_name_in_use". Empty or invalid JSON throws inside
     * the try and is logged, and like JSON with neither key it yields "", which no case in
     * handleBoxErrorJSON matches.
     */
    private static String getErrorTag(String errorJSON){
        try{
            JSONObject errorObject = new JSONObject(errorJSON);
            if(errorObject.has(ERROR_KEY)){
                return errorObject.optString(ERROR_KEY);
            } else if(errorObject.has(CODE_KEY)){
                return errorObject.optString(CODE_KEY);
            }
        } catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return "";
    }

    /**
     * Runs on a new Thread. Only child folders are collected, and files are skipped.
     */
    public static void getFolders(final BoxSession session, final String folderId, final String parentFolderPath, final Handler successHandler, final Handler failureHandler){
        Thread runnable = new Thread(){
            @Override
            public void run() {
                try {
                    BoxApiFolder apiFolder = new BoxApiFolder(session);
                    List<CloudAccountFileInfo> accountFileInfo = new ArrayList<>();
                    BoxIterator<BoxItem> items = apiFolder.getItemsRequest(folderId).send();

                    for(BoxItem item : items){
                        if(item instanceof BoxFolder){
                            BoxFolder boxFolder = (BoxFolder)item;
                            // The child path is built by appending to the caller's path; for
                            // example, parent "/Scans" and child "Receipts" give
                            // "/Scans/Receipts". The final true marks the entry as a folder for
                            // CloudAccountFileInfo.
                            CloudAccountFileInfo fileInfo = new CloudAccountFileInfo(boxFolder.getName(), boxFolder.getId(), parentFolderPath + "/" + boxFolder.getName(), true);
                            accountFileInfo.add(fileInfo);
                        }
                    }

                    Message message = Message.obtain();
                    message.obj = accountFileInfo;
                    // The list is queued with sendMessage, so the success callback runs on
                    // successHandler's Looper, while failures below run inline through
                    // dispatchMessage.
                    successHandler.sendMessage(message);
                }  catch (BoxException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Message message = Message.obtain();
                    // Only HTTP 401 sets an obj. Every other failure sends a message whose obj is
                    // null, which receivers must accept.
                    if(e.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED){
                        message.obj = AUTHENTICATION_ERROR_KEY;
                    }
                    failureHandler.dispatchMessage(message);
                }
            }
        };
        runnable.start();
    }

    /**
     * Sends exactly one failure message. A known tag is mapped directly. An unknown or empty tag
     * falls back to handleResponseCodeErrors, which either sends its own message or leaves this
     * method to send "file_upload". For example, "storage_limit_exceeded" gives
     * "storage_quota_reached", and an empty tag with response code 0 gives "connection".
     */
    private static void handleBoxErrorJSON(String errorJSON, BoxException e, Handler failureHandler, boolean uploadRequest){
        String errorTag = getErrorTag(errorJSON);

        String failMessage = "";
        switch (errorTag){
            case FILE_SIZE_LIMIT_EXCEEDED:
            case STORAGE_LIMIT_EXCEEDED:
                failMessage = "storage_quota_reached";
                break;
            case INVALID_GRANT:
            case UNAUTHORIZED:
            case API_UNAVAILABLE:
                failMessage = AUTHENTICATION_ERROR_KEY;
                break;
            case UPLOAD_FAILED:
            case SESSION_EXPIRED:
                // uploadRequest chooses between reporting an upload failure and reporting that the
                // target folder is gone.
                if(uploadRequest){
                    failMessage = "file_upload";
                } else{
                    failMessage = "missing_folder";
                }
                break;
            case ITEM_NAME_USED:
                failMessage = "rename_failed";
                break;
        }

        // An empty failMessage means the tag matched no case above.
        if(failMessage.isEmpty()){
            if(!handleResponseCodeErrors(e, failureHandler)){
                failMessage = "file_upload";
            } else{
                // Returning here avoids a second message, because handleResponseCodeErrors has
                // already dispatched one.
                return;
            }
        }

        Message message = Message.obtain();
        message.obj = failMessage;
        failureHandler.dispatchMessage(message);
    }

    /**
     * When the exception carries no BoxError, an empty JSON string is passed on; getErrorTag turns
     * it into "", so classification falls to the HTTP response code.
     */
    private static void handleBoxException(BoxException e, Handler failureHandler){
        String errorJSON = "";
        BoxError error = e.getAsBoxError();
        if(error != null){
            errorJSON = error.toJson();
        }
        handleBoxErrorJSON(errorJSON, e, failureHandler, true);
    }

    // deletes the file already holding the new name, then retries the rename
    public static void handleOverwriteRequest(final BoxSession session, final CloudTask task, final String fileNameToDelete, final String fileNameToRename, final String version, final Handler successHandler, final Handler failureHandler, final CloudAccountHelper helper){
        // The rename collided with an existing file named fileNameToRename. This method deletes
        // the first file in the upload folder with that name and then runs renameFile again. A
        // missing file, a listing error or a failed delete all end as "rename_failed" on
        // failureHandler.
        JotNotScannerApplication.getExecutorService().submit(new Thread(){
            @Override
            public void run() {
                try {
                    BoxApiFolder apiFolder = new BoxApiFolder(session);
                    BoxIterator<BoxItem> items = apiFolder.getItemsRequest(task.account.uploadFolderId).send();

                    boolean folderItemExists = false;
                    for(BoxItem item : items){
                        if(!(item instanceof BoxFile)){
                            continue;
                        }
                        BoxFile boxFile = (BoxFile)item;
                        if(item.getName().equals(fileNameToRename)){
                            folderItemExists = true;
                            // These handlers sit on the main Looper because deleteFile posts with
                            // sendEmptyMessage. The retried renameFile passes
                            // overwriteExistingFile true again, so if the name is taken once more,
                            // another delete-and-retry round starts.
                            Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message message) {
                                    renameFile(session, task, fileNameToDelete, fileNameToRename, version, successHandler, failureHandler, helper, true);
                                    return false;
                                }
                            });
                            Handler failHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message message) {
                                    Message failMessage = Message.obtain();
                                    failMessage.obj = "rename_failed";
                                    failureHandler.dispatchMessage(failMessage);
                                    return false;
                                }
                            });
                            deleteFile(session, boxFile.getId(), handler, failHandler);
                            // Only the first matching file is deleted, and the loop stops so that
                            // the delete and retry are started just once.
                            break;
                        }
                    }

                    // Reached only when no file had the target name, so nothing was deleted and
                    // the rename cannot proceed.
                    if(!folderItemExists){
                        Message failMessage = Message.obtain();
                        failMessage.obj = "rename_failed";
                        failureHandler.dispatchMessage(failMessage);
                    }
                }  catch (BoxException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Message failMessage = Message.obtain();
                    failMessage.obj = "rename_failed";
                    failureHandler.dispatchMessage(failMessage);
                }
            }
        });
    }

    /**
     * Reconciles local documents with a reattached account's folder, which is listed once. A
     * document whose PDF name exists in the folder gets its status stored with the cloud SHA-1,
     * and with "file_conflict" when the local hash differs. A document with no match is handed to
     * helper.uploadDocument. successHandler is queued with sendMessage after all documents are
     * processed.
     */
    public static void handleReaddingAccount(final BoxSession session, final String folderId, final List<MTScanDocument> documents, final CloudAccount account, final CloudAccountHelper helper, final Handler successHandler, final Handler failureHandler){
        JotNotScannerApplication.getExecutorService().submit(new Thread(){
            @Override
            public void run() {
                try {
                    BoxApiFolder apiFolder = new BoxApiFolder(session);
                    List<CloudAccountFileInfo> accountFileInfo = new ArrayList<>();
                    BoxIterator<BoxItem> items = apiFolder.getItemsRequest(folderId).send();

                    for(MTScanDocument document : documents){
                        boolean itemExists = false;
                        for(BoxItem item : items){
                            File documentFile = document.getPDFFile();
                            if(!(item instanceof BoxFile)){
                                continue;
                            }
                            BoxFile boxFile = (BoxFile)item;
                            // compare checksums to tell whether the cloud copy matches the local file
                            if(item.getName().equals(documentFile.getName())){
                                itemExists = true;
                                try {
                                    String fileHash = ScannerFileUtils.computeSha1(documentFile);

                                    // The comparison ignores case, so hex digests that differ only
                                    // in letter case, such as "ab12" and "AB12", count as
                                    // matching.
                                    if(fileHash.equalsIgnoreCase(boxFile.getSha1())){
                                        document.storeDocumentStatus(account, item.getName(), boxFile.getSha1(), "", false);
                                    } else{
                                        document.storeDocumentStatus(account, item.getName(), boxFile.getSha1(), "file_conflict", false);
                                    }
                                } catch (IOException | NoSuchAlgorithmException e){
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    // When hashing fails, the loop moves on to the next item with
                                    // itemExists already true, so this document is neither
                                    // uploaded nor given a status unless a later item with the
                                    // same name succeeds.
                                    continue;
                                }
                                break;
                            }
                        }
                        if(!itemExists){
                            helper.uploadDocument(document, account, false);
                        }
                    }
                    successHandler.sendMessage(Message.obtain());
                }  catch (BoxException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    failureHandler.dispatchMessage(Message.obtain());
                }
            }
        });
    }

    // reports connection, authentication and quota errors; returns whether the error was handled
    private static boolean handleResponseCodeErrors(BoxException e, Handler failureHandler){
        // Response code 0 means no HTTP response arrived and is reported as "connection". For 403,
        // a raw response body exactly equal to one of the two quota tags gives
        // "storage_quota_reached", and any other body, including null, gives the authentication
        // key. Any other code, such as 404 or 500, sends nothing and returns false, leaving the
        // caller to report it.
        boolean handledError = false;
        Message failMessage = Message.obtain();
        int responseCode = e.getResponseCode();
        if(responseCode == 0){
            // no connection
            failMessage.obj = "connection";
            handledError = true;
        } else if(responseCode == HttpURLConnection.HTTP_UNAUTHORIZED){
            // authentication error
            failMessage.obj = AUTHENTICATION_ERROR_KEY;
            handledError = true;
        } else if(responseCode == HttpURLConnection.HTTP_FORBIDDEN){
            String response = e.getResponse();
            if(response != null){
                if(response.equals(STORAGE_LIMIT_EXCEEDED) || response.equals(FILE_SIZE_LIMIT_EXCEEDED)){
                    failMessage.obj = "storage_quota_reached";
                } else{
                    failMessage.obj = AUTHENTICATION_ERROR_KEY;
                }
            } else{
                failMessage.obj = AUTHENTICATION_ERROR_KEY;
            }
            handledError = true;
        }

        if(handledError){
            failureHandler.dispatchMessage(failMessage);
        }

        return handledError;
    }

    /**
     * Finds a file by name in the parent, restores it from trash, and, when continueWithUpload is
     * set, runs uploadFile again with the same arguments. If the lookup returns null, no handler
     * receives any message. On error, obj is the authentication key only for HTTP 401 and null
     * otherwise.
     */
    private static void handleTrashError(final BoxSession session, final String fileName, final String parentFolderId, final File file, final String version, final Handler successHandler, final Handler failureHandler, final boolean continueWithUpload, final boolean overwrite){
        JotNotScannerApplication.getExecutorService().submit(new Thread(){
            @Override
            public void run() {
                try {
                    BoxFile boxFile = getBoxFile(session, parentFolderId, fileName);
                    if(boxFile != null){
                        BoxApiFile api = new BoxApiFile(session);
                        BoxFile restoredFile = api.getRestoreTrashedFileRequest(boxFile.getId()).send();
                        if(continueWithUpload){
                            uploadFile(session, fileName, parentFolderId, file, version, successHandler, failureHandler, overwrite);
                        }
                    }
                }  catch (BoxException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Message message = Message.obtain();
                    if(e.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED){
                        message.obj = AUTHENTICATION_ERROR_KEY;
                    }
                    failureHandler.dispatchMessage(message);
                }
            }
        });
    }

    /**
     * Moves each document's PDF, found by name, from one folder to another. successHandler is
     * never called. Each failed move sends its own failure message, so failureHandler may get
     * several in one run.
     */
    public static void moveFiles(final BoxSession session, final List<MTScanDocument> documents, final String fromFolderId, final String toFolderId, final CloudTask task, final Handler successHandler, final Handler failureHandler){
        JotNotScannerApplication.getExecutorService().submit(new Thread(){
            @Override
            public void run() {
                BoxFile boxFile;
                List<MTScanDocument> succeededDocuments = new ArrayList<>();
                for(MTScanDocument document : documents){
                    try {
                        boxFile = getBoxFile(session, fromFolderId, document.getPDFFile().getName());
                        // A document absent from the source folder is skipped without a message,
                        // and it is left out of succeededDocuments, so the final pass marks it
                        // with "file_upload".
                        if(boxFile == null){
                            continue;
                        }

                        BoxApiFile apiFile = new BoxApiFile(session);
                        apiFile.getMoveRequest(boxFile.getId(), toFolderId).send();

                        // mark file as succeeded
                        succeededDocuments.add(document);
                    }  catch (BoxException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        handleBoxException(e, failureHandler);
                    }
                }

                // Every document not moved keeps its known version for this account, or null when
                // there is no cloud info, and is flagged "file_upload". The contains check relies
                // on MTScanDocument equality.
                for(MTScanDocument document : documents){
                    if(!succeededDocuments.contains(document)){
                        DocumentCloudInfo documentCloudInfo = document.getDocumentCloudInfo(task.account.accountName, task.account.accountType);
                        document.storeDocumentStatus(task.account, document.getName(true), documentCloudInfo != null ? documentCloudInfo.version : null, "file_upload", false);
                    }
                }
            }
        });
    }

    /**
     * Moves the account's upload folder under a new parent and optionally renames it. The new
     * folder id is reported as Message.obj.
     */
    public static void moveFolder(final BoxSession session, final String newFolderId, final String newFolderName, final CloudTask task, final Handler successHandler, final Handler failureHandler){
        JotNotScannerApplication.getExecutorService().submit(new Thread(){
            @Override
            public void run() {
                String targetFolderId = newFolderId;
                if(newFolderId.isEmpty()){
                    // Box uses "0" as the id of the user's root folder, so an empty target id
                    // moves the folder to the top level.
                    targetFolderId = "0"; // root folder
                }
                try {
                    BoxApiFolder apiFolder = new BoxApiFolder(session);
                    BoxFolder movedFolder = apiFolder.getMoveRequest(task.account.uploadFolderId, targetFolderId).send();
                    String finalFolderId = movedFolder.getId();
                    // The rename request is sent only when a non-empty name differs from the
                    // stored upload folder name. The id is read again from the rename response.
                    if(!newFolderName.isEmpty() && !task.account.uploadFolderName.equals(newFolderName)){
                        movedFolder = apiFolder.getRenameRequest(movedFolder.getId(), newFolderName).send();
                        finalFolderId = movedFolder.getId();
                    }
                    Message message = Message.obtain();
                    message.obj = finalFolderId;
                    successHandler.dispatchMessage(message);
                }  catch (BoxException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    handleBoxException(e, failureHandler);
                }
            }
        });
    }

    /**
     * Renames a document in the account's upload folder, after checking that the cloud copy still
     * has the known version. Success returns "document_id" set to the new name.
     */
    public static void renameFile(final BoxSession session, final CloudTask task, final String fileToRename, final String toNewName, final String version, final Handler successHandler, final Handler failureHandler, final CloudAccountHelper helper, final boolean overwriteExistingFile){
        JotNotScannerApplication.getExecutorService().submit(new Thread(){
            @Override
            public void run() {
                try {
                    BoxFile boxFile = getBoxFile(session, task.account.uploadFolderId, fileToRename);
                    // With no file under the old name, the rename cannot be done in the cloud. The
                    // local cloud info for this account is pointed at the new name, and the
                    // document goes through the normal upload flow; neither handler is called on
                    // this path.
                    if(boxFile == null){
                        boolean foundInfo = false;
                        // fill in correct id and run through upload flow
                        for(DocumentCloudInfo info : task.document.getDocumentInfoList()){
                            if(info.accountId.equals(task.account.accountName) && info.accountType.equals(task.account.accountType)){
                                info.documentId = toNewName;
                                info.needsRenameUpdate = false;
                                foundInfo = true;
                                break;
                            }
                        }
                        if(foundInfo){
                            // The info list is saved only when an entry for this account and type
                            // was actually changed.
                            task.document.updateCurrentInfoList();
                        }
                        helper.uploadDocument(task.document, task.account, false);
                        return;
                    }

                    // report a conflict if the cloud version differs from the known one
                    if(boxFile.getSha1() != null && !boxFile.getSha1().equalsIgnoreCase(version)){
                        Message message = Message.obtain();
                        message.obj = "file_conflict";
                        failureHandler.dispatchMessage(message);
                        return;
                    }

                    BoxFile uploadedFile = new BoxApiFile(session)
                        .getRenameRequest(boxFile.getId(), toNewName)
                        .send();

                    Bundle args = new Bundle();
                    args.putString("document_id", toNewName);
                    Message message = Message.obtain();
                    message.setData(args);
                    successHandler.dispatchMessage(message);
                }  catch (BoxException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    BoxError error = e.getAsBoxError();
                    if(error != null){
                        String errorJSON = error.toJson();
                        String errorTag = getErrorTag(errorJSON);
                        // A name collision either starts the delete-and-retry overwrite path or,
                        // without permission to overwrite, fails as "rename_failed".
                        if(errorTag.equals(ITEM_NAME_USED)){
                            if(overwriteExistingFile){
                                handleOverwriteRequest(session, task, fileToRename, toNewName, version, successHandler, failureHandler, helper);
                            } else{
                                Message failMessage = Message.obtain();
                                failMessage.obj = "rename_failed";
                                failureHandler.dispatchMessage(failMessage);
                            }
                        } else{
                            handleBoxException(e, failureHandler);
                        }
                    } else{
                        // Without a BoxError, only response code 0 sends a message. Any other code
                        // leaves both handlers without a message.
                        if(e.getResponseCode() == 0){
                            // no connection
                            Message message = Message.obtain();
                            message.obj = "connection";
                            failureHandler.dispatchMessage(message);
                        }
                    }
                }
            }
        });
    }

    /**
     * Renames the account's upload folder in place, reports the returned folder id as Message.obj,
     * and maps failures through handleBoxException.
     */
    public static void renameFolder(final BoxSession session, final String newFolderName, final CloudTask task, final Handler successHandler, final Handler failureHandler){
        JotNotScannerApplication.getExecutorService().submit(new Thread(){
            @Override
            public void run() {
                try {
                    BoxFolder renamedFolder = new BoxApiFolder(session)
                            .getRenameRequest(task.account.uploadFolderId, newFolderName).send();
                    Message message = Message.obtain();
                    message.obj = renamedFolder.getId();
                    successHandler.dispatchMessage(message);
                }  catch (BoxException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    handleBoxException(e, failureHandler);
                }
            }
        });
    }

    /**
     * fileNameToDelete is the name looked up in the parent. When no file has that name, the work
     * goes to createFile with the same overwrite flag. Otherwise a new version of the existing
     * file is uploaded, unless a version mismatch must be reported as a conflict.
     */
    public static void uploadFile(final BoxSession session, final String fileNameToDelete, final String parentFolderId, final File file, final String version, final Handler successHandler, final Handler failureHandler, final boolean overwrite){
        JotNotScannerApplication.getExecutorService().submit(new Thread(){
            @Override
            public void run() {
                String responseId;
                // The settings file is recognised only by this exact name. It skips the conflict
                // check and reports "settings_id" instead of "document_id" and "version".
                boolean isSettingsFile = fileNameToDelete.equals(".jotnotsettings");
                try {
                    // tries to find file and replace or upload file from scratch
                    BoxFile boxFile = getBoxFile(session, parentFolderId, fileNameToDelete);
                    if(boxFile == null){
                        createFile(session, file, parentFolderId, successHandler, failureHandler, isSettingsFile, overwrite);
                        return;
                    }

                    FileInputStream stream = new FileInputStream(file);
                    BoxApiFile boxFileApi = new BoxApiFile(session);
                    // For example, with version "abc" and cloud SHA-1 "ABC" the upload goes ahead.
                    // With cloud SHA-1 "def" and overwrite false, "file_conflict" is reported and
                    // nothing is uploaded.
                    if(!isSettingsFile && boxFile.getSha1() != null && !boxFile.getSha1().equalsIgnoreCase(version) && !overwrite){
                        Message message = Message.obtain();
                        message.obj = "file_conflict";
                        failureHandler.dispatchMessage(message);
                    } else{
                        BoxFile newVersion = boxFileApi.getUploadNewVersionRequest(stream, boxFile.getId())
                                .send();
                        responseId = newVersion.getName();

                        Bundle args = new Bundle();
                        if(isSettingsFile){
                            args.putString("settings_id", responseId);
                        } else{
                            args.putString("document_id", responseId);
                            args.putString("version", newVersion.getSha1());
                        }

                        Message message = Message.obtain();
                        message.setData(args);
                        successHandler.dispatchMessage(message);
                    }
                } catch (IOException e){
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Message message = Message.obtain();
                    message.obj = "file_upload";
                    failureHandler.dispatchMessage(message);
                } catch (BoxException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    BoxError error = e.getAsBoxError();
                    if(error != null){
                        String errorJSON = error.toJson();
                        String errorTag = getErrorTag(errorJSON);
                        // A vanished file is uploaded as new with overwrite false. A trashed file
                        // is restored, and then the whole upload is tried again through
                        // handleTrashError.
                        if(errorTag.equals(NOT_FOUND)){
                            createFile(session, file, parentFolderId, successHandler, failureHandler, isSettingsFile, false);
                        } else if(errorTag.equals(TRASHED)){
                            handleTrashError(session, fileNameToDelete, parentFolderId, file, version, successHandler, failureHandler, true, overwrite);
                        } else{
                            handleBoxException(e, failureHandler);
                        }
                    } else {
                        // With no BoxError and a response code that handleResponseCodeErrors does
                        // not handle, an empty lookup name falls back to a fresh document upload;
                        // otherwise "file_upload" is reported.
                        if(!handleResponseCodeErrors(e, failureHandler)) {
                            if(fileNameToDelete.isEmpty()){
                                createFile(session, file, parentFolderId, successHandler, failureHandler, false, false);
                            } else{
                                Message message = Message.obtain();
                                message.obj = "file_upload";
                                failureHandler.dispatchMessage(message);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Downloads the settings file with the given id into the local File, then reopens that file
     * and parses it with helper.getJotNotSettingsInfo. Success returns the id and the parsed info
     * as a Parcelable in the Bundle. Box and IO failures both send an empty failure message.
     */
    public static void verifyJotNotSettingsWithId(final BoxSession session, final String settingsFileId, final File file, final CloudAccountHelper helper, final Handler successHandler, final Handler failureHandler){
        JotNotScannerApplication.getExecutorService().submit(new Thread(){
            @Override
            public void run() {
                try {
                    new BoxApiFile(session)
                    .getDownloadRequest(file, settingsFileId).send();
                    FileInputStream stream = new FileInputStream(file);
                    JotNotSettingsFileInfo info = helper.getJotNotSettingsInfo(stream);
                    Bundle args = new Bundle();
                    args.putString("settings_id", settingsFileId);
                    args.putParcelable("info", info);
                    Message message = Message.obtain();
                    message.setData(args);
                    successHandler.dispatchMessage(message);
                }  catch (BoxException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    failureHandler.dispatchMessage(Message.obtain());
                } catch (IOException e){
                    FirebaseCrashlytics.getInstance().recordException(e);
                    failureHandler.dispatchMessage(Message.obtain());
                }
            }
        });
    }

    /**
     * Runs on a new Thread and searches only the root folder "0" for a file named
     * ".jotnotsettings"; subfolders are not searched. If it is found, verifyJotNotSettingsWithId
     * reports the result. If it is absent, an empty failure message is sent.
     */
    public static void verifySettingsWithName(final BoxSession session, final File file, final CloudAccountHelper helper, final Handler successHandler, final Handler failureHandler){
        Thread runnable = new Thread(){
            @Override
            public void run() {
                try {
                    BoxApiFolder apiFolder = new BoxApiFolder(session);
                    List<CloudAccountFileInfo> accountFileInfo = new ArrayList<>();
                    BoxIterator<BoxItem> items = apiFolder.getItemsRequest("0").send();

                    boolean folderItemExists = false;
                    for(BoxItem item : items){
                        if(!(item instanceof BoxFile)){
                            continue;
                        }
                        BoxFile boxFile = (BoxFile)item;
                        if(item.getName().equals(".jotnotsettings")){
                            folderItemExists = true;
                            // The break stops after the first match, so only one download is
                            // started even if several entries share the name.
                            verifyJotNotSettingsWithId(session, boxFile.getId(), file, helper, successHandler, failureHandler);
                            break;
                        }
                    }

                    if(!folderItemExists){
                        failureHandler.dispatchMessage(Message.obtain());
                    }
                }  catch (BoxException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    failureHandler.dispatchMessage(Message.obtain());
                }
            }
        };
        runnable.start();
    }
}
