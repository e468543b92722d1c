/*
 * Pressing this dialog button just dismisses the dialog. The error handler passed in is stored in
 * a public field.
 */
package com.teltatec.scanninglibrary.android;

import android.content.DialogInterface;

public class ErrorDismissListener implements DialogInterface.OnClickListener {

    public final ScannerErrorHandler handler;

    public ErrorDismissListener(ScannerErrorHandler handler) {
        this.handler = handler;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {

        dialog.dismiss();
    }
}
