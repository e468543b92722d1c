/*
 * Dialog button listener that deletes exactly one document through the error handler. onClick
 * wraps a success callback and a failure callback in two Handlers, builds a one-element list
 * holding the stored document, and calls deleteDocuments with true as the last argument, where the
 * retry listeners pass false.
 */
package com.teltatec.scanninglibrary.android;

import android.content.DialogInterface;
import android.os.Handler;

import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;

import java.util.ArrayList;
import java.util.List;

public class DocumentReplaceListener implements DialogInterface.OnClickListener {

    public final ScannerErrorHandler handler;
    public final MTScanDocument document;

    public DocumentReplaceListener(ScannerErrorHandler handler, MTScanDocument document) {
        this.handler = handler;
        this.document = document;
    }

    @Override
    public void onClick(final DialogInterface dialog, int which) {

        // A Handler built without a Looper binds to the clicking thread's Looper. Whichever
        // Handler deleteDocuments signals, its callback runs back on that thread with the same
        // dialog to dismiss.
        Handler successfullyDeletedDocumentHandler = new Handler(new DocumentReplaceSuccessCallback(DocumentReplaceListener.this, dialog));
        Handler failedDeleteDocumentHandler = new Handler(new DocumentReplaceFailureCallback(DocumentReplaceListener.this, dialog));
        // Delete just this document
        List<MTScanDocument> docsToDelete = new ArrayList<MTScanDocument>();
        docsToDelete.add(this.document);
        // The list is built here, so it always has size 1 and never aliases the handler's own
        // documents list.
        this.handler.deleteDocuments(docsToDelete, successfullyDeletedDocumentHandler, failedDeleteDocumentHandler, true);
    }
}
