package com.teltatec.scanninglibrary.android.ocr;

import android.view.MotionEvent;
import android.view.View;

import com.teltatec.scanninglibrary.android.ocr.MTScanDocumentOCRAdapter;

/**
 * Makes a page's text selectable on first touch and keeps the parent list from taking the gesture
 * while the finger is down.
 */
public class MTScanDocumentOCRAdapter$1 implements View.OnTouchListener {
    public final MTScanDocumentOCRAdapter this$0;
    public final MTScanDocumentOCRAdapter.ViewHolder val$holder;

    public MTScanDocumentOCRAdapter$1(MTScanDocumentOCRAdapter this$0, MTScanDocumentOCRAdapter.ViewHolder viewHolder) {
        this.this$0 = this$0;
        this.val$holder = viewHolder;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        v.getParent().requestDisallowInterceptTouchEvent(true);
        this.val$holder.textView.setTextIsSelectable(true);
        this.val$holder.textView.setFocusable(true);
        this.val$holder.textView.setFocusableInTouchMode(true);
        // Masking with 255 leaves the action code; 1 is ACTION_UP, which gives scrolling back to
        // the parent.
        if ((event.getAction() & 255) == 1) {
            v.getParent().requestDisallowInterceptTouchEvent(false);
        }
        // Returning false lets the TextView handle the touch itself, so selection still works.
        return false;
    }
}
