package com.teltatec.scanninglibrary.android.ocr;

import android.graphics.Bitmap;
import android.os.Handler;

import unnamed.BitmapFileUtils;
import com.teltatec.scanninglibrary.android.ocr.MTScanDocumentOCRAdapter;
import unnamed.ScannerUtils;

/**
 * Loads the enhanced image of one page and runs text recognition on it, sending the result to the
 * holder through the two handlers.
 */
public class MTScanDocumentOCRAdapter$2 implements Runnable {
    public final MTScanDocumentOCRAdapter this$0;
    public final MTScanDocumentOCRAdapter.ViewHolder val$holder;
    public final int val$position;

    public MTScanDocumentOCRAdapter$2(MTScanDocumentOCRAdapter this$0, MTScanDocumentOCRAdapter.ViewHolder viewHolder, int i) {
        this.this$0 = this$0;
        this.val$holder = viewHolder;
        this.val$position = i;
    }

    @Override
    public void run() {
        // The handlers are bound to the looper of the thread running this, so run() must be called
        // on a thread that has one.
        Handler onPostExecute = new Handler(new MTScanDocumentOCRAdapter$2$1(this));

        Handler postExecuteFail = new Handler(new MTScanDocumentOCRAdapter$2$2(this));

        Bitmap init = BitmapFileUtils.loadBitmap(this.this$0.document.getPageImageFile("Enhanced", this.val$position), true, this.this$0.maxDimension);
        // If the bitmap cannot be loaded, neither handler is called, so the progress dialog stays
        // open.
        if (init != null) {
            ScannerUtils.recognizeText(init, onPostExecute, postExecuteFail);
        }
    }
}
