package com.teltatec.scanninglibrary.android;

import android.content.DialogInterface;

/**
 * Button listener that only closes the dialog.
 */
public class ScannerErrorHandler$9 implements DialogInterface.OnClickListener {

    public final ScannerErrorHandler handler;

    public ScannerErrorHandler$9(ScannerErrorHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
