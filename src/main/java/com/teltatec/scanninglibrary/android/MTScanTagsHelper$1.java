package com.teltatec.scanninglibrary.android;

import android.view.MotionEvent;
import android.view.View;

/**
 * When a finger lifts, clears the chip selection and every selected view. Returning false lets the
 * touched view still handle the event. It assumes chipAdapter is set, which is only the case after
 * showFooter(true) has run.
 */
public class MTScanTagsHelper$1 implements View.OnTouchListener {
    public final MTScanTagsHelper helper;

    public MTScanTagsHelper$1(MTScanTagsHelper helper) {
        this.helper = helper;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            helper.chipAdapter.clearSelection();
            if (!helper.selectedViews.isEmpty()) {
                for (View view : helper.selectedViews) {
                    view.setSelected(false);
                }
                helper.selectedViews.clear();
            }
        }
        return false;
    }
}
