package com.teltatec.scanninglibrary.android;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

/**
 * Success callback for a file delete. It only dismisses the dialog and leaves the view and lists
 * untouched.
 */
public class ScannerErrorHandler$18$1 implements Handler.Callback {
    public final ScannerErrorHandler$18 parent;
    public final DialogInterface dialogInterface;

    public ScannerErrorHandler$18$1(ScannerErrorHandler$18 parent, DialogInterface dialogInterface) {
        this.parent = parent;
        this.dialogInterface = dialogInterface;
    }

    @Override
    public boolean handleMessage(Message msg) {

        dialogInterface.dismiss();
        return false;
    }
}
