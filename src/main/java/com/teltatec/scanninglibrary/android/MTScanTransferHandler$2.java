package com.teltatec.scanninglibrary.android;

import android.os.Handler;
import android.os.Message;

public class MTScanTransferHandler$2 implements Handler.Callback {
    public final MTScanTransferHandler this$0;

    public MTScanTransferHandler$2(MTScanTransferHandler this$0) {
        this.this$0 = this$0;
    }

    public boolean handleMessage(Message msg) {
        // The PDF notice is shown only while the activity can still host a snackbar.
        if (this$0.activity != null && !this$0.activity.isFinishing() && !this$0.activity.isDestroyed()) {
            this$0.showPdfGenerated();
        }
        return false;
    }
}
