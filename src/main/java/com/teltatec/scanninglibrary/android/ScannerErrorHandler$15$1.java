package com.teltatec.scanninglibrary.android;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

/**
 * Success callback for a file delete. It only dismisses the dialog and does not refresh the view
 * or touch any document lists.
 */
public class ScannerErrorHandler$15$1 implements Handler.Callback {
    public final ScannerErrorHandler$15 parent;
    public final DialogInterface dialogInterface;

    public ScannerErrorHandler$15$1(ScannerErrorHandler$15 parent, DialogInterface dialogInterface) {
        this.parent = parent;
        this.dialogInterface = dialogInterface;
    }

    @Override
    public boolean handleMessage(Message msg) {

        dialogInterface.dismiss();
        return false;
    }
}
