/*
 * Dialog button listener that deletes one document through the error handler. onClick creates
 * success and failure Handlers wrapping the retry callbacks, puts the stored document into a new
 * one-element list, and calls deleteDocuments with false as the last argument, where the replace
 * listener passes true.
 */
package com.teltatec.scanninglibrary.android;

import android.content.DialogInterface;
import android.os.Handler;

import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;

import java.util.ArrayList;
import java.util.List;

public class DocumentRetryListener implements DialogInterface.OnClickListener {

    public final ScannerErrorHandler handler;
    public final MTScanDocument document;

    public DocumentRetryListener(ScannerErrorHandler handler, MTScanDocument document) {
        this.handler = handler;
        this.document = document;
    }

    @Override
    public void onClick(final DialogInterface dialog, int which) {

        // Both Handlers bind to the Looper of the thread running onClick, so the callbacks run
        // back on that thread and share the same dialog.
        Handler successfullyDeletedDocumentHandler = new Handler(new DocumentRetrySuccessCallback(DocumentRetryListener.this, dialog));
        Handler failedDeleteDocumentHandler = new Handler(new DocumentRetryFailureCallback(DocumentRetryListener.this, dialog));
        // Delete the 1 doc in this document object
        List<MTScanDocument> docsToDelete = new ArrayList<MTScanDocument>();
        docsToDelete.add(this.document);
        this.handler.deleteDocuments(docsToDelete, successfullyDeletedDocumentHandler, failedDeleteDocumentHandler, false);
    }
}
