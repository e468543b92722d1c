/*
 * Pressing this dialog button only dismisses the dialog, so the file stays in place and no view
 * update is requested.
 */
package com.teltatec.scanninglibrary.android;

import android.content.DialogInterface;

public class FileReplaceCancelListener implements DialogInterface.OnClickListener {

    public final ScannerErrorHandler handler;

    public FileReplaceCancelListener(ScannerErrorHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(final DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
