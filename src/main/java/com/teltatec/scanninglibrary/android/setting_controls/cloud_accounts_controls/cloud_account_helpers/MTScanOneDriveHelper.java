/*
 * Wraps a OneDrive SDK client to upload, overwrite, rename, move, delete and list drive items, and
 * to download and parse a settings file. The methods that call the service hand their work to a
 * new thread or to the application's shared executor, except getSubDirectories, which issues its
 * request from the caller's thread. They report back through caller-supplied success and failure
 * Handlers. Failure messages carry a string code, either a literal such as "file_conflict" or one
 * mapped by getCloudErrorFromException through handleError. Uploads go from createFile to a lookup
 * of the target folder, then to either a chunked upload session or uploadFile's in-place
 * overwrite. Rename and move flows chain further calls through intermediate Handlers.
 */
package com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_helpers;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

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
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.concurrency.IProgressCallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.OneDriveErrorCodes;
import com.onedrive.sdk.extensions.ChunkedUploadSessionDescriptor;
import com.onedrive.sdk.extensions.IItemCollectionPage;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;
import com.onedrive.sdk.extensions.ItemReference;
import com.onedrive.sdk.generated.BaseItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class MTScanOneDriveHelper {

    /**
     * Name of the settings file kept in the drive root. getOneDriveFile never returns an item with
     * this name, and a successful upload under this name reports "settings_id" instead of
     * "document_id" and "version".
     */
    private static String ONEDRIVE_SETTINGS_FILENAME = ".jotnotsettings";
    /**
     * Private constructor: the class is used only through its static methods.
     */
    private MTScanOneDriveHelper() {
    }

    /**
     * Fetches item metadata by id on a new thread, so any successful response means the id still
     * resolves. A failure is recorded to Crashlytics and sent as an empty message with what 0; the
     * error is not classified.
     */
    public static void checkFileExists(final IOneDriveClient oneDriveClient, final String fileId, final Handler success, final Handler failure) {
        Thread thread = new Thread(){
            public void run() {
                oneDriveClient.getDrive().getItems(fileId).buildRequest().get(new ICallback<Item>() {
                    @Override
                    public void success(final Item result) {
                        Message msg = Message.obtain();
                        // dispatchMessage runs the success handler at once on the SDK callback
                        // thread. The failure path below instead uses sendEmptyMessage, which
                        // queues to the handler's looper.
                        success.dispatchMessage(msg);
                    }

                    @Override
                    public void failure(ClientException ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        failure.sendEmptyMessage(0);
                    }
                });
            }
        };

        thread.start();
    }

    /**
     * Uploads a local file into folderId, where an empty folderId means the drive root. With a
     * null or empty id, the file's own name is used and the folder is checked for a same-named
     * file first. With a non-empty id, the work goes straight to uploadFile, which overwrites an
     * existing item by name and version. Success messages carry a Bundle. Failure messages carry a
     * string code.
     */
    public static void createFile(final IOneDriveClient oneDriveClient, final String id, final File fileToUpload, final String folderId, final String version, final Handler success, final Handler failure, final boolean overrideConflict) {
        // Work runs on the application's shared executor. The Thread object is used only as a
        // Runnable, so it is never started on its own.
        ExecutorService executorService = JotNotScannerApplication.getExecutorService();
        executorService.submit(new Thread(){
            public void run() {

                try {
                    // Create a stream from an existing file
                    String fileId = id;
                    boolean shouldCheckExistence = false;
                    // Example: id "" and a file named "scan.pdf" give fileId "scan.pdf" and turn
                    // on the existence check. uploadFile calls back into createFile with "" when
                    // it finds nothing, so that second call always takes this branch and the
                    // recursion ends.
                    if (fileId == null || fileId.isEmpty()) {
                        fileId = fileToUpload.getName();
                        shouldCheckExistence = true;
                    }

                    if (!shouldCheckExistence) {
                        uploadFile(oneDriveClient, fileId, fileToUpload, folderId, version, success, failure, overrideConflict);

                        return;
                    }

                    final String finalId = fileId;
                    // The stream is opened before the lookup. A missing local file throws here and
                    // reaches the outer catch, which reports "file_upload".
                    final FileInputStream stream = new FileInputStream(fileToUpload);
                    BaseItem fileResult = null;
                    try {
                        // Blocking listing of the target folder's first page. A ClientException is
                        // mapped with isFileUpload true, so ItemNotFound becomes "file_upload",
                        // not "missing_folder".
                        fileResult = getOneDriveFile(oneDriveClient, folderId, finalId);
                    } catch (ClientException ex) {
                        handleError(ex, failure, true);
                        return;
                    }

                    // A same-named file already exists. Without overrideConflict the caller gets
                    // "file_conflict". With it, uploadFile gets overrideConflict true and replaces
                    // the content whatever the remote hash is.
                    if (fileResult != null && fileResult.name.equals(finalId) && !fileResult.name.equals(ONEDRIVE_SETTINGS_FILENAME)) {
                        if (overrideConflict) {
                            uploadFile(oneDriveClient, fileId, fileToUpload, folderId, version, success, failure, true);
                            return;
                        }

                        Message msg = Message.obtain();
                        msg.obj = "file_conflict";
                        failure.dispatchMessage(msg);

                        return;
                    }

                    // Receives the chunked upload's outcome. Its success handler reports the name
                    // as the document id, so later renames and lookups match remote items by file
                    // name.
                    IProgressCallback<Item> callback = new IProgressCallback<Item>() {
                        @Override
                        public void success(final Item result) {
                            Bundle resultBundle = new Bundle();
                            if (finalId.equals(ONEDRIVE_SETTINGS_FILENAME)) {
                                resultBundle.putString("settings_id", finalId);
                            } else {
                                resultBundle.putString("document_id", finalId);
                                // The version stored for the document is the SHA-1 the service
                                // computed for the uploaded content. uploadFile and renameFile
                                // later compare a caller-supplied version against this remote
                                // hash.
                                resultBundle.putString("version", result.file.hashes.sha1Hash);
                            }

                            Message msg = Message.obtain();
                            msg.setData(resultBundle);
                            success.dispatchMessage(msg);
                        }

                        @Override
                        public void failure(ClientException ex) {
                            handleError(ex, failure, true);
                        }

                        @Override
                        public void progress(long l, long l1) {

                        }
                    };

                    try {
                        // folderId must be non-null. An empty string targets the root's children,
                        // any other value the children of that folder item.
                        if (folderId.isEmpty()) {
                            // Creates an upload session for a child named finalId, then the upload
                            // provider sends the stream in chunks, passing the file length cast to
                            // int as the size. The outcome goes to callback.
                            oneDriveClient.getDrive()
                                    .getRoot()
                                    .getChildren()
                                    .byId(finalId)
                                    .getCreateSession(new ChunkedUploadSessionDescriptor())
                                    .buildRequest()
                                    .post()
                                    .createUploadProvider(oneDriveClient, stream, (int) fileToUpload.length(), Item.class)
                                    .upload(null, callback);
                        } else {
                            oneDriveClient.getDrive()
                                    .getItems(folderId)
                                    .getChildren()
                                    .byId(finalId)
                                    .getCreateSession(new ChunkedUploadSessionDescriptor())
                                    .buildRequest()
                                    .post()
                                    .createUploadProvider(oneDriveClient, stream, (int) fileToUpload.length(), Item.class)
                                    .upload(null, callback);
                        }

                    } catch (IOException e) {
                        // An IOException raised while posting the session or uploading is reported
                        // as the fixed code "file_upload" rather than being mapped.
                        Message msg = Message.obtain();
                        msg.obj = "file_upload";
                        failure.dispatchMessage(msg);
                    } catch (ClientException e) {
                        handleError(e, failure, true);
                    }
                } catch (IOException e) {
                    // Reached when opening the local file fails, before any request is made.
                    Message msg = Message.obtain();
                    msg.obj = "file_upload";
                    failure.dispatchMessage(msg);
                }
            }
        });
    }

    /**
     * Same flow as createFile's existence-check path, except that the remote name is always the
     * local file name and upload progress is logged. There is no branch that hands a
     * caller-supplied id to uploadFile first.
     */
    public static void createFileManually(final IOneDriveClient oneDriveClient, final File fileToUpload, final String folderId, final String version, final Handler success, final Handler failure, final boolean overrideConflict, Handler handler) {
        ExecutorService executorService = JotNotScannerApplication.getExecutorService();
        executorService.submit(new Thread(){
            public void run() {

                try {
                    // Create a stream from an existing file
                    final String finalId = fileToUpload.getName();
                    final FileInputStream stream = new FileInputStream(fileToUpload);
                    BaseItem fileResult = null;
                    try {
                        fileResult = getOneDriveFile(oneDriveClient, folderId, finalId);
                    } catch (ClientException ex) {
                        handleError(ex, failure, true);
                        return;
                    }

                    // A same-named remote file means a conflict. overrideConflict selects
                    // uploadFile's forced overwrite; otherwise the caller gets "file_conflict".
                    if (fileResult != null && fileResult.name.equals(finalId) && !fileResult.name.equals(ONEDRIVE_SETTINGS_FILENAME)) {
                        if (overrideConflict) {
                            uploadFile(oneDriveClient, finalId, fileToUpload, folderId, version, success, failure, true);
                            return;
                        }

                        Message msg = Message.obtain();
                        msg.obj = "file_conflict";
                        failure.dispatchMessage(msg);

                        return;
                    }

                    // Success reports the local file name as document_id plus the service's SHA-1
                    // as version, or only settings_id for the settings file name.
                    IProgressCallback<Item> callback = new IProgressCallback<Item>() {
                        @Override
                        public void success(final Item result) {
                            Bundle resultBundle = new Bundle();
                            if (finalId.equals(ONEDRIVE_SETTINGS_FILENAME)) {
                                resultBundle.putString("settings_id", finalId);
                            } else {
                                resultBundle.putString("document_id", finalId);
                                resultBundle.putString("version", result.file.hashes.sha1Hash);
                            }

                            Message msg = Message.obtain();
                            msg.setData(resultBundle);
                            success.dispatchMessage(msg);
                        }

                        @Override
                        public void failure(ClientException ex) {
                            handleError(ex, failure, true);
                        }

                        @Override
                        public void progress(long l, long l1) {

                            // Logs both values the upload provider passes on each progress report.
                            Log.i("onedrive_progress", "" + l);
                            Log.i("onedrive_progress", "" + l1);
                        }
                    };

                    try {
                        if (folderId.isEmpty()) {
                            // An empty folderId starts the upload session under the drive root;
                            // otherwise it starts under the given folder item.
                            oneDriveClient.getDrive()
                                    .getRoot()
                                    .getChildren()
                                    .byId(finalId)
                                    .getCreateSession(new ChunkedUploadSessionDescriptor())
                                    .buildRequest()
                                    .post()
                                    .createUploadProvider(oneDriveClient, stream, (int) fileToUpload.length(), Item.class)
                                    .upload(null, callback);
                        } else {
                            oneDriveClient.getDrive()
                                    .getItems(folderId)
                                    .getChildren()
                                    .byId(finalId)
                                    .getCreateSession(new ChunkedUploadSessionDescriptor())
                                    .buildRequest()
                                    .post()
                                    .createUploadProvider(oneDriveClient, stream, (int) fileToUpload.length(), Item.class)
                                    .upload(null, callback);
                        }

                    } catch (IOException e) {
                        // Session or upload I/O errors are reported as "file_upload".
                        Message msg = Message.obtain();
                        msg.obj = "file_upload";
                        failure.dispatchMessage(msg);
                    } catch (ClientException e) {
                        handleError(e, failure, true);
                    }
                } catch (IOException e) {
                    Message msg = Message.obtain();
                    msg.obj = "file_upload";
                    failure.dispatchMessage(msg);
                }
            }
        });
    }

    /**
     * Deletes an item by id on the shared executor. Both outcomes use sendEmptyMessage, so they
     * are queued to each handler's looper; handleRenameOverwrite relies on this to reach its
     * main-looper handlers. A failure is recorded but not classified.
     */
    public static void deleteFile(final IOneDriveClient oneDriveClient, final String fileId, final Handler success, final Handler failure) {
        Thread thread = new Thread(){
            public void run() {
                oneDriveClient.getDrive().getItems(fileId).buildRequest().delete(new IProgressCallback<Void>() {
                    @Override
                    public void success(Void result) {
                        success.sendEmptyMessage(0);
                    }

                    @Override
                    public void failure(ClientException ex) {
                        // The exception is only recorded; the failure message carries no error
                        // code.
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        failure.sendEmptyMessage(0);
                    }

                    @Override
                    public void progress(long l, long l1) {

                    }
                });
            }
        };
        ExecutorService executorService = JotNotScannerApplication.getExecutorService();
        executorService.submit(thread);
    }

    /**
     * Maps a ClientException to one of the string codes shown to callers. The checks run in order,
     * so a missing connection yields "connection" whatever the error code is. Example:
     * ItemNotFound while online gives "file_upload" when isFileUpload is true and "missing_folder"
     * when it is false. Unmatched codes give "general".
     */
    public static String getCloudErrorFromException(ClientException ex, boolean isFileUpload) {
        String cloudError = "";
        // MTScanConnectionReceiver.isInternetAvailable() is checked first, so the exception's own
        // code is not consulted when it returns false.
        if (!MTScanConnectionReceiver.isInternetAvailable()) {
            cloudError = "connection";
            return cloudError;
        }
        // Permission and sign-in codes all map to "authentication". moveFiles stops its whole
        // batch only for this code.
        if (ex.isError(OneDriveErrorCodes.AccessDenied) || ex.isError(OneDriveErrorCodes.AccessRestricted) || ex.isError(OneDriveErrorCodes.NotAllowed) || ex.isError(OneDriveErrorCodes.Unauthenticated)) {
            cloudError = "authentication";
            return cloudError;
        }
        // Upload-session failures and a missing item share a code, chosen by whether the caller
        // was uploading.
        if (ex.isError(OneDriveErrorCodes.UploadSessionFailed) || ex.isError(OneDriveErrorCodes.UploadSessionIncomplete) || ex.isError(OneDriveErrorCodes.UploadSessionIncomplete) || ex.isError(OneDriveErrorCodes.ItemNotFound)) {
            cloudError = isFileUpload ? "file_upload" : "missing_folder";
            return cloudError;
        }
        // An unavailable service is treated like a lost connection.
        if (ex.isError(OneDriveErrorCodes.ServiceNotAvailable)) {
            cloudError = "connection";
            return cloudError;
        }
        // Any size or item-count limit maps to "storage_quota_reached".
        if (ex.isError(OneDriveErrorCodes.MaxFileSizeExceeded) || ex.isError(OneDriveErrorCodes.MaxDocumentCountExceeded) || ex.isError(OneDriveErrorCodes.MaxFolderCountExceeded) || ex.isError(OneDriveErrorCodes.MaxItemCountExceeded)) {
            cloudError = "storage_quota_reached";
            return cloudError;
        }

        cloudError = "general";
        return cloudError;
    }

    /**
     * Lists only folders directly under the root from the first page; paths are built as "/" plus
     * the name, e.g. "Scans" becomes "/Scans". The list is posted with sendMessage, so the folder
     * screens get it on their own thread.
     */
    public static void getFolders(final IOneDriveClient oneDriveClient, final Handler success, final Handler failure) {
        Thread thread = new Thread(){
            public void run() {
                // A new thread only issues the request; the SDK delivers the result to the
                // callback.
                oneDriveClient.getDrive().getRoot().getChildren().buildRequest().get(new ICallback<IItemCollectionPage>() {
                        @Override
                        public void success(final IItemCollectionPage result) {
                            List<CloudAccountFileInfo> fileList = new ArrayList<CloudAccountFileInfo>();
                            for (Item file : result.getCurrentPage()) {
                                // Only items with a folder facet are kept; files are skipped.
                                if (file.folder != null) {
                                    String folderPath = "/" + file.name;
                                    CloudAccountFileInfo folderInfo = new CloudAccountFileInfo(file.name, file.id, folderPath, true);
                                    fileList.add(folderInfo);
                                }
                            }

                            Message msg = Message.obtain();
                            msg.obj = fileList;
                            success.sendMessage(msg);
                        }

                        @Override
                        public void failure(ClientException ex) {
                            FirebaseCrashlytics.getInstance().recordException(ex);
                            // Mapped with isFileUpload false, so ItemNotFound becomes
                            // "missing_folder".
                            handleError(ex, failure, false);
                        }
                    });
            }
        };
        thread.start();
    }

    /**
     * Blocking lookup of a file named fileId among the first page of children of folderId, or of
     * the root when folderId is empty. Folders are skipped and the settings file name never
     * matches, so asking for that name always returns null. A ClientException from the request
     * propagates to the caller.
     */
    private static Item getOneDriveFile(final IOneDriveClient oneDriveClient, final String folderId, final String fileId) {
        IItemCollectionPage fileResults;
        if (folderId.isEmpty()) {
            fileResults = oneDriveClient.getDrive().getRoot().getChildren().buildRequest().get();
        } else {
            fileResults = oneDriveClient.getDrive().getItems(folderId).getChildren().buildRequest().get();
        }

        for (Item file : fileResults.getCurrentPage()) {
            if (file.file != null) {
                // The name comparison is exact and case-sensitive.
                if (file.name.equals(fileId) && !file.name.equals(ONEDRIVE_SETTINGS_FILENAME)) {
                    return file;
                }
            }
        }

        return null;
    }

    /**
     * Issues the request on the calling thread; each child folder path is the parent path plus "/"
     * and the name, e.g. "/Scans" and "2020" give "/Scans/2020". The list is posted with
     * sendMessage, as getFolders posts it.
     */
    public static void getSubDirectories(final IOneDriveClient oneDriveClient, final String currentFolderId, final String currentPath, final Handler success, final Handler failure) {
        // Filled inside the callback and then sent as the message object.
        final List<CloudAccountFileInfo> tempFileInfo = new ArrayList<>();
        oneDriveClient.getDrive().getItems(currentFolderId).getChildren().buildRequest().get(new ICallback<IItemCollectionPage>() {
            @Override
            public void success(final IItemCollectionPage result) {
                for (Item folder : result.getCurrentPage()) {
                    // Only entries with a folder facet become CloudAccountFileInfo rows; files are
                    // not listed.
                    if (folder.folder != null) {
                        String folderPath = currentPath + "/" + folder.name;
                        CloudAccountFileInfo toAddSubDir = new CloudAccountFileInfo(folder.name, folder.id, folderPath, true);
                        tempFileInfo.add(toAddSubDir);
                    }
                }
                Message msg = Message.obtain();
                msg.obj = tempFileInfo;
                success.sendMessage(msg);
            }

            @Override
            public void failure(ClientException ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                // Mapped with isFileUpload false, so a deleted folder id reports "missing_folder".
                handleError(ex, failure, false);
            }
        });
    }

    /**
     * Maps the exception to a code and hands it to failure as msg.obj through dispatchMessage. The
     * failure handler therefore runs synchronously on the current thread, not on its looper.
     */
    static void handleError(ClientException ex, Handler failure, boolean isFileUpload) {
        String cloudError = getCloudErrorFromException(ex, isFileUpload);

        Message msg = Message.obtain();
        msg.obj = cloudError;
        failure.dispatchMessage(msg);
    }

    /**
     * Reconciles local documents with the files already in parentId after an account is added
     * again. Each document's PDF is looked up by name among the folder's first page of files. A
     * name match stores the status "" when the local SHA-1 equals the remote one, or
     * "file_conflict" when it differs. A document with no match is handed to
     * helperToUse.uploadDocument. Success is sent once every document has been visited.
     */
    public static void handleReaddingAccount(final IOneDriveClient oneDriveClient, final CloudAccount currentAccount, final String parentId, final List<MTScanDocument> documentList, final CloudAccountHelper helperToUse, final Handler success, final Handler failure) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                oneDriveClient.getDrive().getItems(parentId).getChildren().buildRequest().get(new ICallback<IItemCollectionPage>() {
                    @Override
                    public void success(final IItemCollectionPage result) {
                        for (MTScanDocument doc : documentList) {
                            File docPdf = doc.getPDFFile();
                            // Cleared as soon as a remote file has the same name, before hashing.
                            // If hashing then throws, the loop moves on with shouldUpload still
                            // false, so that document is neither given a status nor uploaded here.
                            boolean shouldUpload = true;
                            for (Item file : result.getCurrentPage()) {
                                if (file.file != null) {
                                    if (file.name.equals(docPdf.getName())) {
                                        shouldUpload = false;
                                        String sha1;
                                        try {
                                            sha1 = ScannerFileUtils.computeSha1(docPdf);
                                            // Exact, case-sensitive comparison between the local
                                            // hash and the service's sha1Hash.
                                            if (sha1.equals(file.file.hashes.sha1Hash)) {
                                                doc.storeDocumentStatus(currentAccount, file.name, sha1, "", false);
                                            } else {
                                                // Conflict, file was uploaded but different version
                                                doc.storeDocumentStatus(currentAccount, file.name, sha1, "file_conflict", false);
                                            }

                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            continue;
                                        } catch (NoSuchAlgorithmException e) {
                                            e.printStackTrace();
                                            continue;
                                        }

                                        // Stops at the first same-named remote file for this
                                        // document.
                                        break;
                                    }
                                }
                            }

                            if (shouldUpload) {
                                // Upload pdf
                                helperToUse.uploadDocument(doc, currentAccount, false);
                            }
                        }

                        // Sent after the loop returns, with an empty message.
                        success.dispatchMessage(Message.obtain());
                    }

                    @Override
                    public void failure(ClientException ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        // A listing failure sends an empty message, so the caller cannot see which
                        // error occurred.
                        failure.dispatchMessage(Message.obtain());
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Clears a name clash during a rename. It looks up a file named newFileName in the account's
     * upload folder and deletes it if found. It then reruns renameFile with overwriteConflict true
     * and the success and failure handlers it was given. If no clashing file is found, or the
     * delete fails, failure gets an empty message; a lookup error is mapped by handleError
     * instead.
     */
    static void handleRenameOverwrite(final IOneDriveClient oneDriveClient, final CloudTask task, final String fileId, final String newFileName, final String filePath, final Handler success, final Handler failure, final String fileVersion, final CloudAccountHelper helper) {
        // Bound to the main looper, because deleteFile posts with sendEmptyMessage. This handler
        // therefore runs on the main thread, and renameFile moves the network work back onto the
        // executor.
        final Handler confirmSuccess = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                renameFile(oneDriveClient, task, fileId, newFileName, filePath, success, failure, fileVersion, helper, true);
                
                // Returning false lets the Handler's own handleMessage run afterwards; for a plain
                // Handler that does nothing.
                return false;
            }
        });

        final Handler confirmFailure = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                failure.dispatchMessage(Message.obtain());
                return false;
            }
        });

        Thread thread = new Thread(){
            @Override
            public void run() {
                BaseItem fileResult = null;
                try {
                    // Blocking lookup in the upload folder, which is why it runs on its own
                    // thread. A file named like the settings file is never found here.
                    fileResult = getOneDriveFile(oneDriveClient, task.account.uploadFolderId, newFileName);
                } catch (ClientException ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);

                    handleError(ex, failure, true);
                    return;
                }

                if (fileResult != null) {
                    // Uses the found item's id, not its name, for the delete.
                    deleteFile(oneDriveClient, fileResult.id, confirmSuccess, confirmFailure);
                } else {
                    failure.dispatchMessage(Message.obtain());
                }
            }
        };
        thread.start();
    }

    /**
     * Moves each remote file whose name and SHA-1 match a local document's PDF, as the upload wrote
     * it, from the old folder into the new one using blocking calls. Documents not moved are marked
     * "file_upload" so they are retried. Success is sent once all documents are processed; a failed
     * listing, or a move refused for the sign-in, reports its error to failure.
     */
    public static void moveFiles(final IOneDriveClient oneDriveClient, final String oldFolderId, final String newFolderId, final CloudTask task, final List<MTScanDocument> documentList, final Handler success, final Handler failure) {
        ExecutorService executorService = JotNotScannerApplication.getExecutorService();
        executorService.submit(new Thread(){
            public void run() {

                IItemCollectionPage fileResult;
                try {
                    // Blocking listing of the old folder's first page. Failure is mapped with
                    // isFileUpload false, so a missing old folder reports "missing_folder".
                    fileResult = oneDriveClient.getDrive().getItems(oldFolderId).getChildren().buildRequest().get();
                } catch (ClientException ex) {
                    handleError(ex, failure, false);
                    return;
                }

                List<MTScanDocument> rescannedDocs = new ArrayList<>();
                // Every remote item is paired with every document, and the PDF's SHA-1 is computed
                // for each pair. Example: 20 remote items and 5 documents give 100 hash
                // computations.
                for (Item file : fileResult.getCurrentPage()) {
                    for (MTScanDocument doc : documentList) {
                        try {
                            File pdf = doc.getPDFFile();
                            String sha1 = ScannerFileUtils.computeSha1(pdf);
                            // A remote folder has a null file facet and is skipped.
                            if (file.file != null && pdf.getName().equals(file.name) && sha1.equals(file.file.hashes.sha1Hash)) {
                                // The patch carries only the name, the id and a parent reference
                                // to newFolderId; changing the parent is what moves the item.
                                Item itemToMove = new Item();
                                itemToMove.name = file.name;
                                itemToMove.id = file.id;
                                itemToMove.parentReference = new ItemReference();
                                itemToMove.parentReference.id = newFolderId;

                                // Blocking update. A non-null result marks the document as in sync
                                // and excludes it from the "file_upload" pass below.
                                Item resultItem = oneDriveClient.getDrive().getItems(itemToMove.id).buildRequest().update(itemToMove);
                                if (resultItem != null) {
                                    doc.storeDocumentStatus(task.account, file.name, sha1, "", false);
                                    rescannedDocs.add(doc);
                                }
                            }
                        } catch (ClientException ex) {
                            FirebaseCrashlytics.getInstance().recordException(ex);
                            // Only an "authentication" result aborts the whole batch and reports
                            // to failure. Other ClientExceptions and any other exception skip just
                            // this pair.
                            if (getCloudErrorFromException(ex, true).equals("authentication")) {
                                handleError(ex, failure, true);
                                return;
                            }
                        } catch (Exception exception) {

                        }
                    }
                }

                // Documents that were not moved keep their PDF name and current hash but get the
                // status "file_upload". The hash stays "" if computing it fails.
                for (MTScanDocument doc : documentList) {
                    if (!rescannedDocs.contains(doc)) {
                        String sha1 = "";
                        try {
                            sha1 = ScannerFileUtils.computeSha1(doc.getPDFFile());
                        } catch (Exception exception) {

                        }

                        doc.storeDocumentStatus(task.account, doc.getPDFFile().getName(), sha1, "file_upload", false);
                    }
                }
                // Sent after all documents have a status, even when some moves were skipped.
                success.dispatchMessage(Message.obtain());
            }
        });
    }

    /**
     * Moves the account's upload folder, task.account.uploadFolderId, under newFolderId, then
     * renames it when newFolderName is non-empty. An empty newFolderId means the root. The root's
     * id is fetched first because the parent reference needs a real id. Success carries the moved
     * folder's id as msg.obj, either directly or through renameFolder.
     */
    public static void moveFolder(final IOneDriveClient oneDriveClient, final String newFolderId, final String newFolderName, final CloudTask task, final Handler success, final Handler failure) {
        ExecutorService executorService = JotNotScannerApplication.getExecutorService();
        executorService.submit(new Thread() {
            @Override
            public void run() {
                Item fileToUpdate = new Item();

                fileToUpdate.parentReference = new ItemReference();
                fileToUpdate.parentReference.id = newFolderId;
                // Example: newFolderId "" takes the root branch, where a new patch item is built
                // with the root's fetched id. The patch prepared above is used only in the else
                // branch.
                if (newFolderId.isEmpty()) {
                    oneDriveClient.getDrive().getRoot().buildRequest().get(new ICallback<Item>() {
                        @Override
                        public void success(Item result) {
                            Item fileToUpdate = new Item();

                            fileToUpdate.parentReference = new ItemReference();
                            fileToUpdate.parentReference.id = result.id;

                            oneDriveClient.getDrive().getItems(task.account.uploadFolderId).buildRequest().update(fileToUpdate, new ICallback<Item>() {
                                @Override
                                public void success(final Item result) {
                                    // A null or empty name skips the rename, and the caller gets
                                    // the moved folder's id right away.
                                    if (newFolderName == null || newFolderName.isEmpty()) {
                                        Message msg = Message.obtain();
                                        msg.obj = result.id;
                                        success.dispatchMessage(msg);
                                    } else {
                                        // renameFolder queues another executor task and reports
                                        // through the same success and failure handlers.
                                        renameFolder(oneDriveClient, result.id, newFolderName, success, failure);
                                    }
                                }

                                @Override
                                public void failure(ClientException ex) {
                                    FirebaseCrashlytics.getInstance().recordException(ex);

                                    handleError(ex, failure, false);
                                }
                            });
                        }

                        @Override
                        public void failure(ClientException ex) {
                            FirebaseCrashlytics.getInstance().recordException(ex);

                            handleError(ex, failure, false);
                        }
                    });
                } else {
                    // newFolderId is used directly as the parent id.
                    oneDriveClient.getDrive().getItems(task.account.uploadFolderId).buildRequest().update(fileToUpdate, new ICallback<Item>() {
                        @Override
                        public void success(final Item result) {
                            if (newFolderName == null || newFolderName.isEmpty()) {
                                Message msg = Message.obtain();
                                msg.obj = result.id;
                                success.dispatchMessage(msg);
                            } else {
                                renameFolder(oneDriveClient, result.id, newFolderName, success, failure);
                            }
                        }

                        @Override
                        public void failure(ClientException ex) {
                            FirebaseCrashlytics.getInstance().recordException(ex);

                            handleError(ex, failure, false);
                        }
                    });
                }
            }
        });
    }

    /**
     * Reads the stream to its end in 1024-byte chunks and returns the whole content as one array,
     * so the full file is held in memory. The stream is not closed here.
     */
    private static byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    /**
     * Renames the uploaded file for task.document. It finds the file in the account's upload
     * folder whose name equals fileId, the stored document id. A fileVersion different from the
     * service's SHA-1 gives "file_conflict"; otherwise the item is patched to newFileName. If no
     * file has that name, the document's stored id for this account is set to newFileName and the
     * document is uploaded again. Success carries document_id = newFileName.
     */
    public static void renameFile(final IOneDriveClient oneDriveClient, final CloudTask task, final String fileId, final String newFileName, final String filePath, final Handler success, final Handler failure, final String fileVersion, final CloudAccountHelper helper, final boolean overwriteConflict) {
        ExecutorService executorService = JotNotScannerApplication.getExecutorService();
        executorService.submit(new Thread() {
            @Override
            public void run() {

                oneDriveClient.getDrive().getItems(task.account.uploadFolderId).getChildren().buildRequest().get(new ICallback<IItemCollectionPage>() {
                    @Override
                    public void success(final IItemCollectionPage result) {
                        boolean shouldUpload = false;
                        for (Item file : result.getCurrentPage()) {
                            if (file.file != null) {
                                // The document id is the file name, as createFile reports it, so a
                                // name match identifies the uploaded copy.
                                if (file.name.equals(fileId)) {
                                    shouldUpload = true;

                                    // Exact, case-sensitive comparison, so the remote file must
                                    // still hold the content this document last uploaded.
                                    if (!fileVersion.equals(file.file.hashes.sha1Hash)) {
                                        Message msg = Message.obtain();
                                        msg.obj = "file_conflict";
                                        failure.dispatchMessage(msg);

                                        // Leaves the whole success callback, so the not-found
                                        // branch below is skipped as well.
                                        return;
                                    }
                                    Item item = new Item();
                                    item.name = newFileName;

                                    // A patch with only a name renames the item in place; its
                                    // folder does not change.
                                    oneDriveClient.getDrive().getItems(file.id).buildRequest().update(item, new ICallback<Item>() {
                                        @Override
                                        public void success(final Item result) {
                                            Message msg = Message.obtain();
                                            Bundle resultBundle = new Bundle();
                                            resultBundle.putString("document_id", newFileName);
                                            msg.setData(resultBundle);

                                            success.dispatchMessage(msg);
                                        }

                                        @Override
                                        public void failure(ClientException ex) {
                                            FirebaseCrashlytics.getInstance().recordException(ex);

                                            // A clash with an existing name either starts the
                                            // delete-and-retry flow or gives "rename_failed",
                                            // depending on overwriteConflict. Other errors are
                                            // mapped with isFileUpload false.
                                            if (ex.isError(OneDriveErrorCodes.NameAlreadyExists)) {
                                                if (overwriteConflict) {
                                                    // When the retried rename succeeds, this handler
                                                    // runs renameFile again with the caller's handlers
                                                    // and overwrite off. By then no file is named
                                                    // fileId, so that run goes to the not-found branch:
                                                    // it updates the stored document id and uploads the
                                                    // document.
                                                    final Handler confirmSuccess = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                                                        @Override
                                                        public boolean handleMessage(Message msg) {

                                                            renameFile(oneDriveClient, task, fileId, newFileName, filePath, success, failure, fileVersion, helper, false);
                                                            return false;
                                                        }
                                                    });

                                                    // Any failure inside the overwrite chain reaches the
                                                    // caller as "rename_failed".
                                                    final Handler confirmFailure = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                                                        @Override
                                                        public boolean handleMessage(Message msg) {
                                                            Message newMsg = Message.obtain();
                                                            newMsg.obj = "rename_failed";
                                                            failure.dispatchMessage(newMsg);

                                                            return false;
                                                        }
                                                    });

                                                    handleRenameOverwrite(oneDriveClient, task, fileId, newFileName, filePath, confirmSuccess, confirmFailure, fileVersion, helper);
                                                } else {
                                                    Message msg = Message.obtain();
                                                    msg.obj = "rename_failed";
                                                    failure.dispatchMessage(msg);
                                                }
                                            } else {
                                                handleError(ex, failure, false);
                                            }
                                        }
                                    });

                                    // shouldUpload stays true, so the not-found branch is skipped.
                                    break;
                                }
                            }
                        }

                        // No uploaded copy under the old name. The stored id for this account is
                        // updated so the upload happens under the new name.
                        if (!shouldUpload) {
                            boolean didUpdateDocument = false;
                            for (DocumentCloudInfo info : task.document.getDocumentInfoList()) {
                                // Matches this account by both account name and account type.
                                if (info.accountId.equals(task.account.accountName) && info.accountType.equals(task.account.accountType)) {
                                    info.documentId = newFileName;
                                    info.needsRenameUpdate = false;
                                    didUpdateDocument = true;

                                    break;
                                }
                            }

                            if (didUpdateDocument) {
                                // The document's info list is persisted only when an entry for
                                // this account was changed.
                                task.document.updateCurrentInfoList();
                            }

                            helper.uploadDocument(task.document, task.account, false);
                        }
                    }

                    @Override
                    public void failure(ClientException ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);

                        // Listing failure is mapped with isFileUpload true, so a missing upload
                        // folder reports "file_upload".
                        handleError(ex, failure, true);
                    }
                });
            }
        });
    }

    /**
     * Renames an item by patching only its name. Success carries the item's id as msg.obj; errors
     * are mapped with isFileUpload false.
     */
    public static void renameFolder(final IOneDriveClient oneDriveClient, final String currentFolderId, final String newFolderName, final Handler success, final Handler failure) {
        ExecutorService executorService = JotNotScannerApplication.getExecutorService();
        executorService.submit(new Thread() {
            @Override
            public void run() {
                Item item = new Item();
                item.name = newFolderName;
                oneDriveClient.getDrive().getItems(currentFolderId).buildRequest().update(item, new ICallback<Item>() {
                    @Override
                    public void success(final Item result) {
                        Message msg = Message.obtain();
                        msg.obj = result.id;
                        success.dispatchMessage(msg);
                    }

                    @Override
                    public void failure(ClientException ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);

                        handleError(ex, failure, false);
                    }
                });
            }
        });
    }

    private void getRootId(final IOneDriveClient oneDriveClient) {
    }

    /**
     * Runs on the caller's thread, which is createFile's worker. It looks up a file named id in
     * folderId. Nothing found means createFile is called with an empty id, which takes the
     * new-upload path. A found file is overwritten in place when its remote SHA-1 equals version
     * ignoring case, or when overrideConflict is set. Otherwise the caller gets "file_conflict".
     * Example: remote "ABC" and version "abc" are treated as equal.
     */
    private static void uploadFile(final IOneDriveClient oneDriveClient, final String id, final File fileToUpload, final String folderId, final String version, final Handler success, final Handler failure, final boolean overrideConflict) {
        BaseItem existingFile = null;
        try {
            // Blocking lookup. A ClientException is reported to failure as an upload error.
            existingFile = getOneDriveFile(oneDriveClient, folderId, id);
        } catch (ClientException ex) {
            handleError(ex, failure, true);
        }

        if (existingFile == null) {
            // just create
            createFile(oneDriveClient, "", fileToUpload, folderId, version, success, failure, overrideConflict);
        } else {
            // check version
            if (existingFile.file.hashes.sha1Hash.equalsIgnoreCase(version) || overrideConflict) {
                // upload
                try {
                    // The content goes out as a single PUT of the whole file read into memory,
                    // unlike the chunked session createFile uses for new files.
                    final FileInputStream stream = new FileInputStream(fileToUpload);

                    // update
                    oneDriveClient.getDrive().getItems(existingFile.id).getContent().buildRequest().put(readBytes(stream), new ICallback<Item>() {
                        @Override
                        public void success(final Item result) {
                            Bundle resultBundle = new Bundle();
                            // The bundle reports the name returned by the service, plus its new
                            // SHA-1 as version for documents.
                            if (id.equals(ONEDRIVE_SETTINGS_FILENAME)) {
                                resultBundle.putString("settings_id", result.name);
                            } else {
                                resultBundle.putString("document_id", result.name);
                                resultBundle.putString("version", result.file.hashes.sha1Hash);
                            }

                            Message msg = Message.obtain();
                            msg.setData(resultBundle);
                            success.dispatchMessage(msg);
                        }

                        @Override
                        public void failure(ClientException ex) {
                            // If the item disappeared between the lookup and the PUT, the file is
                            // created afresh.
                            if (ex.isError(OneDriveErrorCodes.ItemNotFound)) {
                                createFile(oneDriveClient, "", fileToUpload, folderId, version, success, failure, overrideConflict);
                            } else {
                                handleError(ex, failure, true);
                            }
                        }
                    });
                } catch (IOException ex) {
                    // A local read failure here is reported as "file_conflict", not "file_upload".
                    FirebaseCrashlytics.getInstance().recordException(ex);

                    Message msg = Message.obtain();
                    msg.obj = "file_conflict";
                    failure.dispatchMessage(msg);
                } catch (ClientException e) {
                    if (e.isError(OneDriveErrorCodes.ItemNotFound)) {
                        createFile(oneDriveClient, "", fileToUpload, folderId, version, success, failure, overrideConflict);
                    } else {
                        handleError(e, failure, true);
                    }
                }

            } else {
                // The remote content differs from the version the caller last saw and no override
                // was requested.
                Message msg = Message.obtain();
                msg.obj = "file_conflict";
                failure.dispatchMessage(msg);
                return;
            }
        }
    }

    /**
     * Downloads the content of item id, reads it fully and parses it with
     * helper.getJotNotSettingsInfo. Success carries settings_id and the parsed info as a
     * Parcelable. Every failure, whether the request, the read or an exception while issuing the
     * call, sends an empty message to failure.
     */
    public static void verifyJotNotSettingsWithId(final IOneDriveClient oneDriveClient, final String id, final CloudAccountHelper helper, final Handler success, final Handler failure) {
        ExecutorService executorService = JotNotScannerApplication.getExecutorService();
        executorService.submit(new Thread(){
            @Override
            public void run() {
                try {
                    oneDriveClient.getDrive().getItems(id).getContent().buildRequest().get(new ICallback<InputStream>() {
                        @Override
                        public void success(final InputStream result) {

                            byte[] buffer = new byte[8192];
                            try {
                                // Reads the stream to its end, so the buffer holds exactly the
                                // downloaded content.
                                buffer = readBytes(result);

                                final ByteArrayInputStream stream = new ByteArrayInputStream(buffer);

                                // The parser reads from an in-memory copy rather than from the
                                // network stream.
                                final JotNotSettingsFileInfo newDocInfoList = helper.getJotNotSettingsInfo(stream);

                                Bundle resultBundle = new Bundle();
                                resultBundle.putString("settings_id", id);
                                resultBundle.putParcelable("info", newDocInfoList);

                                Message msg = Message.obtain();
                                msg.setData(resultBundle);
                                success.dispatchMessage(msg);
                            } catch (IOException e) {
                                FirebaseCrashlytics.getInstance().recordException(e);

                                failure.dispatchMessage(Message.obtain());
                            }
                        }

                        @Override
                        public void failure(ClientException ex) {
                            FirebaseCrashlytics.getInstance().recordException(ex);

                            failure.dispatchMessage(Message.obtain());
                        }
                    });
                } catch (Exception ex) {
                    // Catches exceptions raised while building or sending the request, outside the
                    // SDK callback.
                    FirebaseCrashlytics.getInstance().recordException(ex);

                    failure.dispatchMessage(Message.obtain());
                }
            }
        });
    }

    /**
     * Looks for the settings file by exact name among the first page of the root's files. When it
     * is found, its id is passed to verifyJotNotSettingsWithId with the same handlers. A missing
     * file and a listing error both send an empty message to failure.
     */
    public static void verifySettingsWithName(final IOneDriveClient oneDriveClient, final CloudAccountHelper helper, final Handler success, final Handler failure) {
        Thread thread = new Thread(){
          public void run() {
              oneDriveClient.getDrive().getRoot().getChildren().buildRequest().get(new ICallback<IItemCollectionPage>() {
                  @Override
                  public void success(final IItemCollectionPage result) {
                      List<CloudAccountFileInfo> fileList = new ArrayList<CloudAccountFileInfo>();
                      boolean shouldUpload = true;
                      for (Item file : result.getCurrentPage()) {
                          if (file.file != null) {
                              if (file.name.equals(ONEDRIVE_SETTINGS_FILENAME)) {
                                  shouldUpload = false;

                                  // The search stops at the first match, and the chained call
                                  // reports the outcome itself.
                                  verifyJotNotSettingsWithId(oneDriveClient, file.id, helper, success, failure);

                                  break;
                              }
                          }
                      }

                      // Still true only when no root file had the settings name.
                      if (shouldUpload) {
                          failure.dispatchMessage(Message.obtain());
                      }
                  }

                  @Override
                  public void failure(ClientException ex) {
                      FirebaseCrashlytics.getInstance().recordException(ex);

                      failure.dispatchMessage(Message.obtain());
                  }
              });
          }
        };
        thread.start();
    }

}
