/*
 * Dialog button listener that lets a caller learn when the dialog is closed from this button. The
 * notification is a queued empty message, so the caller's code runs later on that Handler's
 * Looper, not inside onClick.
 */
package com.teltatec.scanninglibrary.android;

import android.content.DialogInterface;
import android.os.Handler;

// Notifies the optional dismiss handler, then dismisses the dialog
public class NotifyingDismissListener implements DialogInterface.OnClickListener {

    public final ScannerErrorHandler handler;
    public final Handler dismissHandler;

    public NotifyingDismissListener(ScannerErrorHandler handler, Handler dismissHandler) {
        this.handler = handler;
        this.dismissHandler = dismissHandler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A null dismissHandler is allowed and simply skips the notice. When present, it only ever
        // receives what value 0, with no payload.
        if (this.dismissHandler != null) {
            this.dismissHandler.sendEmptyMessage(0);
        }
        dialog.dismiss();
    }
}
