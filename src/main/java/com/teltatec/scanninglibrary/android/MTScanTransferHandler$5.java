package com.teltatec.scanninglibrary.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

public class MTScanTransferHandler$5 implements Handler.Callback {
    public final MTScanTransferHandler this$0;
    public final Activity val$context;

    public MTScanTransferHandler$5(MTScanTransferHandler this$0, Activity context) {
        this.this$0 = this$0;
        this.val$context = context;
    }

    public boolean handleMessage(Message msg) {
        // Pushes the stored progress field, not a value from the message, to the dialog.
        this$0.updateProgress(this.val$context, this$0.progress);
        return false;
    }
}
