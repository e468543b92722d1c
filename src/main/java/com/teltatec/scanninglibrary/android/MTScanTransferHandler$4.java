package com.teltatec.scanninglibrary.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.teltatec.jotnotlite.android.R;

import unnamed.AppUtils;

public class MTScanTransferHandler$4 implements Handler.Callback {
    public final MTScanTransferHandler this$0;
    public final Activity val$context;

    public MTScanTransferHandler$4(MTScanTransferHandler this$0, Activity val$context) {
        this.this$0 = this$0;
        this.val$context = val$context;
    }

    public boolean handleMessage(Message msg) {
        // A recreated screen finds the export saving its backup file: the saving message is shown
        // again until the export thread dismisses it.
        if (val$context != null && !val$context.isFinishing() && !val$context.isDestroyed()) {
            this$0.acquireLock();
            this$0.dismissDialog();
            this$0.dialog = AppUtils.createProgressDialog(val$context, val$context.getString(R.string.saving_backup));
            this$0.showDialog();
            this$0.lock.release();
        }
        return false;
    }
}
