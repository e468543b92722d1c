/*
 * Pressing this dialog button only dismisses the dialog, with no call into the error handler it
 * stores.
 */
package com.teltatec.scanninglibrary.android;

import android.content.DialogInterface;

public class MissingFolderOrAccountCancelListener implements DialogInterface.OnClickListener {

    public final ScannerErrorHandler handler;

    public MissingFolderOrAccountCancelListener(ScannerErrorHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(final DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
