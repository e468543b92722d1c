package com.teltatec.scanninglibrary.android.ocr;

import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

/**
 * Success callback: hides the progress dialog and shows the recognized text, which must come as a
 * String in msg.obj.
 */
public class MTScanDocumentOCRAdapter$2$1 implements Handler.Callback {
    public final MTScanDocumentOCRAdapter$2 this$1;

    public MTScanDocumentOCRAdapter$2$1(MTScanDocumentOCRAdapter$2 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        this.this$1.val$holder.progressDialog.hide();
        this.this$1.val$holder.textView.setText((String) msg.obj);
        return false;
    }
}
