package com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_helpers;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DownloadErrorException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.GetMetadataError;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.ListFolderErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.LookupError;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.RelocationErrorException;
import com.dropbox.core.v2.files.UploadErrorException;
import com.dropbox.core.v2.files.WriteError;
import com.dropbox.core.v2.files.WriteMode;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.teltatec.scanninglibrary.android.JotNotScannerApplication;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccount;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccountHelper;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.JotNotSettingsFileInfo;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_file_picker_controls.CloudAccountFileInfo;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_file_picker_controls.CloudTask;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_file_picker_controls.document_cloud_helpers.DocumentCloudInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that keep scanned PDFs and the settings file in the user's Dropbox. Dropbox
 * addresses everything by path: an account's upload folder id is the folder's path ("/Scans"),
 * a document's cloud id is its file name in that folder and its version is the file's rev.
 * Results go back through Handler messages: failures carry a reason string in obj, successes a
 * Bundle ("document_id" and "version", or "settings_id") or an obj payload.
 */
public class MTScanDropboxHelper {

    /**
     * 4 * 1024 * 1024 = 4,194,304 bytes, the block size of the content hash.
     */
    private static final int CONTENT_HASH_BLOCK_SIZE = 4 * 1024 * 1024;

    /**
     * Only static helpers; the class is never instantiated.
     */
    private MTScanDropboxHelper() {

    }

    /**
     * Success means the path exists; an empty path is the Dropbox root, which always does. Any
     * error, a missing path included, is reported as a failure carrying the reason.
     */
    public static void checkFileExists(final DbxClientV2 client, final String path, final Handler success, final Handler failure) {
        Thread runnable = new Thread() {
            @Override
            public void run() {
                try {
                    String folderPath = getFolderPath(path);
                    // getMetadata is not called for "", the root.
                    if (!folderPath.isEmpty()) {
                        client.files().getMetadata(folderPath);
                    }
                    // dispatchMessage runs the handler right here on the worker thread.
                    success.dispatchMessage(Message.obtain());
                } catch (DbxException | IllegalArgumentException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Message message = Message.obtain();
                    message.obj = getCloudError(e, false);
                    failure.dispatchMessage(message);
                }
            }
        };
        runnable.start();
    }

    /**
     * Uploads a file chosen by the user into folderId under its own name. An existing file of
     * that name is replaced only when overwrite is set, otherwise "file_conflict" is reported.
     * Progress is posted to progressHandler as the bytes sent since the last message.
     */
    public static void createFileManually(final DbxClientV2 client, final File file, final String folderId, final Handler successHandler, final Handler failureHandler, final Handler progressHandler, final boolean overwrite) {
        // Only run() matters: the executor runs it on a pool thread and the Thread object itself
        // is never started.
        JotNotScannerApplication.getExecutorService().submit(new Thread() {
            @Override
            public void run() {
                upload(client, "", file, folderId, "", successHandler, failureHandler, progressHandler, overwrite);
            }
        });
    }

    /**
     * Lists only the subfolders of path as picker entries. Each entry's id and path are both the
     * folder's Dropbox path, since Dropbox addresses folders by path. The list is posted with
     * sendMessage so the handler receives it on its own thread.
     */
    public static void getSubFolders(final DbxClientV2 client, final String path, final Handler successHandler, final Handler failureHandler) {
        Thread runnable = new Thread() {
            @Override
            public void run() {
                try {
                    List<CloudAccountFileInfo> folders = new ArrayList<>();
                    for (Metadata entry : client.files().listFolder(getFolderPath(path)).getEntries()) {
                        if (entry instanceof FolderMetadata) {
                            folders.add(new CloudAccountFileInfo(entry.getName(), entry.getPathDisplay(), entry.getPathDisplay(), true));
                        }
                    }
                    Message message = Message.obtain();
                    message.obj = folders;
                    // sendMessage queues the message to the handler's own looper instead of
                    // running it on this thread.
                    successHandler.sendMessage(message);
                } catch (DbxException | IllegalArgumentException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Message message = Message.obtain();
                    message.obj = getCloudError(e, false);
                    failureHandler.sendMessage(message);
                }
            }
        };
        runnable.start();
    }

