/*
 * Handler callback that runs when the file replace deletion fails. It dismisses the dialog and
 * calls updateView(false) on the error handler, where the document failure callbacks pass true.
 */
package com.teltatec.scanninglibrary.android;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

public class FileReplaceFailureCallback implements Handler.Callback {
    public final FileReplaceListener parent;
    public final DialogInterface dialogInterface;

    public FileReplaceFailureCallback(FileReplaceListener parent, DialogInterface dialogInterface) {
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
