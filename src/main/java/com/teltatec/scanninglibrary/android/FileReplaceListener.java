/*
 * Dialog button listener that deletes one File through the static ScannerErrorHandler.deleteFile.
 * It passes the error handler, the file, a success Handler and a failure Handler, with true as the
 * last argument where the file retry listener passes false.
 */
package com.teltatec.scanninglibrary.android;

import android.content.DialogInterface;
import android.os.Handler;

import java.io.File;

public class FileReplaceListener implements DialogInterface.OnClickListener {

    public final ScannerErrorHandler handler;
    public final File file;

    public FileReplaceListener(ScannerErrorHandler handler, File file) {
        this.handler = handler;
        this.file = file;
    }

    @Override
    public void onClick(final DialogInterface dialog, int which) {

        // The Handlers bind to the clicking thread's Looper, so whichever one deleteFile signals
        // runs its callback on that thread.
        Handler successfullyDeletedDocumentHandler = new Handler(new FileReplaceSuccessCallback(this, dialog));
        Handler failedDeleteDocumentHandler = new Handler(new FileReplaceFailureCallback(this, dialog));
        ScannerErrorHandler.deleteFile(this.handler, this.file, successfullyDeletedDocumentHandler, failedDeleteDocumentHandler, true);
    }
}
