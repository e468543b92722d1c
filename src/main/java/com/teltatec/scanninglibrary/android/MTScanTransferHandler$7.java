package com.teltatec.scanninglibrary.android;

import android.os.Handler;
import android.os.Message;

public class MTScanTransferHandler$7 implements Handler.Callback {
    public final MTScanTransferHandler this$0;

    public MTScanTransferHandler$7(MTScanTransferHandler this$0) {
        this.this$0 = this$0;
    }

    public boolean handleMessage(Message msg) {
        // Does nothing once the process has FINISHED, because isDialogActive() is false then.
        this$0.dismissDialog();
        return false;
    }
}
