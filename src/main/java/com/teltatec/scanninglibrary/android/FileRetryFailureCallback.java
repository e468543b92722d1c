/*
 * Handler callback that runs when the file retry deletion fails. It dismisses the dialog and calls
 * updateView(false) on the error handler, matching the file replace failure path.
 */
package com.teltatec.scanninglibrary.android;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

public class FileRetryFailureCallback implements Handler.Callback {
    public final FileRetryListener parent;
    public final DialogInterface dialogInterface;
    public FileRetryFailureCallback(FileRetryListener parent, DialogInterface dialogInterface) {
        this.parent = parent;
        this.dialogInterface = dialogInterface;
    }

    @Override
    public boolean handleMessage(Message msg) {

        dialogInterface.dismiss();
        parent.handler.updateView(false);
        return false;
    }
}
