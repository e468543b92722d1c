package com.teltatec.scanninglibrary.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.teltatec.jotnotlite.android.R;

import unnamed.AppUtils;

public class MTScanTransferHandler$6 implements Handler.Callback {
    public final MTScanTransferHandler this$0;
    public final Activity val$context;

    public MTScanTransferHandler$6(MTScanTransferHandler this$0, Activity val$context) {
        this.this$0 = this$0;
        this.val$context = val$context;
    }

    public boolean handleMessage(Message msg) {
        // Posts to a second handler so the saving dialog is shown in a later pass of the looper,
        // not inside the current callback.
        Handler delayDialogHandler = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                if (val$context != null && !val$context.isFinishing() && !val$context.isDestroyed()) {
                    try {
                        // Takes the lock directly instead of through acquireLock(). The result is
                        // the same: interruption is only printed.
                        this$0.lock.acquire();
                    } catch (InterruptedException iex) {
                        iex.printStackTrace();
                    }
                    this$0.dismissDialog();
                    this$0.dialog = AppUtils.createProgressDialog(val$context, val$context.getString(R.string.saving_backup));
                    this$0.showDialog();
                    this$0.lock.release();
                }
                return false;
            }
        });
        delayDialogHandler.sendEmptyMessage(0);
        return false;
    }
}
