/*
 * Pressing this dialog button only dismisses the dialog. No file deletion is started and the error
 * handler is left unchanged.
 */
package com.teltatec.scanninglibrary.android;

import android.content.DialogInterface;

public class FileMissingFolderOrRetryCancelListener implements DialogInterface.OnClickListener {

    public final ScannerErrorHandler handler;

    public FileMissingFolderOrRetryCancelListener(ScannerErrorHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(final DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
