/*
 * Handler callback for a successful file replace deletion that only dismisses the dialog. Unlike
 * the document success callbacks, it changes no lists and requests no view update.
 */
package com.teltatec.scanninglibrary.android;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

public class FileReplaceSuccessCallback implements Handler.Callback {
    public final FileReplaceListener parent;
    public final DialogInterface dialogInterface;

    public FileReplaceSuccessCallback(FileReplaceListener parent, DialogInterface dialogInterface) {
        this.parent = parent;
        this.dialogInterface = dialogInterface;
    }

    @Override
    public boolean handleMessage(Message msg) {

        dialogInterface.dismiss();
        return false;
    }
}
