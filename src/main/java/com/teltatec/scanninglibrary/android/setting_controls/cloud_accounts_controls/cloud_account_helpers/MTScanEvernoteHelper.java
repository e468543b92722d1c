/*
 * Uploads, updates, renames, moves and re-links scanned PDFs, plus a JSON settings file, as
 * Evernote notes that each carry one attached resource, and reports outcomes to caller-supplied
 * Android Handlers. Most public methods hand their network work to the application's shared
 * executor, build notes with the private createResource and createNote helpers, and find existing
 * notes by exact title through getNote, so a document's cloud id is its note title. Each uploaded
 * PDF's hex MD5 is stored as note application data under one key. Later updates, renames and
 * re-linking compare that value with a local or caller-held version to detect conflicts. Many
 * failures become short string codes in the message's obj, mostly through handleError, while
 * successes carry a Bundle or a list.
 */
package com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_helpers;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.EvernoteUtil;
import com.evernote.client.android.asyncclient.EvernoteCallback;
import com.evernote.client.android.asyncclient.EvernoteNoteStoreClient;
import com.evernote.client.conn.mobile.FileData;
import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteList;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.ResourceAttributes;
import com.evernote.thrift.transport.TTransportException;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.teltatec.scanninglibrary.android.JotNotScannerApplication;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccount;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccountHelper;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.JotNotSettingsFileInfo;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_file_picker_controls.CloudAccountFileInfo;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_file_picker_controls.CloudTask;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_file_picker_controls.document_cloud_helpers.DocumentCloudInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Static-only helper: the private constructor prevents instances, and every operation takes the
 * EvernoteSession as its first argument instead of keeping state.
 */
public class MTScanEvernoteHelper {

    /**
     * Application-data key under which each uploaded PDF note stores the lowercase hex MD5 of its
     * file; updateNote, renameNote and handleReaddingAccount read it back to decide whether the
     * remote copy still matches.
     */
    private static final String MD5_HASH_KEY = "md5_hash";

    private MTScanEvernoteHelper() {

    }

    /**
     * Reports whether the notebook with GUID fileId can be fetched: success gets an empty message
     * on a successful fetch, and failure gets one for any exception, so a network or auth error
     * looks the same as a missing notebook.
     */
    public static void checkNotebookExists(EvernoteSession mEvernoteSession,
                                           final String fileId,
                                           final Handler success,
                                           final Handler failure) {

        // The Thread object is only used as a Runnable, so run() executes on an executor pool
        // thread and the thread itself is never started; the same pattern recurs below.
        JotNotScannerApplication.getExecutorService().submit(new Thread() {
            @Override
            public void run() {
                mEvernoteSession.getEvernoteClientFactory().getNoteStoreClient().
                        getNotebookAsync(fileId, new EvernoteCallback<Notebook>() {
                    @Override
                    public void onSuccess(Notebook result) {
                        // Unlike the dispatchMessage calls elsewhere, sendEmptyMessage queues the
                        // message on the Handler's own looper instead of running handleMessage on
                        // the calling thread.
                        success.sendEmptyMessage(0);
                    }

                    @Override
                    public void onException(Exception e) {
                        failure.sendEmptyMessage(0);
                    }
                });

            }
        });
    }

    /**
     * Uploads pdfFile as a new note in the task account's upload notebook, or hands off to
     * updateNote when a same-titled note exists and overrideConflict is set. On success the Bundle
     * carries document_id (the note title) and version (the hex MD5). This method, updateNote and
     * updateNoteManually call each other for their fallback cases.
     */
    public static void createNote(EvernoteSession mEvernoteSession,
                                  final File pdfFile,
                                  final CloudTask task,
                                  final CloudAccountHelper helper,
                                  final Handler success, final Handler failure,
                                  final boolean overrideConflict) {

        JotNotScannerApplication.getExecutorService().submit(new Thread() {
            @Override
            public void run() {

                Note note = null;

                // A failed lookup is swallowed, so a lookup error is treated like "no such note"
                // and the code goes on to create a new one.
                try {
                    note = getNote(mEvernoteSession, pdfFile.getName(), task.
                            account.uploadFolderId, false);
                } catch (Exception ignored) {
                }


                if (note != null) {
                    // Without the override flag, an existing note with the same title is reported
                    // as file_conflict. dispatchMessage runs the Handler's handleMessage
                    // synchronously on this worker thread.
                    if (!overrideConflict) {
                        Message message = Message.obtain();
                        message.obj = "file_conflict";
                        failure.dispatchMessage(message);
                    } else {
                        // Passes an empty current version with overrideConflict true, so
                        // updateNote skips its version comparison and overwrites the existing
                        // note.
                        updateNote(mEvernoteSession, note.getTitle(), pdfFile, task, helper,
                                "", success, failure, true);
                    }

                } else {
                    try {
                        // EvernoteUtil.hash consumes this stream to produce the resource body hash
                        // that FileData and the en-media tag need; the file itself is reread later
                        // by getFileMd5 for the stored version string.
                        InputStream in = new BufferedInputStream(new FileInputStream(pdfFile));
                        final FileData data = new FileData(EvernoteUtil.hash(in), pdfFile);
                        in.close();

                        Resource resource = createResource(data,
                                "application/pdf",
                                pdfFile.getName());
                        // The hex MD5 stored on the note and returned as version is computed
                        // separately from the resource hash, using getFileMd5 and getMD5String.
                        byte[] version = getFileMd5(pdfFile);
                        String dataHash = getMD5String(version);

                        Note note2 = createNote(pdfFile.getName(),
                                task.account.uploadFolderId, resource);

                        EvernoteNoteStoreClient noteStoreClient = mEvernoteSession.
                                getEvernoteClientFactory().getNoteStoreClient();
                        // The application-data entry can only be written after createNote returns,
                        // because it needs the GUID the service assigns to the new note.
                        Note newNote = noteStoreClient.createNote(note2);

                        noteStoreClient.setNoteApplicationDataEntry(newNote.getGuid(),
                                MD5_HASH_KEY, dataHash);

                        Message message = Message.obtain();
                        Bundle dataBundle = new Bundle();
                        // The title, not the GUID, is reported as document_id; later lookups such
                        // as updateNote and renameNote find the note again by this title.
                        dataBundle.putString("document_id", newNote.getTitle());
                        dataBundle.putString("version", dataHash);
                        message.setData(dataBundle);
                        success.dispatchMessage(message);

                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        // Error mapping: IOException becomes file_upload, EDAMNotFoundException
                        // (for example, the upload notebook is gone) becomes missing_folder, and
                        // anything else goes through handleError with not-found treated generally.
                        if (e instanceof IOException) {
                            Message message = Message.obtain();
                            message.obj = "file_upload";
                            failure.dispatchMessage(message);
                        } else if (e instanceof EDAMNotFoundException) {
                            Message message = Message.obtain();
                            message.obj = "missing_folder";
                            failure.dispatchMessage(message);
                        } else {
                            handleError(e, failure, true);
                        }
                    }
                }


            }
        });


    }

