/*
 * Handler callback for a successful retry-all deletion. It dismisses the dialog, removes the
 * listener's document from the error handler's documents list, and then updates documentMap under
 * the handler's key according to how many entries are left.
 */
package com.teltatec.scanninglibrary.android;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

public class DocumentRetryAllSuccessCallback implements Handler.Callback {
    public final DocumentRetryAllListener parent;
    public final DialogInterface dialogInterface;

    public DocumentRetryAllSuccessCallback(DocumentRetryAllListener parent, DialogInterface dialogInterface) {
        this.parent = parent;
        this.dialogInterface = dialogInterface;
    }

    @Override
    public boolean handleMessage(Message msg) {

        dialogInterface.dismiss();

        // Remove the document from the Documents list
        this.parent.handler.documents.remove(this.parent.document);

        // Example: with three entries before removal, two remain, so the list is stored again
        // under key and the view refreshed. With one entry the list empties, the key is dropped,
        // and no updateView call happens here.
        if (this.parent.handler.documents.size() <= 0) {
            this.parent.handler.documentMap.remove(this.parent.handler.key);
        }
        else {
            this.parent.handler.documentMap.put(this.parent.handler.key, this.parent.handler.documents);
            this.parent.handler.updateView(true);
        }

        return false;
    }
}
