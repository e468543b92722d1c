/*
 * Handler callback for a successful one-document replace deletion. It dismisses the dialog,
 * removes the deleted document from the error handler's documents list, and then either drops or
 * rewrites the documentMap entry under the handler's key.
 */
package com.teltatec.scanninglibrary.android;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

public class DocumentReplaceSuccessCallback implements Handler.Callback {
    public final DocumentReplaceListener parent;
    public final DialogInterface dialogInterface;

    public DocumentReplaceSuccessCallback(DocumentReplaceListener parent, DialogInterface dialogInterface) {
        this.parent = parent;
        this.dialogInterface = dialogInterface;
    }

    @Override
    public boolean handleMessage(Message msg) {

        dialogInterface.dismiss();

        // Remove the document from the Documents list
        this.parent.handler.documents.remove(this.parent.document);

        // Example: documents held two entries, so one remains and the map entry is rewritten and
        // the view refreshed. If it held one entry, it is now empty, the key is removed, and this
        // callback makes no updateView call.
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