    /**
     * For each local document, looks for a file of the same name in folderId. Equal content (by
     * Dropbox's content hash) records the document as synced, different content as
     * "file_conflict", both with the cloud rev. A missing file queues an upload. A document whose
     * hash can't be computed is neither marked nor uploaded. Success is sent once all documents
     * are processed.
     */
    public static void handleReaddingAccount(final DbxClientV2 client, final CloudAccount account, final String folderId, final List<MTScanDocument> documents, final CloudAccountHelper helper, final Handler successHandler, final Handler failureHandler) {
        JotNotScannerApplication.getExecutorService().submit(new Thread() {
            @Override
            public void run() {
                try {
                    ListFolderResult result = client.files().listFolder(getFolderPath(folderId));
                    List<Metadata> entries = new ArrayList<>(result.getEntries());
                    // Every page of the listing is read, since documents past the first page would
                    // otherwise look missing and be uploaded again.
                    while (result.getHasMore()) {
                        result = client.files().listFolderContinue(result.getCursor());
                        entries.addAll(result.getEntries());
                    }
                    for (MTScanDocument document : documents) {
                        File documentFile = document.getPDFFile();
                        FileMetadata cloudFile = null;
                        for (Metadata entry : entries) {
                            // Names are compared exactly, case included, and the first match wins.
                            if (entry instanceof FileMetadata && entry.getName().equals(documentFile.getName())) {
                                cloudFile = (FileMetadata) entry;
                                break;
                            }
                        }
                        if (cloudFile == null) {
                            helper.uploadDocument(document, account, false);
                            continue;
                        }
                        try {
                            String error = computeContentHash(documentFile).equals(cloudFile.getContentHash()) ? "" : "file_conflict";
                            document.storeDocumentStatus(account, cloudFile.getName(), cloudFile.getRev(), error, false);
                        } catch (IOException e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                    successHandler.sendMessage(Message.obtain());
                } catch (DbxException | IllegalArgumentException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Message message = Message.obtain();
                    message.obj = getCloudError(e, false);
                    failureHandler.dispatchMessage(message);
                }
            }
        });
    }

    /**
     * Moves each document's PDF by name from one folder to another and records it as synced
     * there. Documents that were not moved, because their file was not in the old folder or the
     * move failed, are set to "file_upload" with their last known id and version, so they are
     * uploaded again. Success is sent once all documents are processed; only a lost sign-in
     * reports a failure.
     */
    public static void moveFiles(final DbxClientV2 client, final List<MTScanDocument> documents, final String fromFolderId, final String toFolderId, final CloudTask task, final Handler successHandler, final Handler failureHandler) {
        JotNotScannerApplication.getExecutorService().submit(new Thread() {
            @Override
            public void run() {
                List<MTScanDocument> movedDocuments = new ArrayList<>();
                for (MTScanDocument document : documents) {
                    String fileName = document.getPDFFile().getName();
                    try {
                        Metadata moved = client.files().moveV2(getChildPath(fromFolderId, fileName), getChildPath(toFolderId, fileName)).getMetadata();
                        // A moved folder has no rev, so its version is stored as null.
                        String version = moved instanceof FileMetadata ? ((FileMetadata) moved).getRev() : null;
                        document.storeDocumentStatus(task.account, moved.getName(), version, "", false);
                        movedDocuments.add(document);
                    } catch (InvalidAccessTokenException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        Message message = Message.obtain();
                        message.obj = "authentication";
                        failureHandler.dispatchMessage(message);
                        return;
                    } catch (DbxException | IllegalArgumentException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                for (MTScanDocument document : documents) {
                    if (!movedDocuments.contains(document)) {
                        DocumentCloudInfo info = document.getDocumentCloudInfo(task.account.accountName, task.account.accountType);
                        // The PDF's own name is used when this account has no cloud info or an
                        // empty id, so the re-upload still has a name.
                        String documentId = info != null && info.documentId != null && !info.documentId.isEmpty() ? info.documentId : document.getPDFFile().getName();
                        document.storeDocumentStatus(task.account, documentId, info != null ? info.version : null, "file_upload", false);
                    }
                }
                successHandler.dispatchMessage(Message.obtain());
            }
        });
    }

    /**
     * Renames the account's upload folder to newFolderName in the same parent folder. The
     * success message carries the folder's new path, which is its new id.
     */
    public static void moveFolder(final DbxClientV2 client, final String newFolderName, final CloudTask task, final Handler successHandler, final Handler failureHandler) {
        JotNotScannerApplication.getExecutorService().submit(new Thread() {
            @Override
            public void run() {
                try {
                    String folderPath = getFolderPath(task.account.uploadFolderId);
                    Metadata folder = client.files().getMetadata(folderPath);
                    // The parent of a top-level folder is the root, "". For "/Scans" this gives
                    // "", so the new path is "/" + newFolderName.
                    String parentPath = folder.getPathDisplay().substring(0, folder.getPathDisplay().lastIndexOf('/'));
                    String newPath = parentPath + "/" + newFolderName;
                    // An unchanged path skips the move, whose source and destination would be the
                    // same. The comparison is case-sensitive, so a change of case alone still
                    // moves the folder.
                    if (!newPath.equals(folder.getPathDisplay())) {
                        folder = client.files().moveV2(folderPath, newPath).getMetadata();
                    }
                    Message message = Message.obtain();
                    message.obj = folder.getPathDisplay();
                    successHandler.dispatchMessage(message);
                } catch (DbxException | IllegalArgumentException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Message message = Message.obtain();
                    message.obj = getCloudError(e, false);
                    failureHandler.dispatchMessage(message);
                }
            }
        });
    }

    /**
     * Renames the document's file fileToRename in the account's upload folder to toNewName. If
     * the file is not in the cloud, the local cloud info for this account takes the new name and
     * the document is uploaded instead. A cloud rev that differs from version means the file was
     * changed elsewhere, reported as "file_conflict" unless overwriteExistingFile is set. If the
     * new name is taken, overwriteExistingFile decides between replacing that file and reporting
     * "rename_failed".
     */
    public static void renameFile(final DbxClientV2 client, final CloudTask task, final String fileToRename, final String toNewName, final Handler successHandler, final Handler failureHandler, final String version, final CloudAccountHelper helper, final boolean overwriteExistingFile) {
        JotNotScannerApplication.getExecutorService().submit(new Thread() {
            @Override
            public void run() {
                try {
                    String folderId = task.account.uploadFolderId;
                    Metadata cloudFile = null;
                    if (fileToRename != null && !fileToRename.isEmpty()) {
                        try {
                            cloudFile = client.files().getMetadata(getChildPath(folderId, fileToRename));
                        } catch (GetMetadataErrorException e) {
                            if (!isNotFound(e)) {
                                throw e;
                            }
                        }
                    }

                    // This covers a missing file, no old name at all, and a folder holding the old
                    // name. In each case the document is uploaded under the new name instead of
                    // renamed.
                    if (!(cloudFile instanceof FileMetadata)) {
                        checkFolder(client, folderId);
                        // not in the cloud: the upload carries the new name
                        for (DocumentCloudInfo info : task.document.getDocumentInfoList()) {
                            if (info.accountId.equals(task.account.accountName) && info.accountType.equals(task.account.accountType)) {
                                info.documentId = toNewName;
                                info.needsRenameUpdate = false;
                                task.document.updateCurrentInfoList();
                                break;
                            }
                        }
                        // Neither handler gets a message on this path.
                        helper.uploadDocument(task.document, task.account, false);
                        return;
                    }

                    String rev = ((FileMetadata) cloudFile).getRev();
                    // Without a known version the rev check is skipped and the rename goes ahead.
                    if (version != null && !version.isEmpty() && !version.equals(rev) && !overwriteExistingFile) {
                        Message message = Message.obtain();
                        message.obj = "file_conflict";
                        failureHandler.dispatchMessage(message);
                        return;
                    }

                    Metadata renamedFile = cloudFile;
                    // fileToRename is non-null here, because cloudFile is only set when it was
                    // looked up.
                    if (!fileToRename.equals(toNewName)) {
                        String toPath = getChildPath(folderId, toNewName);
                        try {
                            renamedFile = client.files().moveV2(cloudFile.getPathDisplay(), toPath).getMetadata();
                        } catch (RelocationErrorException e) {
                            // Only a name clash at the destination is handled here; any other
                            // relocation error goes to the outer catch.
                            if (!(e.errorValue.isTo() && e.errorValue.getToValue().isConflict())) {
                                throw e;
                            }
                            if (!overwriteExistingFile) {
                                Message message = Message.obtain();
                                message.obj = "rename_failed";
                                failureHandler.dispatchMessage(message);
                                return;
                            }
                            // deletes the file already holding the new name, then retries
                            client.files().deleteV2(toPath);
                            renamedFile = client.files().moveV2(cloudFile.getPathDisplay(), toPath).getMetadata();
                        }
                    }

                    Bundle args = new Bundle();
                    args.putString("document_id", renamedFile.getName());
                    // rev is the fallback when the move returned something other than file
                    // metadata.
                    args.putString("version", renamedFile instanceof FileMetadata ? ((FileMetadata) renamedFile).getRev() : rev);
                    Message message = Message.obtain();
                    message.setData(args);
                    successHandler.dispatchMessage(message);
                } catch (DbxException | IllegalArgumentException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Message message = Message.obtain();
                    message.obj = getCloudError(e, false);
                    failureHandler.dispatchMessage(message);
                }
            }
        });
    }

    /**
     * Uploads a document's PDF into folderId. documentId is the name the document has in the
     * cloud ("" when it was never uploaded, then the PDF's own name is used). An existing file is
     * replaced when its rev still equals version or overwrite is set; a file changed elsewhere, or
     * a new upload meeting a file of the same name, reports "file_conflict". A missing upload
     * folder reports "missing_folder" (Dropbox would otherwise create it).
     */
    public static void uploadFile(final DbxClientV2 client, final String documentId, final File file, final String folderId, final String version, final Handler successHandler, final Handler failureHandler, final boolean overwrite) {
        JotNotScannerApplication.getExecutorService().submit(new Thread() {
            @Override
            public void run() {
                upload(client, documentId, file, folderId, version, successHandler, failureHandler, null, overwrite);
            }
        });
    }

    /**
     * Writes the settings file, replacing any earlier one: at settingsId when the account has
     * one, else under its own name in folderPath ("" is the root). On success the bundle carries
     * the file's path under "settings_id".
     */
    public static void uploadSettingsFile(final DbxClientV2 client, final String settingsId, final File settingsFile, final String folderPath, final Handler successHandler, final Handler failureHandler) {
        JotNotScannerApplication.getExecutorService().submit(new Thread() {
            @Override
            public void run() {
                // A stored settingsId is used as the full path; otherwise the file goes under its
                // own name in folderPath, "/name" at the root.
                String path = settingsId != null && !settingsId.isEmpty() ? settingsId : getChildPath(folderPath, settingsFile.getName());
                try (InputStream stream = new FileInputStream(settingsFile)) {
                    // OVERWRITE replaces an earlier settings file at the path instead of failing
                    // on it.
                    FileMetadata uploadedFile = client.files().uploadBuilder(path).withMode(WriteMode.OVERWRITE).uploadAndFinish(stream);
                    Bundle args = new Bundle();
                    args.putString("settings_id", uploadedFile.getPathDisplay());
                    Message message = Message.obtain();
                    message.setData(args);
                    successHandler.dispatchMessage(message);
                } catch (IOException | DbxException | IllegalArgumentException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Message message = Message.obtain();
                    message.obj = getCloudError(e, true);
                    failureHandler.dispatchMessage(message);
                }
            }
        });
    }

    /**
     * Downloads the settings file at path into file, overwriting it, then parses it through the
     * helper. The success bundle carries the path under "settings_id" and the parsed info under
     * "info"; any failure, a missing file included, sends an empty message.
     */
    public static void verifyJotNotSettings(final DbxClientV2 client, final CloudAccountHelper helper, final File file, final String path, final Handler successHandler, final Handler failureHandler) {
        JotNotScannerApplication.getExecutorService().submit(new Thread() {
            @Override
            public void run() {
                try {
                    DbxDownloader<FileMetadata> downloader = client.files().download(path);
                    // The stream is closed before parsing, so the whole download is on disk when
                    // it is read.
                    try (OutputStream out = new FileOutputStream(file)) {
                        downloader.download(out);
                    }
                    JotNotSettingsFileInfo info = helper.getJotNotSettingsInfo(new FileInputStream(file));
                    Bundle args = new Bundle();
                    args.putString("settings_id", path);
                    args.putParcelable("info", info);
                    Message message = Message.obtain();
                    message.setData(args);
                    successHandler.dispatchMessage(message);
                } catch (IOException | DbxException | IllegalArgumentException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    // No reason is sent, so every failure looks the same to the handler.
                    failureHandler.dispatchMessage(Message.obtain());
                }
            }
        });
    }

    /**
     * The upload behind uploadFile and createFileManually; runs on the calling worker thread.
     */
    private static void upload(DbxClientV2 client, String documentId, File file, String folderId, String version, Handler successHandler, Handler failureHandler, final Handler progressHandler, boolean overwrite) {
        try {
            // This check comes first because Dropbox creates missing parent folders on upload, and
            // a removed upload folder has to report "missing_folder" instead.
            checkFolder(client, folderId);
            boolean isNewUpload = documentId == null || documentId.isEmpty();
            String path = getChildPath(folderId, isNewUpload ? file.getName() : documentId);

            FileMetadata cloudFile = null;
            try {
                Metadata metadata = client.files().getMetadata(path);
                // A folder holding the file's name can't be replaced by a file, so it is reported
                // as a conflict too.
                if (!(metadata instanceof FileMetadata)) {
                    reportFailure(failureHandler, "file_conflict");
                    return;
                }
                cloudFile = (FileMetadata) metadata;
            } catch (GetMetadataErrorException e) {
                if (!isNotFound(e)) {
                    throw e;
                }
            }

            // ADD with autorename off fails if a file of this name appears after the lookup,
            // rather than writing under a changed name.
            WriteMode mode = WriteMode.ADD;
            if (cloudFile != null) {
                // A new upload has no rev of its own to compare, so any existing file of that name
                // counts as changed elsewhere.
                boolean changedElsewhere = isNewUpload || version == null || !version.equals(cloudFile.getRev());
                if (changedElsewhere && !overwrite) {
                    reportFailure(failureHandler, "file_conflict");
                    return;
                }
                // With update(rev), Dropbox rejects the write as a conflict if the file changed
                // after the lookup above, which is reported as "file_conflict". OVERWRITE replaces
                // whatever is there.
                mode = overwrite ? WriteMode.OVERWRITE : WriteMode.update(cloudFile.getRev());
            }

            FileMetadata uploadedFile;
            try (InputStream stream = new FileInputStream(file)) {
                // This is a one-element array because the lambda can only capture effectively
                // final locals. It holds the byte count already reported, so callbacks at 100 and
                // 250 post 100, then 150.
                final long[] reported = {0};
                uploadedFile = client.files().uploadBuilder(path).withMode(mode).withAutorename(false).uploadAndFinish(stream, bytesWritten -> {
                    if (progressHandler != null && bytesWritten > reported[0]) {
                        Message message = Message.obtain();
                        // the bytes sent since the last message, as the progress dialog adds them up
                        message.obj = bytesWritten - reported[0];
                        reported[0] = bytesWritten;
                        progressHandler.sendMessage(message);
                    }
                });
            }

            Bundle args = new Bundle();
            args.putString("document_id", uploadedFile.getName());
            args.putString("version", uploadedFile.getRev());
            Message message = Message.obtain();
            message.setData(args);
            successHandler.dispatchMessage(message);
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            // A local read failure, such as the PDF being missing or unreadable, is reported as
            // "file_upload" without going through getCloudError.
            reportFailure(failureHandler, "file_upload");
        } catch (DbxException | IllegalArgumentException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            reportFailure(failureHandler, getCloudError(e, true));
        }
    }

    /**
     * Throws a not-found GetMetadataErrorException when folderId names no folder; "" is the root.
     */
    private static void checkFolder(DbxClientV2 client, String folderId) throws DbxException {
        String folderPath = getFolderPath(folderId);
        if (!folderPath.isEmpty() && !(client.files().getMetadata(folderPath) instanceof FolderMetadata)) {
            // getCloudError maps this not-a-folder error to "missing_folder". isNotFound is false
            // for it, so it is never mistaken for a missing file.
            throw new GetMetadataErrorException("2/files/get_metadata", GetMetadataError.path(LookupError.NOT_FOLDER));
        }
    }

    private static void reportFailure(Handler failureHandler, String error) {
        Message message = Message.obtain();
        message.obj = error;
        failureHandler.dispatchMessage(message);
    }

    private static boolean isNotFound(GetMetadataErrorException e) {
        // Only a path lookup that found nothing counts; callers rethrow every other lookup error.
        return e.errorValue.isPath() && e.errorValue.getPathValue().isNotFound();
    }

    /**
     * Maps an error to the reason sent to failure handlers. No connectivity wins over everything
     * and gives "connection"; a refused token gives "authentication"; a path that can't be looked
     * up (the upload folder removed in Dropbox) gives "missing_folder"; a full Dropbox gives
     * "storage_quota_reached"; a name already taken gives "file_conflict" for uploads and
     * "rename_failed" otherwise. Anything else is "file_upload" for uploads and "general"
     * otherwise.
     */
    private static String getCloudError(Exception e, boolean isFileUpload) {
        // This is checked first, so any error during an outage reads as "connection", a refused
        // token included.
        if (!MTScanConnectionReceiver.isInternetAvailable()) {
            return "connection";
        }
        if (e instanceof InvalidAccessTokenException) {
            return "authentication";
        }
        LookupError lookupError = null;
        WriteError writeError = null;
        if (e instanceof GetMetadataErrorException && ((GetMetadataErrorException) e).errorValue.isPath()) {
            lookupError = ((GetMetadataErrorException) e).errorValue.getPathValue();
        } else if (e instanceof ListFolderErrorException && ((ListFolderErrorException) e).errorValue.isPath()) {
            lookupError = ((ListFolderErrorException) e).errorValue.getPathValue();
        } else if (e instanceof DownloadErrorException && ((DownloadErrorException) e).errorValue.isPath()) {
            lookupError = ((DownloadErrorException) e).errorValue.getPathValue();
        } else if (e instanceof RelocationErrorException) {
            RelocationErrorException relocationError = (RelocationErrorException) e;
            if (relocationError.errorValue.isFromLookup()) {
                lookupError = relocationError.errorValue.getFromLookupValue();
            } else if (relocationError.errorValue.isTo()) {
                writeError = relocationError.errorValue.getToValue();
            }
        } else if (e instanceof UploadErrorException && ((UploadErrorException) e).errorValue.isPath()) {
            writeError = ((UploadErrorException) e).errorValue.getPathValue().getReason();
        }
        // A lookup error that is neither not-found nor not-a-folder falls through to the generic
        // reason.
        if (lookupError != null && (lookupError.isNotFound() || lookupError.isNotFolder())) {
            return "missing_folder";
        }
        if (writeError != null) {
            if (writeError.isInsufficientSpace()) {
                return "storage_quota_reached";
            }
            if (writeError.isConflict()) {
                return isFileUpload ? "file_conflict" : "rename_failed";
            }
        }
        return isFileUpload ? "file_upload" : "general";
    }

    /**
     * The Dropbox path of a folder id: "" for the root (also given as "/"), otherwise the path
     * with a leading and without a trailing '/'; "id:" ids are kept as they are.
     */
    private static String getFolderPath(String folderId) {
        // "Scans/" and "/Scans" both give "/Scans"; null, "" and "/" give the root "".
        if (folderId == null || folderId.isEmpty() || folderId.equals("/")) {
            return "";
        }
        String path = folderId.startsWith("/") || folderId.startsWith("id:") ? folderId : "/" + folderId;
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    private static String getChildPath(String folderId, String name) {
        // The root gives "/name" and "Scans" gives "/Scans/name"; an "id:" folder id is followed
        // by "/name".
        return getFolderPath(folderId) + "/" + name;
    }

    /**
     * Dropbox's content hash of a local file: the SHA-256 of the concatenated SHA-256 digests of
     * its 4 MiB blocks, as lower-case hex.
     */
    private static String computeContentHash(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest overall = MessageDigest.getInstance("SHA-256");
            MessageDigest block = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int inBlock = 0;
            int read;
            // Each read is capped at what is left of the current 4 MiB block, so block digests
            // split exactly on block boundaries. The cap never becomes 0, because inBlock is reset
            // as soon as it reaches the block size.
            while ((read = in.read(buffer, 0, Math.min(buffer.length, CONTENT_HASH_BLOCK_SIZE - inBlock))) != -1) {
                block.update(buffer, 0, read);
                inBlock += read;
                if (inBlock == CONTENT_HASH_BLOCK_SIZE) {
                    overall.update(block.digest());
                    inBlock = 0;
                }
            }
            // A trailing partial block still gets its own digest. An empty file feeds no block
            // digest at all, so the result is the SHA-256 of no input.
            if (inBlock > 0) {
                overall.update(block.digest());
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : overall.digest()) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, which
                // keeps a leading zero: 0x0a becomes "10a", then "0a".
                hex.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
