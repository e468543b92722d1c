/*
 * Dialog button listener that deletes its File through the static ScannerErrorHandler.deleteFile.
 * It passes the error handler, the file, and Handlers wrapping the retry success and failure
 * callbacks, with false as the last argument where the replace listener passes true.
 */
package com.teltatec.scanninglibrary.android;

import android.content.DialogInterface;
import android.os.Handler;

import java.io.File;

public class FileRetryListener implements DialogInterface.OnClickListener {

    public final ScannerErrorHandler handler;
    public final File file;

    public FileRetryListener(ScannerErrorHandler handler, File file) {
        this.handler = handler;
        this.file = file;
    }

    @Override
    public void onClick(final DialogInterface dialog, int which) {

        // Creating the Handlers in onClick binds them to this thread's Looper, so either callback
        // later runs on the same thread.
        Handler successfullyDeletedDocumentHandler = new Handler(new FileRetrySuccessCallback(this, dialog));
        Handler failedDeleteDocumentHandler = new Handler(new FileRetryFailureCallback(this, dialog));
        ScannerErrorHandler.deleteFile(this.handler, this.file, successfullyDeletedDocumentHandler, failedDeleteDocumentHandler, false);
    }
}
