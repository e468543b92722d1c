/*
 * Wraps Google Drive v3 calls for cloud sync. They upload scanned documents, create and look up
 * upload folders, keep a JSON settings file in the Drive root, and rename and move files. Most
 * public methods wrap their work in a Thread object submitted to the application's shared
 * executor, so network calls leave the caller's thread. Results come back through Android
 * Handlers: failures as a Message whose obj is a reason string ("connection", "authentication",
 * "file_upload", "file_conflict"), successes as a Bundle under keys such as "document_id",
 * "version" or "settings_id". A document's version is an MD5 checksum, compared against Drive's
 * md5Checksum to choose between skipping, uploading, updating or reporting a conflict.
 */
package com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_helpers;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.common.api.ApiException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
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
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MTScanGoogleDriveHelper {

    /**
     * appProperties key whose presence on a Drive folder marks it as the upload folder; only the
     * settings-verification branch of checkFolderExists reads it.
     */
    private static final String JOTNOT_SCANNER_FOLDER_KEY = "jn_folder";

    /**
     * Private constructor: every member is static, so no instance is ever needed.
     */
    private MTScanGoogleDriveHelper() {}

    /**
     * Entry point for a single upload. The real work, including the look-up of an existing file
     * with the same name and the MD5 comparison, happens in launchCreateFile.
     */
    public static void createFile(final Drive driveService, final String folderID, final File file, final String selectedTags, final String mimeType, final Handler successHandler, final Handler failureHandler) {
        launchCreateFile(driveService, folderID, file, selectedTags, mimeType, successHandler, failureHandler);
    }

    /**
     * Same as the full overload with verifyingSettings false: only a folder whose id equals
     * currentFolderID counts as found, and the marker-key search is skipped.
     */
    public static void checkFolderExists(final Drive driveService, final String folderID, final String currentFolderID, final Handler folderExistsHandler, final Handler folderNotExistsHandler) {
        checkFolderExists(driveService, folderID, currentFolderID, false, folderExistsHandler, folderNotExistsHandler);
    }

    /**
     * The folderID argument is matched against folder names in the query, not ids. Exactly one of
     * the two handlers receives one message per call. Both are invoked with dispatchMessage, so
     * their callbacks run on the executor thread, not on the Looper that created them.
     */
    public static void checkFolderExists(final Drive driveService, final String folderID, final String currentFolderID, final boolean verifyingSettings, final Handler folderExistsHandler, final Handler folderNotExistsHandler) {
        Thread thread = new Thread() {

            @Override
            public void run() {
                super.run();

                try {
                    // Requests appProperties alongside the ids because the settings branch below
                    // needs the folder marker key. The name is escaped so a quote or backslash in
                    // it cannot end the quoted query value early.
                    FileList result = driveService.files().list()
                            .setQ("mimeType = 'application/vnd.google-apps.folder'" +
                                    "and name = '" + escapeQueryValue(folderID) + "' and trashed = false")
                            .setFields("files(id, name, md5Checksum, properties, appProperties)")
                            .execute();

                    List<com.google.api.services.drive.model.File> files = result.getFiles();

                    boolean folderFound = false;

                    //check if folder exists based on id
                    if (currentFolderID != null) {
                        for (com.google.api.services.drive.model.File file : files) {
                            // First pass: the name may be shared by several folders, so the stored
                            // id picks the right one. Example: two folders named "Scans" with ids
                            // A and B and currentFolderID B finds B and stops.
                            if (file.getId().equals(currentFolderID)) {
                                folderFound = true;
                                // An empty Message, with no Bundle, tells receivers this was the
                                // id match and not the settings match below, which carries data.
                                folderExistsHandler.dispatchMessage(Message.obtain());
                                break;
                            }
                        }
                    }


                    //return folder name if it exists with jotnot settings file in the folder
                    if (!folderFound && verifyingSettings) {
                        boolean folderFoundInfo = false;
                        for (com.google.api.services.drive.model.File file : files) {
                            Map<String, String> keyVal = file.getAppProperties();
                            // getAppProperties returns null for folders that never had app
                            // properties set, so the null check comes before containsKey.
                            if (keyVal != null && keyVal.containsKey(JOTNOT_SCANNER_FOLDER_KEY)) {
                                folderFoundInfo = true;

                                JotNotSettingsFileInfo info = new JotNotSettingsFileInfo();
                                info.uploadFolderId = file.getId();
                                info.uploadFolderName = file.getName();

                                Bundle bundle = new Bundle();
                                // Same keys as verifyJotNotSettingsWithId uses, so one handler can
                                // read the folder info whichever path produced it.
                                bundle.putString("settings_id", ".jotnotsettings");
                                bundle.putParcelable("info", info);

                                Message message = Message.obtain();
                                message.setData(bundle);

                                folderExistsHandler.dispatchMessage(message);
                                break;
                            }
                        }
                        // Settings mode found neither an id match nor a marked folder.
                        if (!folderFoundInfo) {
                            folderNotExistsHandler.dispatchMessage(Message.obtain());
                        }

                    } else if (!folderFound) {
                        // Non-settings mode with no id match, which also covers a null
                        // currentFolderID.
                        folderNotExistsHandler.dispatchMessage(Message.obtain());
                    }


                } catch (Exception e) {
                  // Errors go to the not-exists handler too, but with a reason string in obj. A
                  // plain "not found" message has a null obj, so receivers can tell the two apart.
                  handleFailureException(e, folderNotExistsHandler);
                }
            }
        };

        // The Thread is submitted as a Runnable and run by a pool thread; start() is never called,
        // so no extra thread is created.
        JotNotScannerApplication.getExecutorService().submit(thread);
    }

    /**
     * Creates a folder named uploadFolderName under rootFolderID. The new folder's id goes to
     * folderCreatedHandler as msg.obj via sendMessage, so that handler runs on its own Looper
     * thread. Failures are dispatched directly on the worker thread with an empty message.
     */
    public static void createUploadFolder(final Drive driveService, final String rootFolderID, final String uploadFolderName, final Handler folderCreatedHandler, final Handler failureHandler) {
        Thread thread = new Thread() {

            @Override
            public void run() {
                super.run();

                com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                // A single parent id, such as "root" or a folder id from getFolders, places the
                // new folder inside it.
                fileMetadata.setParents(Collections.singletonList(rootFolderID));
                fileMetadata.setMimeType("application/vnd.google-apps.folder");
                fileMetadata.setName(uploadFolderName);

                try {
                    // Only name, checksum and id are requested; the id is the only field passed
                    // on.
                    com.google.api.services.drive.model.File file = driveService.files().create(fileMetadata)
                            .setFields("name, md5Checksum,id")
                            .execute();

                    // Turning a null result into an IOException sends it down the same failure
                    // path as a network error.
                    if (file == null) {
                        throw new IOException("Null result when requesting file creation.");
                    }

                    // The success handler is optional; with null the folder is still created, but
                    // nobody learns its id.
                    if (folderCreatedHandler != null) {
                        Message message = Message.obtain();
                        message.obj = file.getId();
                        folderCreatedHandler.sendMessage(message);
                    }
                } catch (IOException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    failureHandler.dispatchMessage(Message.obtain());
                }
            }
        };

        JotNotScannerApplication.getExecutorService().submit(thread);
    }

    /**
     * Reconnects an account to its existing upload folder. The Handler is built from a Callback
     * with no explicit Looper, so this must be called on a thread that has one. checkFolderExists
     * dispatches to it on the worker thread, and only when a folder with the account's name and
     * stored id exists. Missing folders and errors both go to handlerError.
     */
    public static void handleReaddingAccount(final Drive driveService, final CloudAccount account, final List<MTScanDocument> documents, final String token, final CloudAccountHelper helper, final Handler folderCreatedHandler, final Handler handlerError) {

        Handler folderExistsHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    // Lists every non-trashed child of the upload folder once; each document is
                    // then matched against this list in memory.
                    String query = "'" + account.uploadFolderId + "' IN parents and trashed = false";
                    FileList result = driveService.files().list()
                            .setQ(query)
                            .setFields("files(id, name, md5Checksum)")
                            .execute();

                    List<com.google.api.services.drive.model.File> files = result.getFiles();

                    for (MTScanDocument document : documents) {

                        boolean fileExists = false;

                        for (com.google.api.services.drive.model.File receivedFile : files) {

                            File file = document.getPDFFile();
                            // Remote and local files are paired by the local PDF's file name.
                            if (receivedFile.getName().equals(document.getPDFFile().getName())) {

                                fileExists = true;

                                try {
                                    // Same hash: the document is stored as in sync, with an empty
                                    // status. Different hash: it is stored as "file_conflict" so
                                    // the user can decide. Either way the local hash becomes the
                                    // stored version.
                                    String md5Checksum = CloudAccountHelper.getMD5Checksum(file);

                                    if (md5Checksum.equals(receivedFile.getMd5Checksum())) {
                                        document.storeDocumentStatus(account, receivedFile.getName(), md5Checksum, "", false);
                                    } else {
                                        document.storeDocumentStatus(account, receivedFile.getName(), md5Checksum, "file_conflict", false);
                                    }

                                } catch (IOException | NoSuchAlgorithmException e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    e.printStackTrace();
                                    // If hashing fails, the search moves on to the next remote
                                    // file, but fileExists is already true. That document is
                                    // therefore neither uploaded nor given a status.
                                    continue;
                                }

                                // Stop at the first remote file whose name matches.
                                break;
                            }

                        }

                        // No remote file has this name, so the document gets a normal upload
                        // through the helper.
                        if (!fileExists) {
                            //upload document
                            helper.uploadDocument(document, account, false);
                        }

                        // Fires once per document, not once per call; with an empty document list
                        // it never fires.
                        folderCreatedHandler.dispatchMessage(Message.obtain());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    handleFailureException(e, handlerError);
                }

                // Returning false lets the Handler's own handleMessage run as well, which does
                // nothing for a plain Handler.
                return false;
            }
        });

        checkFolderExists(driveService, account.uploadFolderName, account.uploadFolderId, folderExistsHandler, handlerError);
    }

    /**
     * Unlike launchCreateFile, this always creates a new Drive file without first looking for one
     * with the same name. It reports byte-level progress while uploading. The connectivity check
     * runs on the caller's thread, so offline failure reaches failureHandler before this method
     * returns.
     */
    public static void createFileManually(final Drive driveService, final File file, final String folderID, final String mimeType, final Handler fileUploadedHandler, final Handler failureHandler, final Handler progressHandler) {

        if (!handleNoInternetConnection(failureHandler)) return;

        Thread thread = new Thread() {

            @Override
            public void run() {
                super.run();

                com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                fileMetadata.setParents(Collections.singletonList(folderID));
                fileMetadata.setMimeType(mimeType);
                fileMetadata.setName(file.getName());

                try {
                    FileContent mediaContent = new FileContent(mimeType, file);
                    Drive.Files.Create driveRequest = driveService.files().create(fileMetadata, mediaContent)
                            .setFields("name, md5Checksum");

                    MediaHttpUploader uploader = driveRequest.getMediaHttpUploader();
                    // Uses the smallest chunk size the uploader allows, so progressChanged fires
                    // after each small chunk and the progress readout updates often.
                    uploader.setChunkSize(MediaHttpUploader.MINIMUM_CHUNK_SIZE);
                    uploader.setProgressListener(new MediaHttpUploaderProgressListener() {
                        @Override
                        public void progressChanged(MediaHttpUploader uploader) {
                            long numBytesUploaded = uploader.getNumBytesUploaded();

                            Message message = Message.obtain();
                            // obj holds a boxed Long with the cumulative bytes sent. It is queued
                            // with sendMessage, so progress updates arrive on the progress
                            // handler's Looper, while the final result is dispatched on the
                            // worker.
                            message.obj = numBytesUploaded;
                            progressHandler.sendMessage(message);
                        }
                    });

                    com.google.api.services.drive.model.File fileReceived = driveRequest.execute();

                    if (fileReceived == null) {
                        throw new IOException("Null result when requesting file creation.");
                    }

                    if (fileUploadedHandler != null) {
                        Bundle bundle = new Bundle();
                        // Drive's stored name and its MD5 are returned; the MD5 becomes the
                        // document's version for later comparisons.
                        bundle.putString("document_id", fileReceived.getName());
                        bundle.putString("version", fileReceived.getMd5Checksum());

                        Message message = Message.obtain();
                        message.setData(bundle);

                        fileUploadedHandler.dispatchMessage(message);
                    }

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    handleFailureException(e, failureHandler);
                }
            }
        };

        JotNotScannerApplication.getExecutorService().submit(thread);
    }

    /**
     * Stores the settings JSON in the Drive root. If a file with the fixed settings name already
     * exists, the work is handed to launchUploadSettingsFile, which updates it. Otherwise a new
     * file is created from the local file. Both paths report a "settings_id" Bundle on success.
     */
    public static void createSettingsFile(final Drive driveService, final File file, final Handler fileUploadedHandler, final Handler failureHandler) {
        if (!handleNoInternetConnection(failureHandler)) return;

        Thread thread = new Thread() {

            @Override
            public void run() {
                super.run();

                // This look-up returns null both when no file exists and when the request fails,
                // so a failed look-up leads to a create attempt.
                com.google.api.services.drive.model.File settingsFile =  checkFileExistsInUploadFolder(driveService, "root", ".jotnotsettings");
                if (settingsFile != null) {
                    // Runs on this worker thread. launchUploadSettingsFile looks the file up again
                    // and may call back into this method if it has gone missing by then.
                    launchUploadSettingsFile(driveService, file, fileUploadedHandler, failureHandler);
                } else {
                    com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                    fileMetadata.setParents(Collections.singletonList("root"));
                    fileMetadata.setMimeType("application/json");
                    fileMetadata.setName(file.getName());

                    try {
                        FileContent mediaContent = new FileContent("application/json", file);
                        com.google.api.services.drive.model.File fileReceived = driveService.files().create(fileMetadata, mediaContent)
                                .setFields("name, md5Checksum")
                                .execute();

                        if (fileReceived == null) {
                            throw new IOException("Null result when requesting file creation.");
                        }

                        if (fileUploadedHandler != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("settings_id", fileReceived.getName());

                            Message message = Message.obtain();
                            message.setData(bundle);

                            fileUploadedHandler.dispatchMessage(message);
                        }

                    } catch (IOException e) {
                        handleFailureException(e, failureHandler);
                    }
                }

            }
        };

        JotNotScannerApplication.getExecutorService().submit(thread);
    }

    /**
     * Worker flow: find a file with the same name in the folder. If absent, create it. If present,
     * compare the local MD5 with Drive's: same means success with no transfer, different means
     * hand off to updateFile, which submits another task.
     */
    private static void launchCreateFile(final Drive driveService, final String folderID, final File file, final String selectedTags, final String mimeType, final Handler successHandler, final Handler failureHandler) {
        if (!handleNoInternetConnection(failureHandler)) return;

        Thread thread = new Thread() {
            public void run () {
                super.run();

                com.google.api.services.drive.model.File fileReceived =  checkFileExistsInUploadFolder(driveService, folderID, file.getName());

                //create file if it doesn't exist in folder
                if (fileReceived == null) {
                    com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                    fileMetadata.setParents(Collections.singletonList(folderID));
                    fileMetadata.setMimeType(mimeType);
                    fileMetadata.setName(file.getName());

                    try {
                        FileContent mediaContent = new FileContent(mimeType, file);

                        // The new file's name and MD5 come back so the caller can record the
                        // version.
                        fileReceived = driveService.files().create(fileMetadata, mediaContent)
                                .setFields("name, md5Checksum")
                                .execute();

                        if (fileReceived == null) {
                            throw new IOException("Null result when requesting file creation.");
                        }

                        if (successHandler != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("document_id", fileReceived.getName());
                            bundle.putString("version", fileReceived.getMd5Checksum());

                            Message message = Message.obtain();
                            message.setData(bundle);

                            successHandler.dispatchMessage(message);
                        }

                    } catch (Exception e) {
                        handleFailureException(e, failureHandler);
                    }
                } else {
                    //check file has been changed locally or online
                    try {
                        // The local file is hashed on every run, even when nothing needs
                        // uploading.
                        String md5Checksum = CloudAccountHelper.getMD5Checksum(file);

                        //need to upload file
                        if (!md5Checksum.equals(fileReceived.getMd5Checksum())) {

                            // The local hash is passed as the known version. In
                            // launchUploadFileTask the remote hash differs from it, the local file
                            // is hashed again and matches, so the update goes ahead with no
                            // conflict. Example: remote "a", local "b" leads to fileVersion "b",
                            // local rehash "b", then the update runs.
                            updateFile(driveService, folderID, file.getName(), selectedTags, file, md5Checksum, successHandler, failureHandler, false);
                        } else {
                            Bundle bundle = new Bundle();
                            // Already in sync: the reply mirrors the upload case, using the local
                            // name and hash.
                            bundle.putString("document_id", file.getName());
                            bundle.putString("version", md5Checksum);

                            Message message = Message.obtain();
                            message.setData(bundle);

                            successHandler.dispatchMessage(message);
                        }

                    } catch (Exception e) {
                        handleFailureException(e, failureHandler);
                    }
                }
            }
        };

        JotNotScannerApplication.getExecutorService().submit(thread);
    }

    /**
     * Maps an ApiException status code to a reason string. Codes 4, 5 and 17 give
     * "authentication"; 14 and every other code give "file_upload". The message is dispatched on
     * the current thread.
     */
    private static void handleAPIException(int status, Handler failureHandler, boolean isOpening) {
        Message message = Message.obtain();

        switch (status) {
            case 4:
            case 5:
                message.obj = "authentication";
                break;

            case 14:
                message.obj = "file_upload";
                break;

            case 17:
                message.obj = "authentication";
                break;

            default:
                message.obj = "file_upload";
                break;
        }

        failureHandler.dispatchMessage(message);
    }

    /**
     * Turns an exception into one of the reason strings receivers understand.
     * UnknownHostException, which is what a lost network usually raises, becomes "connection".
     * UserRecoverableAuthIOException, thrown when the user must grant or renew Drive access,
     * becomes "authentication". Anything else becomes "file_upload".
     */
    private static void handleFailureException(Exception e, Handler failureHandler) {
        Message message = Message.obtain();

        if (e instanceof ApiException) {
            // ApiException is routed through the status-code mapping, which dispatches its own
            // message.
            handleAPIException(((ApiException) e).getStatusCode(), failureHandler, true);
        } else if (e instanceof UnknownHostException) {
            message.obj = "connection";
        } else if (e instanceof UserRecoverableAuthIOException) {
            message.obj = "authentication";
        } else {
            message.obj = "file_upload";
        }

        failureHandler.dispatchMessage(message);
    }

    /**
     * Guard used before submitting upload-style tasks. It returns false, after dispatching a
     * "connection" message synchronously, when MTScanConnectionReceiver.isInternetAvailable()
     * reports no connection; callers must then return without starting work.
     */
    private static boolean handleNoInternetConnection(Handler failureHandler) {
        if (!MTScanConnectionReceiver.isInternetAvailable()) {
            Message message = Message.obtain();
            message.obj = "connection";

            failureHandler.dispatchMessage(message);
            return false;
        }

        return true;
    }

    /**
     * Looks for the settings file among the root folder's children. On the first match it submits
     * verifyJotNotSettingsWithId with that file's id, which does the download and reports success.
     * When no file is found, or listing fails with an IOException, an empty message with what 0 is
     * queued to the failure handler.
     */
    public static void verifyJotNotSettingsWithName(final Drive driveService, final CloudAccountHelper helper, final Handler verifiedSettingsHandler, final Handler folderCreatedFailureHandler) {
        Thread thread = new Thread() {

            @Override
            public void run() {
                super.run();

                try {
                    String query = "'root' IN parents and name = '.jotnotsettings' and trashed = false";
                    FileList result = driveService.files().list()
                            .setQ(query)
                            .execute();

                    List<com.google.api.services.drive.model.File> files = result.getFiles();
                    boolean fileFound = false;

                    for (com.google.api.services.drive.model.File file : files) {
                        // Checked at the top of the next iteration, so only the first matching
                        // file is verified even if several share the name.
                        if (fileFound) break;
                        if (file.getName().equals(".jotnotsettings")) {
                            fileFound = true;
                            MTScanGoogleDriveHelper.verifyJotNotSettingsWithId(driveService, file.getId(), helper, verifiedSettingsHandler, folderCreatedFailureHandler);
                        }
                    }

                    if (!fileFound) folderCreatedFailureHandler.sendEmptyMessage(0);

                } catch (IOException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    folderCreatedFailureHandler.sendEmptyMessage(0);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        };

        JotNotScannerApplication.getExecutorService().submit(thread);
    }

    /**
     * Downloads the file's content by id and lets the helper parse it into a
     * JotNotSettingsFileInfo. The parsed info is dispatched under "info" with the same
     * "settings_id" key used in checkFolderExists, so one handler can process either result.
     */
    public static void verifyJotNotSettingsWithId(Drive driveService, String id, CloudAccountHelper helper, Handler verifiedSettingsHandler, Handler folderCreatedFaiulureHandler) {
        Thread thread = new Thread() {

            @Override
            public void run() {
                super.run();

                InputStream inputStream;
                try {
                    // executeMediaAsInputStream returns the file body rather than its metadata.
                    inputStream = driveService.files().get(id).executeMediaAsInputStream();

                    if (inputStream != null) {
                        JotNotSettingsFileInfo settingsFileInfo = helper.getJotNotSettingsInfo(inputStream);

                        Bundle bundle = new Bundle();
                        bundle.putString("settings_id", ".jotnotsettings");
                        bundle.putParcelable("info", settingsFileInfo);

                        Message msg = Message.obtain();
                        msg.setData(bundle);

                        verifiedSettingsHandler.dispatchMessage(msg);

                    } else {
                        // A null stream is treated like a failed download.
                        folderCreatedFaiulureHandler.sendEmptyMessage(0);
                    }

                } catch (IOException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    folderCreatedFaiulureHandler.sendEmptyMessage(0);
                }
            }
        };

        JotNotScannerApplication.getExecutorService().submit(thread);
    }

    /**
     * Lists the direct subfolders of folderID for a folder picker. A null or empty id means the
     * Drive root. Each entry's display path is the parent path plus "/" plus the folder name:
     * parentFolderPath "/Scans" and folder "Receipts" give "/Scans/Receipts". The list, possibly
     * empty, is queued to handlerSuccess as msg.obj.
     */
    public static void getFolders(final Drive driveService, final String folderID, final String parentFolderPath, final Handler handlerSuccess, final Handler failureHandler) {
        Thread thread = new Thread() {

            @Override
            public void run() {
                super.run();

                String mFolderID = folderID;
                if (mFolderID == null || mFolderID.isEmpty()) mFolderID = "root";

                List<CloudAccountFileInfo> folders = new ArrayList<>();
                try {
                    String query = "'" + mFolderID + "' IN parents and mimeType = 'application/vnd.google-apps.folder' and trashed = false";
                    FileList result = driveService.files().list()
                            .setQ(query)
                            .setFields("files(id, name, md5Checksum)")
                            .execute();

                    List<com.google.api.services.drive.model.File> files = result.getFiles();

                    for (com.google.api.services.drive.model.File file : files) {
                        // The final true argument marks each entry as a folder, as every item here
                        // comes from a folder-only query.
                        CloudAccountFileInfo folderInfo = new CloudAccountFileInfo(file.getName(), file.getId(), parentFolderPath + "/" + file.getName(), true);
                        folders.add(folderInfo);
                    }

                    Message message = Message.obtain();
                    message.obj = folders;
                    handlerSuccess.sendMessage(message);

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    handleFailureException(e, failureHandler);
                }
            }
        };

        JotNotScannerApplication.getExecutorService().submit(thread);
    }

    /**
     * Public name for launchUploadFileTask. presentVersion is the last MD5 this app recorded for
     * the document and is the baseline for conflict detection.
     */
    public static void updateFile(final Drive driveService, final String folderID, final String fileName, final String selectedTags, final File file, final String presentVersion, final Handler successHandler, final Handler failureHandler, final boolean overwriteFile) {
        launchUploadFileTask(driveService, folderID, fileName, selectedTags, file, presentVersion, successHandler, failureHandler, overwriteFile);
    }

    /**
     * If a file with this name exists, it is overwritten with the local PDF, unless both sides
     * changed since the recorded version and overwriteFile is false. In that case "file_conflict"
     * is reported instead. If no such file exists, the upload is restarted through createFile,
     * which submits a further task.
     */
    private static void launchUploadFileTask(final Drive driveService, final String folderID, final String fileName, final String selectedTags, final File file, final String fileVersion, final Handler successHandler, final Handler failureHandler, final boolean overwriteFile) {
        if (!handleNoInternetConnection(failureHandler)) return;

        Thread uploadFileToCloudTask = new Thread() {

            @Override
            public void run() {
                super.run();

                com.google.api.services.drive.model.File documentFile = checkFileExistsInUploadFolder(driveService, folderID, fileName);

                Message message = Message.obtain();

                //if document exists, compare with present version and upload
                if (documentFile != null) {
                    boolean canUpdate = true;

                    // The remote hash still matching the recorded version means nobody changed the
                    // Drive copy, so no conflict check is needed.
                    if (!documentFile.getMd5Checksum().equals(fileVersion)) {
                        String fileMD5Version = "";
                        try {
                            // A hashing failure leaves "", which never equals a recorded version,
                            // so it counts as a local change.
                            fileMD5Version = CloudAccountHelper.getMD5Checksum(file);
                        } catch (Exception ignored) { }

                        // Conflict only when the remote and local copies both differ from the
                        // recorded version. Example: recorded "v1", remote "v2", local "v3",
                        // overwrite false gives a conflict. The same case with overwriteFile true
                        // updates anyway.
                        if (!fileMD5Version.equals(fileVersion) && !overwriteFile) {
                            canUpdate = false;
                            message.obj = "file_conflict";
                            failureHandler.dispatchMessage(message);
                        }
                    }


                    if (canUpdate) {
                        com.google.api.services.drive.model.File fileMetaData = new com.google.api.services.drive.model.File();
                        fileMetaData.setName(fileName);

                        // The content type is fixed to PDF here, whatever the file is. The
                        // metadata carries only the name, so parents and other fields on Drive
                        // stay as they are.
                        FileContent mediaContent = new FileContent("application/pdf", file);
                        try {
                            documentFile = driveService.files().update(documentFile.getId(), fileMetaData, mediaContent)
                                    .setFields("name, md5Checksum")
                                    .execute();

                            Bundle bundle = new Bundle();
                            bundle.putString("document_id", fileName);
                            // The new MD5 from Drive becomes the document's recorded version.
                            bundle.putString("version", documentFile.getMd5Checksum());

                            Message messageS = Message.obtain();
                            messageS.setData(bundle);

                            successHandler.dispatchMessage(messageS);
                        } catch (Exception e) {
                            handleFailureException(e, failureHandler);
                        }
                    }

                } else {
                    // No file was found, but the look-up also returns null on errors, so the
                    // connection state is checked before falling back to a fresh create.
                    if (MTScanConnectionReceiver.connectionType == MTScanConnectionReceiver.ConnectionType.NOT_CONNECTED) {
                        message.obj = "connection";
                        failureHandler.dispatchMessage(message);
                    } else {
                        createFile(driveService, folderID, file, selectedTags, "application/pdf", successHandler, failureHandler);
                    }

                }
            }
        };

        JotNotScannerApplication.getExecutorService().submit(uploadFileToCloudTask);
    }


    //Update or Create Settings file
    public static void launchUploadSettingsFile(final Drive driveService, final File file, final Handler successHandler, final Handler failureHandler) {

        com.google.api.services.drive.model.File uploadedFile = checkFileExistsInUploadFolder(driveService, "root", ".jotnotsettings");

        //if file exists, update
        if (uploadedFile != null) {
            com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
            fileMetadata.setParents(Collections.singletonList("root"));
            fileMetadata.setMimeType("application/json");
            fileMetadata.setName(file.getName());

            try {
                FileContent mediaContent = new FileContent("application/json", file);

                // Replaces the content of the existing file in place, keeping its Drive id.
                uploadedFile = driveService.files().update(uploadedFile.getId(), fileMetadata, mediaContent)
                        .setFields("name, md5Checksum")
                        .execute();

                if (uploadedFile == null) {
                    throw new IOException("Null result when requesting file creation.");
                }

                if (successHandler != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("settings_id", uploadedFile.getName());

                    Message message = Message.obtain();
                    message.setData(bundle);

                    successHandler.dispatchMessage(message);
                }

            } catch (IOException e) {
                handleFailureException(e, failureHandler);
            }

        } else {

            // A missing file with no connection is reported as a connection failure rather than
            // triggering a create.
            if (MTScanConnectionReceiver.connectionType == MTScanConnectionReceiver.ConnectionType.NOT_CONNECTED) {
                Message message = Message.obtain();
                message.obj = "connection";
                failureHandler.dispatchMessage(message);
            } else {
                createSettingsFile(driveService, file, successHandler, failureHandler);
            }
        }
    }

    /**
     * Moves the documents' Drive files from one folder to another by changing only their parents.
     * Only files findFiles matched by name and recorded version are moved; the others keep their
     * stored status. If any single move fails, the last error is reported, but successful moves
     * are not undone.
     */
    public static void moveFiles(final Drive driveService, final List<MTScanDocument> documents, final CloudTask cloudTask, final String currentlyLinkedFolderId, final String moveToFolderId, final Handler successHandler, final Handler failureHandler) {
        Thread thread = new Thread() {

            @Override
            public void run() {
                super.run();

                // Returns null when the listing fails or nothing matched. Both cases become a
                // "file_upload" failure below.
                HashMap<MTScanDocument, com.google.api.services.drive.model.File> driveFiles = findFiles(driveService, currentlyLinkedFolderId, cloudTask, documents);

                if (driveFiles != null) {

                    List<MTScanDocument> documentsThatMoved = new ArrayList<>();
                    Exception moveError = null;
                    for (MTScanDocument doc : documents) {
                        com.google.api.services.drive.model.File driveFile = driveFiles.get(doc);
                        if (driveFile != null) {
                            com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();

                            try {
                                // Move the file to the new folder
                                driveFile = driveService.files().update(driveFile.getId(), null)
                                        .setAddParents(moveToFolderId)
                                        .setRemoveParents(currentlyLinkedFolderId)
                                        .setFields("id, parents")
                                        .execute();

                                documentsThatMoved.add(doc);
                            } catch (IOException e) {
                                // Keeps going after a failure so the remaining documents are still
                                // attempted; only the most recent error is kept.
                                moveError = e;
                            }

                        }
                    }

                    // Documents that did not move have their status re-stored with their recorded
                    // version and an empty status.
                    for (MTScanDocument doc : documents) {
                        if (!documentsThatMoved.contains(doc)) {
                            DocumentCloudInfo cloudInfo = doc.getDocumentCloudInfo(cloudTask.account.accountName, cloudTask.account.accountType);
                            if (cloudInfo != null) {
                                doc.storeDocumentStatus(cloudTask.account, doc.getName(true), cloudInfo.version, "", false);
                            }
                        }
                    }

                    if (moveError != null) {
                        handleFailureException(moveError, failureHandler);
                    } else {
                        successHandler.dispatchMessage(Message.obtain());
                    }
                } else {
                    Message message = Message.obtain();
                    message.obj = "file_upload";
                    failureHandler.dispatchMessage(message);
                }
            }
        };

        JotNotScannerApplication.getExecutorService().submit(thread);
    }

    /**
     * Matches the files in folderId to documents. A file pairs with the first document that has
     * cloud info for the task's account, the same PDF name, and a recorded version equal to the
     * file's MD5. A name match with a different hash is not included. Returns null for both an
     * empty result and a failed request, so callers cannot tell the two apart.
     */
    public static HashMap<MTScanDocument, com.google.api.services.drive.model.File> findFiles(Drive driveService, String folderId, CloudTask cloudTask, List<MTScanDocument> documents) {
        HashMap<MTScanDocument, com.google.api.services.drive.model.File> foundFiles = new HashMap<>();

        try {
            // One listing of all non-trashed children; the matching then runs in memory, files by
            // documents.
            String query = "'" + folderId + "' IN parents and trashed = false";
            FileList result = driveService.files().list()
                    .setQ(query)
                    .setFields("files(id, name, md5Checksum)")
                    .execute();

            List<com.google.api.services.drive.model.File> files = result.getFiles();

            for (com.google.api.services.drive.model.File file : files) {

                for (MTScanDocument document : documents) {
                    DocumentCloudInfo info = document.getDocumentCloudInfo(cloudTask.account.accountName, cloudTask.account.accountType);

                    if (info != null) {
                        if (file.getName().equals(document.getPDFFile().getName())) {

                            if (info.version.equals(file.getMd5Checksum())) {
                                foundFiles.put(document, file);
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) { return null; }

        return foundFiles.isEmpty() ? null : foundFiles;
    }

    /**
     * Renames a file in the account's upload folder, but only if Drive's copy still has the
     * version the app recorded. If the hash differs, or no file has the old name, the document is
     * instead re-uploaded through the helper, with its current name.
     */
    public static void renameFile(final Drive driveService, final CloudTask cloudTask, final String oldFileName, final String newFileName, final Handler successHandler, final Handler failureHandler, final CloudAccountHelper helper, final String fileVersion, final boolean overwriteFile) {
        if (!handleNoInternetConnection(failureHandler)) return;

        Thread deleteFileTask = new Thread() {

            @Override
            public void run() {
                com.google.api.services.drive.model.File uploadedFile = checkFileExistsInUploadFolder(driveService, cloudTask.account.uploadFolderId, oldFileName);

                //update file
                if (uploadedFile != null) {

                    // Equal hashes mean the remote content is what this app last uploaded, so a
                    // metadata-only rename is enough.
                    if (uploadedFile.getMd5Checksum().equals(fileVersion)) {
                        com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                        fileMetadata.setName(newFileName);

                        try {
                            // Metadata holding only the new name changes the name alone; the
                            // content and the MD5 stay the same.
                            uploadedFile = driveService.files().update(uploadedFile.getId(), fileMetadata)
                                    .setFields("name, md5Checksum")
                                    .execute();

                            Bundle bundle = new Bundle();
                            bundle.putString("document_id", uploadedFile.getName());

                            Message message = Message.obtain();
                            message.setData(bundle);

                            successHandler.dispatchMessage(message);
                        } catch (Exception e) {
                            handleFailureException(e, failureHandler);
                        }
                    } else {
                        helper.uploadDocument(cloudTask.document, cloudTask.account, false);
                    }
                } else  {
                    // Same guard as in launchUploadFileTask: a null look-up while offline is
                    // reported as a connection failure.
                    if (MTScanConnectionReceiver.connectionType == MTScanConnectionReceiver.ConnectionType.NOT_CONNECTED) {
                        Message message = Message.obtain();
                        message.obj = "connection";
                        failureHandler.dispatchMessage(message);
                    } else {
                        helper.uploadDocument(cloudTask.document, cloudTask.account, false);
                    }
                }
            }
        };

        JotNotScannerApplication.getExecutorService().submit(deleteFileTask);
    }

    /**
     * Hex digit lookup indexed by a 4-bit value from 0 to 15, so the output is uppercase.
     */
    private static final String HEX = "0123456789ABCDEF";

    /**
     * Append a byte as 2 hex characters to the given StringBuffer
     */
    private static void appendHex(StringBuffer sb, byte b) {

        // The & 0x0f masks undo sign extension of negative bytes. Example: (byte)0xA7 is -89; -89
        // >> 4 is -6, and & 0x0f gives 10, so "A"; -89 & 0x0f gives 7, so "7"; the result is "A7".
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));

    }

    /**
     * Calculate the SHA1 hash of the file
     */
    private static String calcSHA1(File file) throws IOException, NoSuchAlgorithmException {

        // The JCA lookup throws NoSuchAlgorithmException if the provider lacks SHA-1, which is
        // passed on to the caller.
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        // try-with-resources closes the stream on both the normal and the exception path.
        try (InputStream fis = new FileInputStream(file)) {
            int n = 0;
            byte[] buffer = new byte[8192];
            // The file is streamed in 8 KB blocks, so memory use stays flat whatever the file
            // size.
            n = fis.read(buffer);
            while (n != -1) {
                // Only the n bytes actually read are hashed; a short final read does not add stale
                // bytes from the previous block.
                digest.update(buffer, 0, n);
                n = fis.read(buffer);

            }
            // A SHA-1 digest is 20 bytes, so the result is 40 uppercase hex characters.
            return toHex(digest.digest());
        }

    }

    private static String toHex(byte[] bytes) {

        // A null array gives an empty string rather than an exception.
        if (bytes == null) {
            return "";
        }

        int length = bytes.length;
        // Capacity is set to two characters per byte up front, so the buffer never grows.
        StringBuffer sb = new StringBuffer(length * 2);

        for (int i = 0; i < bytes.length; i++) {
            appendHex(sb, bytes[i]);
        }

        return sb.toString();

    }

    // Escapes a value for use inside a single-quoted Drive query string
    private static String escapeQueryValue(String value) {
        // Null comes back as null; concatenated into a query it turns into the literal text
        // "null".
        if (value == null) return null;
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again. Example: it's becomes it\'s, and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Finds a non-trashed file with this exact name directly inside folderID and returns the first
     * one. Returns null when none matches and also when the request throws, so every caller treats
     * a failed look-up as "not there".
     */
    private static com.google.api.services.drive.model.File checkFileExistsInUploadFolder(Drive driveService, String folderID, String fileName) {
        try {
            // The file name is escaped because names come from the user's documents, while
            // folderID is inserted as given.
            String query = "'" + folderID + "' IN parents and name = '" + escapeQueryValue(fileName) + "' and trashed = false";
            FileList result = driveService.files().list()
                    .setQ(query)
                    .setFields("files(id, name, md5Checksum)")
                    .execute();

            List<com.google.api.services.drive.model.File> files = result.getFiles();

            for (com.google.api.services.drive.model.File file : files) {
                // Names are compared exactly again, and the first equal name wins if several files
                // share it.
                if (file.getName().equals(fileName)) {
                    return file;
                }
            }

        } catch (Exception e) { return null;}

        return null;
    }

}
