/*
 * Dialog button listener that deletes the whole list stored in the error handler's documentMap
 * under its current key, not a single document. Success and failure are reported through two
 * Handlers wrapping the retry-all callbacks, and deleteDocuments receives false as its last
 * argument.
 */
package com.teltatec.scanninglibrary.android;

import android.content.DialogInterface;
import android.os.Handler;

import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;

import java.util.List;

public class DocumentRetryAllListener implements DialogInterface.OnClickListener {

    public final ScannerErrorHandler handler;
    public final MTScanDocument document;

    public DocumentRetryAllListener (ScannerErrorHandler handler, MTScanDocument document) {
        this.handler = handler;
        this.document = document;
    }

    @Override
    public void onClick(final DialogInterface dialog, int which) {

        Handler successfullyDeletedDocumentHandler = new Handler(new DocumentRetryAllSuccessCallback(DocumentRetryAllListener.this, dialog));
        Handler failedDeleteDocumentHandler = new Handler(new DocumentRetryAllFailureCallback(DocumentRetryAllListener.this, dialog));
        // Delete the docs in the Document
        List<MTScanDocument> docsToDelete = this.handler.documentMap.get(this.handler.key);
        // The list comes straight from documentMap with no copy made here, so it holds whatever
        // the map has under key at the moment of the click.
        this.handler.deleteDocuments(docsToDelete, successfullyDeletedDocumentHandler, failedDeleteDocumentHandler, false);
    }
}
