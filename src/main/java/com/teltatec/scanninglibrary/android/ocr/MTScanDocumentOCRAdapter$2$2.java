package com.teltatec.scanninglibrary.android.ocr;

import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

/**
 * Failure callback: only hides the progress dialog, so the text view keeps its previous content.
 */
public class MTScanDocumentOCRAdapter$2$2 implements Handler.Callback {
    public final MTScanDocumentOCRAdapter$2 this$1;

    public MTScanDocumentOCRAdapter$2$2(MTScanDocumentOCRAdapter$2 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        this.this$1.val$holder.progressDialog.hide();
        return false;
    }
}