    /**
     * Same flow as createNote, but it uses the given notebook id directly, edits an existing note
     * in place when overriding, and reports completion as a progress message with 1L followed by
     * an empty success message, with no Bundle.
     */
    public static void createNoteManually(EvernoteSession mEvernoteSession,
                                          final File pdfFile,
                                          final String uploadFolderId,
                                          final Handler success,
                                          final Handler failure,
                                          final Handler progress,
                                          final boolean overrideConflict) {

        JotNotScannerApplication.getExecutorService().submit(new Thread() {
            @Override
            public void run() {


                Note note = null;

                try {
                    // As in createNote, lookup failures are ignored and fall through to creating a
                    // new note.
                    note = getNote(mEvernoteSession, pdfFile.getName(),
                            uploadFolderId, false);

                } catch (Exception ignored) {
                }

                if (note != null) {
                    if (!overrideConflict) {
                        Message message = Message.obtain();
                        message.obj = "file_conflict";
                        failure.dispatchMessage(message);
                    } else {
                        try {

                            EvernoteNoteStoreClient noteStoreClient = mEvernoteSession.
                                    getEvernoteClientFactory().getNoteStoreClient();

                            InputStream in = new BufferedInputStream(new FileInputStream(pdfFile));
                            final FileData data = new FileData(EvernoteUtil.hash(in), pdfFile);
                            in.close();

                            Resource resource = createResource(data, "application/pdf",
                                    pdfFile.getName());

                            List<Resource> resourceList = new ArrayList<>();
                            resourceList.add(resource);
                            // The note's resources are replaced with the single new PDF, and its
                            // content is rebuilt to embed it.
                            note.setResources(resourceList);
                            note.setContent(createNote(note.getTitle(),
                                    note.getNotebookGuid(), resource).getContent());

                            byte[] version = getFileMd5(pdfFile);
                            String dataHash = getMD5String(version);

                            // The note passed here comes from findNotes metadata (getNote with
                            // checkData false), with its resources and content replaced just
                            // above.
                            Note updatedNote = noteStoreClient.updateNote(note);

                            noteStoreClient.setNoteApplicationDataEntry(updatedNote.getGuid(),
                                    MD5_HASH_KEY, dataHash);

                            Message message1 = Message.obtain();
                            // Progress is signalled once with the Long value 1 after the upload
                            // has finished, so the progress handler gets no intermediate steps.
                            message1.obj = 1L;
                            progress.dispatchMessage(message1);


                            success.dispatchMessage(Message.obtain());

                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            if (e instanceof IOException) {
                                Message message = Message.obtain();
                                message.obj = "file_upload";
                                failure.dispatchMessage(message);
                            } else if (e instanceof EDAMNotFoundException) {
                                Message message = Message.obtain();
                                message.obj = "missing_folder";
                                failure.dispatchMessage(message);
                            } else {
                                handleError(e, failure, true);
                            }
                        }
                    }

                } else {
                    try {
                        InputStream in = new BufferedInputStream(new FileInputStream(pdfFile));
                        final FileData data = new FileData(EvernoteUtil.hash(in), pdfFile);
                        in.close();

                        Resource resource = createResource(data, "application/pdf",
                                pdfFile.getName());
                        byte[] version = getFileMd5(pdfFile);
                        String dataHash = getMD5String(version);

                        Note note2 = createNote(pdfFile.getName(), uploadFolderId, resource);

                        EvernoteNoteStoreClient noteStoreClient = mEvernoteSession.
                                getEvernoteClientFactory().getNoteStoreClient();
                        Note newNote = noteStoreClient.createNote(note2);

                        noteStoreClient.setNoteApplicationDataEntry(newNote.getGuid(),
                                MD5_HASH_KEY, dataHash);

                        Message message1 = Message.obtain();
                        message1.obj = 1L;
                        progress.dispatchMessage(message1);


                        success.dispatchMessage(Message.obtain());


                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        if (e instanceof IOException) {
                            Message message = Message.obtain();
                            message.obj = "file_upload";
                            failure.dispatchMessage(message);
                        } else if (e instanceof EDAMNotFoundException) {
                            Message message = Message.obtain();
                            message.obj = "missing_folder";
                            failure.dispatchMessage(message);
                        } else {
                            handleError(e, failure, true);
                        }
                    }
                }


            }
        });
    }

