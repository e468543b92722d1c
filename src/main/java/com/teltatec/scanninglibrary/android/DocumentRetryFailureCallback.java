/*
 * Handler callback that runs when the single-document retry deletion fails. It dismisses the
 * dialog and calls updateView(true) on the error handler, leaving documents and documentMap as
 * they were.
 */
package com.teltatec.scanninglibrary.android;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

public class DocumentRetryFailureCallback implements Handler.Callback {
    public final DocumentRetryListener parent;
    public final DialogInterface dialogInterface;

    public DocumentRetryFailureCallback(DocumentRetryListener parent, DialogInterface dialogInterface) {
        this.parent = parent;
        this.dialogInterface = dialogInterface;
    }

    @Override
    public boolean handleMessage(Message msg) {

        dialogInterface.dismiss();
        parent.handler.updateView(true);
        return false;
    }
}
