package com.teltatec.scanninglibrary.android;

import android.content.DialogInterface;

/**
 * Button listener that only closes the dialog.
 */
public class ScannerErrorHandler$16 implements DialogInterface.OnClickListener {

    public final ScannerErrorHandler handler;

    public ScannerErrorHandler$16(ScannerErrorHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(final DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