    /**
     * Wraps already-hashed file data in a Resource with the given MIME type and a file-name
     * attribute. The file name set here is what renameNote later matches when it renames the
     * attachment.
     */
    private static Resource createResource(final FileData data,
                                           String mime,
                                           String fileName) {

        Resource resource = new Resource();
        resource.setData(data);
        resource.setMime(mime);
        ResourceAttributes attributes = new ResourceAttributes();
        attributes.setFileName(fileName);
        resource.setAttributes(attributes);
        return resource;
    }

    /**
     * Uploads the settings file as a new note in the account's default notebook, titled with the
     * file's name, and reports that title as settings_id. Unlike PDF uploads, it stores no MD5
     * application data.
     */
    public static void createSettingsFile(EvernoteSession mEvernoteSession,
                                          final File mJotNotSettingsFile,
                                          final Handler success,
                                          final Handler failure) {
        JotNotScannerApplication.getExecutorService().submit(new Thread() {
            @Override
            public void run() {

                try {

                    InputStream in = new BufferedInputStream(new FileInputStream(mJotNotSettingsFile));
                    final FileData data = new FileData(EvernoteUtil.hash(in), mJotNotSettingsFile);
                    in.close();

                    Resource resource = createResource(data, "application/json",
                            mJotNotSettingsFile.getName());

                    EvernoteNoteStoreClient noteStoreClient = mEvernoteSession.
                            getEvernoteClientFactory().getNoteStoreClient();
                    // The default notebook is fetched on each call because the settings note is
                    // always created there rather than in a user-chosen upload folder.
                    Notebook notebook = noteStoreClient.getDefaultNotebook();
                    Note note2 = createNote(mJotNotSettingsFile.getName(),
                            notebook.getGuid(), resource);

                    Note newNote = noteStoreClient.createNote(note2);
                    Message message = Message.obtain();
                    Bundle dataBundle = new Bundle();
                    dataBundle.putString("settings_id", newNote.getTitle());
                    message.setData(dataBundle);
                    success.dispatchMessage(message);

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    if (e instanceof EDAMNotFoundException) {
                        // A not-found error is reported as a missing notebook.
                        Message message = Message.obtain();
                        message.obj = "missing_folder";
                        failure.dispatchMessage(message);
                    } else if (e instanceof IOException) {
                        Message message = Message.obtain();
                        message.obj = "file_upload";
                        failure.dispatchMessage(message);
                    } else {
                        handleError(e, failure, true);
                    }
                }
            }
        });
    }

    /**
     * Streams the file through an MD5 MessageDigest in 1024-byte chunks and returns the 16-byte
     * digest; the file is never loaded whole.
     */
    private static byte[] getFileMd5(File file) throws IOException, NoSuchAlgorithmException {
        InputStream is = new FileInputStream(file);

        byte[] buffer = new byte[1024];

        MessageDigest complete = MessageDigest.getInstance("MD5");
        int numRead;
        do {
            // read may return 0 without reaching the end, so only positive counts are fed to the
            // digest, and the loop ends only on -1.
            numRead = is.read(buffer);
            if (numRead > 0) {
                complete.update(buffer, 0, numRead);
            }
        } while (numRead != -1);

        is.close();
        return complete.digest();
    }


    /**
     * Public entry point that returns a file's MD5 as 32 lowercase hex characters, the same format
     * stored under MD5_HASH_KEY, so callers can compare local files with remote versions.
     */
    public static String getMD5Checksum(File file) throws IOException, NoSuchAlgorithmException {
        byte[] md5Bytes = getFileMd5(file);
        return getMD5String(md5Bytes);
    }

