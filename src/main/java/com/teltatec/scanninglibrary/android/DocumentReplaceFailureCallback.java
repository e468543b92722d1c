/*
 * Handler callback that runs when the one-document deletion started by DocumentReplaceListener
 * fails. It dismisses the confirmation dialog and calls updateView(true) on the error handler,
 * leaving documents and documentMap unchanged.
 */
package com.teltatec.scanninglibrary.android;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

public class DocumentReplaceFailureCallback implements Handler.Callback {
    public final DocumentReplaceListener parent;
    public final DialogInterface dialogInterface;

    public DocumentReplaceFailureCallback(DocumentReplaceListener parent, DialogInterface dialogInterface) {
        this.parent = parent;
        this.dialogInterface = dialogInterface;
    }

    @Override
    public boolean handleMessage(Message msg) {

        dialogInterface.dismiss();
        this.parent.handler.updateView(true);
        // Returning false lets Handler go on to its own handleMessage, which is empty for a plain
        // Handler.
        return false;
    }
}
