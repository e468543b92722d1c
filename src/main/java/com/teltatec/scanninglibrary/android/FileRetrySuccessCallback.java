/*
 * Handler callback for a successful file retry deletion that only dismisses the dialog. It leaves
 * the error handler's lists and view untouched.
 */
package com.teltatec.scanninglibrary.android;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

public class FileRetrySuccessCallback implements Handler.Callback {
    public final FileRetryListener parent;
    public final DialogInterface dialogInterface;

    public FileRetrySuccessCallback(FileRetryListener parent, DialogInterface dialogInterface) {
        this.parent = parent;
        this.dialogInterface = dialogInterface;
    }

    @Override
    public boolean handleMessage(Message msg) {

        dialogInterface.dismiss();
        return false;
    }
}
