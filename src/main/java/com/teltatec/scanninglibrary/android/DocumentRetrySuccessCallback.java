/*
 * Handler callback for a successful single-document retry deletion. It dismisses the dialog,
 * removes the document from the error handler's documents list, and removes or rewrites the
 * documentMap entry under the handler's key.
 */
package com.teltatec.scanninglibrary.android;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

public class DocumentRetrySuccessCallback implements Handler.Callback {
    public final DocumentRetryListener parent;
    public final DialogInterface dialogInterface;

    public DocumentRetrySuccessCallback(DocumentRetryListener parent, DialogInterface dialogInterface) {
        this.parent = parent;
        this.dialogInterface = dialogInterface;
    }

    @Override
    public boolean handleMessage(Message msg) {

        dialogInterface.dismiss();

        // Remove the document from the Document list

        parent.handler.documents.remove(parent.document);

        // Example: if two documents were listed, one remains, so the map keeps the list and the
        // view refreshes. If only one was listed, the list is empty, the key is removed, and no
        // refresh is requested here.
        if (parent.handler.documents.size() <= 0) {
            parent.handler.documentMap.remove(parent.handler.key);
        }
        else {
            parent.handler.documentMap.put(parent.handler.key, parent.handler.documents);
            parent.handler.updateView(true);
        }

        return false;
    }
}