    private static String getMD5String(byte[] md5Bytes) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < md5Bytes.length; i++) {
            // Adding 0x100 forces three hex digits so substring(1) keeps exactly two with a
            // leading zero: byte 0x0A gives 10+256=266, which is "10a", which becomes "0a"; byte
            // -1 masks to 255, giving 511, which is "1ff", which becomes "ff".
            result.append(Integer.toString((md5Bytes[i] & 0xff) + 0x100, 16).substring(1));
        }
        return result.toString();
    }


    /**
     * Finds a note in notebookId whose title equals title exactly. With checkData it returns a
     * freshly fetched copy that includes content and resource data; otherwise it returns the
     * search-result metadata. It returns null when there is no exact match.
     */
    private static Note getNote(final EvernoteSession mEvernoteSession,
                                final String title,
                                final String notebookId,
                                final boolean checkData) throws TTransportException {
        EvernoteNoteStoreClient noteStoreClient = mEvernoteSession.
                getEvernoteClientFactory().getNoteStoreClient();


        NoteFilter noteFilter = new NoteFilter();
        // The intitle: search is a word match and may return notes whose titles only contain these
        // words, hence the exact equals check below.
        noteFilter.setWords("intitle:" + title);
        noteFilter.setNotebookGuid(notebookId);
        // Only the first 10 search results (offset 0) are examined, so an exact match ranked lower
        // is not found and the method returns null.
        NoteList results = noteStoreClient.findNotes(noteFilter, 0, 10);

        List<Note> mNotes = results.getNotes();

        for (Note note : mNotes) {
            if (note.getTitle().equals(title)) {
                if (checkData) {
                    // The arguments request note content and resource data but not recognition or
                    // alternate data, which is what callers need before they replace resources or
                    // move the note.
                    Note mNote = noteStoreClient.getNote(note.getGuid(), true,
                            true,
                            false, false);
                    return mNote;
                } else {
                    return note;
                }

            }
        }

        return null;
    }

    /**
     * Lists the account's notebooks as folder entries for a picker. The login check runs on the
     * caller's thread, and the listing itself uses the client's async call, not the shared
     * executor.
     */
    public static void getNotebooks(EvernoteSession mEvernoteSession,
                                    final Handler success, final Handler failure) {

        if (mEvernoteSession.isLoggedIn()) {
            mEvernoteSession.getEvernoteClientFactory().getNoteStoreClient().
                    listNotebooksAsync(new EvernoteCallback<List<Notebook>>() {
                        @Override
                        public void onSuccess(List<Notebook> result) {
                            ArrayList<CloudAccountFileInfo> foldersMap = new ArrayList<>();

                            for (Notebook notebook : result) {

                                // Each notebook becomes a CloudAccountFileInfo with its name and
                                // GUID, an empty third field and true as the fourth.
                                CloudAccountFileInfo info = new CloudAccountFileInfo(notebook.
                                        getName(), notebook.getGuid(), "", true);
                                foldersMap.add(info);


                            }

                            Message message = Message.obtain();
                            message.obj = foldersMap;
                            success.dispatchMessage(message);
                        }

                        @Override
                        public void onException(Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            // Passing false makes a not-found error report missing_folder instead
                            // of file_upload.
                            handleError(e, failure, false);
                        }
                    });
        } else {
            // When the session is not logged in, failure gets authentication synchronously, before
            // any network call.
            Message message = Message.obtain();
            message.obj = "authentication";
            failure.dispatchMessage(message);


        }


    }

    /**
     * Maps an exception to one failure code and dispatches it. No internet wins over everything
     * and gives connection. Otherwise an EDAMUserException maps by error code; an
     * EDAMSystemException keeps file_upload; an EDAMNotFoundException gives missing_folder only
     * when generalForNotFound is false, else file_upload. For example, QUOTA_REACHED with internet
     * available gives monthly_quota_reached.
     */
    private static void handleError(Exception e, Handler failure, boolean generalForNotFound) {

        String errorMessage = "file_upload";

        if (!MTScanConnectionReceiver.isInternetAvailable()) errorMessage = "connection";
        else if (e instanceof EDAMUserException) {
            EDAMErrorCode errorCode = ((EDAMUserException) e).getErrorCode();
            switch (errorCode) {
                // UNKNOWN is grouped with the auth codes, so an unclassified user error is
                // reported as authentication.
                case UNKNOWN:
                case PERMISSION_DENIED:
                case INVALID_AUTH:
                case AUTH_EXPIRED:
                    errorMessage = "authentication";
                    break;
                case LIMIT_REACHED:
                    errorMessage = "storage_quota_reached";
                    break;
                case QUOTA_REACHED:
                    errorMessage = "monthly_quota_reached";
                    break;
                // Any other user error code, such as a data-model violation, falls back to
                // general.
                default:
                    errorMessage = "general";
            }
        } else if (e instanceof EDAMSystemException) {

        } else if (e instanceof EDAMNotFoundException) {
            if (!generalForNotFound) errorMessage = "missing_folder";
        }
        Message message = Message.obtain();
        message.obj = errorMessage;
        failure.dispatchMessage(message);
    }


    /**
     * Builds an unsaved Note with the given title, notebook and single resource, whose ENML body
     * embeds that resource. Update paths also call it only to borrow its content string for an
     * existing note.
     */
    private static Note createNote(String title, String parentNotebookGuid, Resource resource) {

        Note body = new Note();
        body.setTitle(title);
        body.setNotebookGuid(parentNotebookGuid);

        List<Resource> resourceList = new ArrayList<Resource>();
        resourceList.add(resource);

        body.setResources(resourceList);

        // Create the ENML note body embedding the resource.
        StringBuilder sb = new StringBuilder();
        // ENML requires this XML declaration and en-note doctype before the root element, or the
        // service rejects the content.
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\">");
        sb.append("<en-note>");
        // The media tag is derived from the resource, so the resource's data and hash must already
        // be set, which createResource guarantees.
        sb.append(EvernoteUtil.createEnMediaTag(resource));
        sb.append("</en-note>");
        body.setContent(sb.toString());
        return body;
    }

    /**
     * Re-links local documents to notes already in notebook parentId after an account is added
     * again. A document whose title matches and whose MD5 check succeeds gets its status stored,
     * empty or file_conflict, without uploading; every other document is uploaded through the
     * helper. Success or failure is reported once for the whole list.
     */
    public static void handleReaddingAccount(EvernoteSession mEvernoteSession,
                                             final String parentId,
                                             final List<MTScanDocument> documentList,
                                             final CloudAccount account,
                                             final CloudAccountHelper helper,
                                             final Handler success,
                                             final Handler failure) {
        JotNotScannerApplication.getExecutorService().submit(new Thread() {
            @Override
            public void run() {
                try {
                    EvernoteNoteStoreClient noteStoreClient = mEvernoteSession.
                            getEvernoteClientFactory().getNoteStoreClient();
                    NoteFilter noteFilter = new NoteFilter();
                    noteFilter.setNotebookGuid(parentId);
                    // Only the first 1000 notes of the notebook are fetched; documents whose notes
                    // fall outside that page are uploaded again.
                    NoteList results = noteStoreClient.findNotes(noteFilter,
                            0, 1000);


                    for (MTScanDocument document : documentList) {
                        boolean folderExists = false;

                        for (Note note : results.getNotes()) {
                            File localFile = document.getPDFFile();
                            // Matching is by title equal to the local PDF file name, the same
                            // naming that createNote uses.
                            if (!note.getTitle().equals(localFile.getName())) continue;

                            try {

                                String localVersion = getMD5Checksum(localFile);
                                // Reads the stored MD5 for the matched note; the local checksum
                                // above uses the same hex format, so the two can be compared
                                // directly.
                                String mVersion = noteStoreClient.getNoteApplicationDataEntry(note.getGuid(),
                                        MD5_HASH_KEY);
                                folderExists = true;

                                // Equal hashes, compared case-insensitively, mean the remote copy
                                // matches and no error is recorded; otherwise the document is
                                // marked file_conflict with the remote version kept.
                                if (localVersion.equalsIgnoreCase(mVersion)) {
                                    document.storeDocumentStatus(account,
                                            note.getTitle(), mVersion, "",
                                            false);
                                } else {
                                    document.storeDocumentStatus(account,
                                            note.getTitle(), mVersion, "file_conflict",
                                            false);
                                }


                                // Stops at the first matching title, so duplicate-titled notes
                                // after it are ignored.
                                break;
                            } catch (Exception ignored) {
                                // A failed check stops the search and the document is uploaded again
                                folderExists = false;
                                break;
                            }
                        }

                        // Reached when no note matched or the version check threw; the last
                        // argument is false in all of this file's uploadDocument calls.
                        if (!folderExists) {

                            helper.uploadDocument(document, account, false);

                        }

                    }


                    // sendMessage queues the success on the Handler's looper, whereas the failure
                    // below is dispatched synchronously on this worker thread.
                    success.sendMessage(Message.obtain());

                } catch (Exception e) {

                    // Failure carries no error code, so callers cannot distinguish listing errors
                    // here.
                    failure.dispatchMessage(Message.obtain());


                }
            }
        });


    }


    /**
     * Moves each document's note, found by its PDF file name in oldNotebookId, to newNotebookId,
     * and returns the moved documents as a list in obj. Documents without a matching note are
     * skipped silently. The first exception sends one failure and ends the loop, so notes moved
     * earlier stay moved and no success is sent.
     */
    public static void moveNotes(final EvernoteSession mEvernoteSession,
                                 final java.util.List<MTScanDocument> documentList,
                                 final String oldNotebookId,
                                 final String newNotebookId,
                                 final Handler handler, final Handler failure) {

        JotNotScannerApplication.getExecutorService().submit(new Thread() {
            @Override
            public void run() {
                final ArrayList<MTScanDocument> movedDocuments = new ArrayList<>();

                EvernoteNoteStoreClient noteStoreClient = mEvernoteSession.
                        getEvernoteClientFactory().getNoteStoreClient();

                for (MTScanDocument document : documentList) {
                    // Notes are titled after the PDF file, as createNote names them.
                    String title = document.getPDFFile().getName();

                    try {
                        // checkData is true so the note sent to updateNote carries its content and
                        // resource data, and only the notebook GUID is changed.
                        Note returnNote = getNote(mEvernoteSession, title, oldNotebookId, true);
                        if (returnNote != null) {
                            returnNote.setNotebookGuid(newNotebookId);
                            noteStoreClient.updateNote(returnNote);
                            // Only documents whose update call returned are listed, so the success
                            // list can be shorter than documentList.
                            movedDocuments.add(document);
                        }

                    } catch (Exception e) {
                        if (e instanceof IOException) {
                            Message message = Message.obtain();
                            message.obj = "file_upload";
                            failure.dispatchMessage(message);
                        } else {
                            handleError(e, failure, true);
                        }
                        // Returning here means the success handler is not called for the documents
                        // already moved in this run.
                        return;
                    }
                }

                Message message = Message.obtain();
                message.obj = movedDocuments;
                handler.dispatchMessage(message);


            }
        });


    }

    /**
     * Renames the note titled oldNoteName to newNoteName, and the matching attachment with it,
     * when its stored MD5 equals currentVersion or overwriteConflict is set. If no such note
     * exists, the document's local info for this account is pointed at the new name and the
     * document is uploaded afresh.
     */
    public static void renameNote(EvernoteSession mEvernoteSession,
                                  final String oldNoteName,
                                  final String newNoteName,
                                  final CloudTask task,
                                  final String currentVersion,
                                  final CloudAccountHelper helper,
                                  final Handler success,
                                  final Handler failure,
                                  final boolean overwriteConflict) {

        JotNotScannerApplication.getExecutorService().submit(new Thread() {
            @Override
            public void run() {
                try {
                    EvernoteNoteStoreClient noteStoreClient = mEvernoteSession.
                            getEvernoteClientFactory().getNoteStoreClient();


                    // Full data is fetched because the resources are edited and sent back in the
                    // update.
                    Note note = getNote(mEvernoteSession, oldNoteName,
                            task.account.uploadFolderId, true);

                    if (note == null) {

                        boolean found = false;
                        java.util.List<DocumentCloudInfo> documentInfoList = task.
                                document.getDocumentInfoList();
                        for (DocumentCloudInfo info : documentInfoList) {
                            // The local record is matched by both account name and account type;
                            // only the first match is changed.
                            if (info.accountId.equals(task.account.accountName) &&
                                    info.accountType.equals(task.account.accountType)) {
                                info.documentId = newNoteName;
                                info.needsRenameUpdate = false;
                                found = true;
                                break;
                            }
                        }

                        // Saves the changed info list only when an entry was actually updated; the
                        // upload below runs either way.
                        if (found) task.document.updateCurrentInfoList();


                        helper.uploadDocument(task.document,
                                task.account, false);
                    } else {
                        // The title is set before the version check, but it is only sent to the
                        // service if the update below runs.
                        note.setTitle(newNoteName);

                        String fileVersion = noteStoreClient.getNoteApplicationDataEntry(note.
                                        getGuid(), MD5_HASH_KEY);
                        // Example: currentVersion "ab12…" against a stored "AB12…" passes, because
                        // the comparison ignores case.
                        if (currentVersion.equalsIgnoreCase(fileVersion)
                                || overwriteConflict) {
                            List<Resource> mainResources = note.getResources();
                            for (Resource resource : mainResources) {
                                // Only the first resource whose file name equals the old note name
                                // is renamed. Its attributes are replaced by a new set holding
                                // just the new file name, so other attributes it had are dropped.
                                if (resource.getAttributes().getFileName().equals(oldNoteName)) {
                                    ResourceAttributes attributes = new ResourceAttributes();
                                    attributes.setFileName(newNoteName);
                                    resource.setAttributes(attributes);
                                    break;
                                }
                            }

                            Note returnNote = noteStoreClient.updateNote(note);

                            Bundle data = new Bundle();
                            data.putString("document_id", returnNote.getTitle());
                            Message message1 = Message.obtain();
                            message1.setData(data);

                            success.dispatchMessage(message1);

                        } else {
                            Message message = Message.obtain();
                            // An empty stored version reports rename_failed; any other mismatch
                            // reports file_conflict.
                            if (fileVersion.isEmpty()) {
                                message.obj = "rename_failed";
                            } else {
                                message.obj = "file_conflict";
                            }
                            failure.dispatchMessage(message);
                        }
                    }

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    handleError(e, failure, true);
                }
            }
        });

    }


    /**
     * Renames a notebook through the async update call. The value passed as oldNotebookName is
     * used as the notebook GUID, and success receives that GUID in obj.
     */
    public static void renameNoteBook(EvernoteSession mEvernoteSession,
                                      final String oldNotebookName,
                                      final String newNotebookName,
                                      final CloudTask task,
                                      final Handler success, final Handler failure) {
        JotNotScannerApplication.getExecutorService().submit(new Thread() {
            @Override
            public void run() {
                Notebook notebook = new Notebook();
                notebook.setGuid(oldNotebookName);
                notebook.setName(newNotebookName);

                mEvernoteSession.getEvernoteClientFactory().getNoteStoreClient().
                        updateNotebookAsync(notebook, new EvernoteCallback<Integer>() {
                            @Override
                            public void onSuccess(Integer result) {
                                Message message = Message.obtain();
                                message.obj = notebook.getGuid();
                                success.dispatchMessage(message);
                            }

                            @Override
                            public void onException(Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                // Failure is optional here: a null handler is skipped, and when
                                // present it gets an empty message with no error code.
                                if (failure != null) failure.dispatchMessage(Message.obtain());
                            }


                        });
            }
        });


    }

    /**
     * Replaces the PDF attached to the note titled noteName in the upload notebook, provided its
     * stored MD5 equals currentVersion or overrideConflict is set, then stores the new MD5. A
     * missing note, or a not-found error, falls back to createNote. Success carries document_id
     * and version in a Bundle.
     */
    public static void updateNote(EvernoteSession mEvernoteSession,
                                  final String noteName,
                                  final File pdfFile,
                                  final CloudTask task,
                                  final CloudAccountHelper helper,
                                  final String currentVersion,
                                  final Handler success, final Handler failure,
                                  final boolean overrideConflict) {

        JotNotScannerApplication.getExecutorService().submit(new Thread() {
            @Override
            public void run() {
                final EvernoteNoteStoreClient noteStoreClient = mEvernoteSession.
                        getEvernoteClientFactory().getNoteStoreClient();
                Note noteOld;

                try {
                    // An EDAMNotFoundException from the lookup is treated as "note absent" and
                    // handed to createNote, which repeats its own conflict check on another
                    // executor task.
                    noteOld = getNote(mEvernoteSession, noteName, task.account.uploadFolderId, true);

                } catch (Exception e) {
                    if (e instanceof EDAMNotFoundException) {
                        createNote(mEvernoteSession, pdfFile, task, helper,
                                success, failure,
                                overrideConflict);
                    } else if (e instanceof IOException) {
                        Message message = Message.obtain();
                        message.obj = "file_upload";
                        failure.dispatchMessage(message);
                    } else {
                        handleError(e, failure, true);
                    }

                    return;
                }

                if (noteOld != null) {
                    // If reading application data throws, the value stays empty and the comparison
                    // below proceeds with that.
                    String fileVersion = "";
                    try {

                        fileVersion = noteStoreClient.getNoteApplicationData(noteOld.getGuid()).
                                getFullMap().get(MD5_HASH_KEY);

                    } catch (Exception ignored) {

                    }
                    // Without override, both a missing stored hash (null) and a differing one are
                    // conflicts. For example, stored "c3…" against currentVersion "c3…" proceeds;
                    // stored null against "c3…" reports file_conflict. This comparison is
                    // case-sensitive.
                    if ((fileVersion == null || !fileVersion.equals(currentVersion)) && !overrideConflict) {
                        Message message = Message.obtain();
                        message.obj = "file_conflict";
                        failure.dispatchMessage(message);
                    } else {
                        try {

                            InputStream in = new BufferedInputStream(new FileInputStream(pdfFile));
                            final FileData data = new FileData(EvernoteUtil.hash(in), pdfFile);
                            in.close();

                            Resource resource = createResource(data, "application/pdf",
                                    pdfFile.getName());

                            List<Resource> resourceList = new ArrayList<>();
                            resourceList.add(resource);
                            // The existing note keeps its title and notebook; only its resource
                            // list and ENML body are swapped for the new PDF.
                            noteOld.setResources(resourceList);
                            noteOld.setContent(createNote(noteOld.getTitle(),
                                    noteOld.getNotebookGuid(), resource).getContent());

                            byte[] version = getFileMd5(pdfFile);
                            String dataValue = getMD5String(version);


                            // The hash is written after the update succeeds, so a failed update
                            // leaves the previous MD5 in place.
                            Note mResultNote = noteStoreClient.updateNote(noteOld);

                            noteStoreClient.setNoteApplicationDataEntry(mResultNote.getGuid(),
                                    MD5_HASH_KEY, dataValue);

                            Message message = Message.obtain();
                            Bundle dataBundle = new Bundle();
                            dataBundle.putString("document_id", mResultNote.getTitle());
                            dataBundle.putString("version", dataValue);
                            message.setData(dataBundle);

                            success.dispatchMessage(message);


                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            if (e instanceof EDAMNotFoundException) {
                                createNote(mEvernoteSession, pdfFile, task,
                                        helper, success, failure, overrideConflict);
                            } else if (e instanceof IOException) {
                                Message message = Message.obtain();
                                message.obj = "file_upload";
                                failure.dispatchMessage(message);
                            } else {
                                handleError(e, failure, true);
                            }
                        }
                    }
                } else {
                    // No note with this title exists in the upload notebook, so the file is
                    // uploaded as a new note.
                    createNote(mEvernoteSession, pdfFile, task, helper,
                            success, failure, overrideConflict);
                }
            }
        });
    }

    /**
     * Variant of updateNote without a caller-held version: any stored MD5 counts as a conflict
     * unless overrideConflict is set. Its fallbacks call createNote, so success again carries the
     * document_id and version Bundle.
     */
    public static void updateNoteManually(EvernoteSession mEvernoteSession,
                                          final String noteName,
                                          final File pdfFile,
                                          final CloudTask task,
                                          final CloudAccountHelper helper,
                                          final Handler success, final Handler failure,
                                          final boolean overrideConflict) {

        JotNotScannerApplication.getExecutorService().submit(new Thread() {
            @Override
            public void run() {
                final EvernoteNoteStoreClient noteStoreClient = mEvernoteSession.
                        getEvernoteClientFactory().getNoteStoreClient();
                Note noteOld;

                try {
                    noteOld = getNote(mEvernoteSession, noteName,
                            task.account.uploadFolderId, true);

                } catch (Exception e) {
                    if (e instanceof EDAMNotFoundException) {
                        createNote(mEvernoteSession, pdfFile, task,
                                helper, success, failure,
                                overrideConflict);
                    } else if (e instanceof IOException) {
                        Message message = Message.obtain();
                        message.obj = "file_upload";
                        failure.dispatchMessage(message);
                    } else {
                        handleError(e, failure, true);
                    }

                    return;
                }

                if (noteOld != null) {
                    // Stays null when the application-data read throws, so such a failure lets the
                    // overwrite proceed.
                    String fileVersion = null;
                    try {

                        fileVersion = noteStoreClient.getNoteApplicationData(noteOld.getGuid()).
                                getFullMap().get(MD5_HASH_KEY);

                    } catch (Exception ignored) {

                    }
                    // Only notes that have no stored hash, or whose hash could not be read, are
                    // overwritten without the override flag.
                    if (fileVersion != null && !overrideConflict) {
                        Message message = Message.obtain();
                        message.obj = "file_conflict";
                        failure.dispatchMessage(message);
                    } else {
                        try {

                            InputStream in = new BufferedInputStream(new FileInputStream(pdfFile));
                            final FileData data = new FileData(EvernoteUtil.hash(in), pdfFile);
                            in.close();

                            Resource resource = createResource(data, "application/pdf",
                                    pdfFile.getName());

                            List<Resource> resourceList = new ArrayList<>();
                            resourceList.add(resource);
                            noteOld.setResources(resourceList);
                            noteOld.setContent(createNote(noteOld.getTitle(),
                                    noteOld.getNotebookGuid(), resource).getContent());

                            byte[] version = getFileMd5(pdfFile);
                            String dataValue = getMD5String(version);


                            Note mResultNote = noteStoreClient.updateNote(noteOld);

                            noteStoreClient.setNoteApplicationDataEntry(mResultNote.getGuid(),
                                    MD5_HASH_KEY,
                                    dataValue);

                            Message message = Message.obtain();
                            Bundle dataBundle = new Bundle();
                            dataBundle.putString("document_id", mResultNote.getTitle());
                            dataBundle.putString("version", dataValue);
                            message.setData(dataBundle);

                            success.dispatchMessage(message);


                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            if (e instanceof EDAMNotFoundException) {
                                createNote(mEvernoteSession, pdfFile, task,
                                        helper, success, failure,
                                        overrideConflict);
                            } else if (e instanceof IOException) {
                                Message message = Message.obtain();
                                message.obj = "file_upload";
                                failure.dispatchMessage(message);
                            } else {
                                handleError(e, failure, true);
                            }
                        }
                    }
                } else {
                    createNote(mEvernoteSession, pdfFile, task, helper,
                            success,
                            failure, overrideConflict);
                }
            }
        });
    }

    /**
     * Replaces the attachment of the existing settings note with the current settings file and
     * reports its title as settings_id. A not-found error falls back to createSettingsFile.
     */
    public static void updateSettingsFile(EvernoteSession mEvernoteSession,
                                          final File mJotNotSettingsFile,
                                          final Handler success,
                                          final Handler failure) {
        JotNotScannerApplication.getExecutorService().submit(new Thread() {
            @Override
            public void run() {
                Note note = null;
                try {
                    String fileName = ".jotnotsettings";
                    // The settings note is found by its fixed title, without full data, since only
                    // its resource list is replaced before the update.
                    note = getNote(mEvernoteSession, fileName,
                            "", false);

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    // Lookup errors are recorded to Crashlytics first, then mapped the same way as
                    // the upload paths above.
                    if (e instanceof EDAMNotFoundException) {
                        createSettingsFile(mEvernoteSession, mJotNotSettingsFile,
                                success, failure);
                    } else if (e instanceof IOException) {
                        Message message = Message.obtain();
                        message.obj = "file_upload";
                        failure.dispatchMessage(message);
                    } else {
                        handleError(e, failure, true);
                    }

                    return;
                }

                if (note != null) {

                    try {

                        InputStream in = new BufferedInputStream(new FileInputStream(mJotNotSettingsFile));
                        final FileData data = new FileData(EvernoteUtil.hash(in), mJotNotSettingsFile);
                        in.close();

                        Resource resource = createResource(data, "application/json",
                                mJotNotSettingsFile.getName());

                        List<Resource> resourceList = new ArrayList<>();
                        resourceList.add(resource);
                        // Only the resource list is replaced here; the note content is sent back
                        // as returned by the search.
                        note.setResources(resourceList);

                        Note mResultNote = mEvernoteSession.getEvernoteClientFactory().
                                getNoteStoreClient().updateNote(note);

                        Message message = Message.obtain();
                        Bundle dataBundle = new Bundle();
                        dataBundle.putString("settings_id", mResultNote.getTitle());
                        message.setData(dataBundle);

                        success.dispatchMessage(message);


                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        if (e instanceof EDAMNotFoundException) {
                            createSettingsFile(mEvernoteSession, mJotNotSettingsFile,
                                    success, failure);
                        } else if (e instanceof IOException) {
                            Message message = Message.obtain();
                            message.obj = "file_upload";
                            failure.dispatchMessage(message);
                        } else {
                            handleError(e, failure, true);
                        }
                    }
                }
            }
        });
    }


    /**
     * Downloads the settings note from the default notebook into newSettingsFile, then passes a
     * stream over that file to the helper and sends the resulting info as a parcelable, together
     * with the fixed title as settings_id.
     */
    public static void verifySettingsWithName(EvernoteSession mEvernoteSession,
                                              final File newSettingsFile,
                                              final CloudAccountHelper helper,
                                              final Handler success,
                                              final Handler failure) {

        // Runs on its own new thread rather than the shared executor.
        new Thread() {
            @Override
            public void run() {

                try {
                    EvernoteNoteStoreClient noteStoreClient = mEvernoteSession.
                            getEvernoteClientFactory().getNoteStoreClient();
                    Notebook notebook = noteStoreClient.getDefaultNotebook();
                    Note returnedNote = getNote(mEvernoteSession, ".jotnotsettings",
                            notebook.getGuid(),
                            false);


                    if (returnedNote != null) {

                        // The note is fetched again with content and resource data, since the
                        // search result from getNote carries no attachment bytes.
                        Note note = noteStoreClient.getNote(returnedNote.
                                getGuid(), true, true, false, false);

                        List<Resource> resources = note.getResources();
                        // The settings are read from the first attached resource only.
                        Resource myResource = resources.get(0);

                        byte[] dataBytes = myResource.getData().getBody();

                        // Writing through FileOutputStream overwrites any existing contents of
                        // newSettingsFile with the downloaded bytes.
                        FileOutputStream fos = new FileOutputStream(newSettingsFile);

                        fos.write(dataBytes);

                        fos.close();


                        FileInputStream fileInputStream = new FileInputStream(newSettingsFile);
                        JotNotSettingsFileInfo jotNotSettingsFileInfo = helper.getJotNotSettingsInfo(fileInputStream);


                        Bundle data = new Bundle();
                        data.putString("settings_id", ".jotnotsettings");
                        data.putParcelable("info", jotNotSettingsFileInfo);
                        Message message1 = Message.obtain();
                        message1.setData(data);

                        success.dispatchMessage(message1);


                    } else {
                        // A missing settings note and any exception below both produce the same
                        // empty failure message, with no error code.
                        failure.dispatchMessage(Message.obtain());
                    }
                } catch (Exception e) {
                    failure.dispatchMessage(Message.obtain());
                }
            }
        }.start();
    }
}
