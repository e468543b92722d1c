package com.teltatec.scanninglibrary.android;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public final class ClearButtonTouchListener implements View.OnTouchListener {
    public final EditText editText;
    /**
     * Raw x position of the last ACTION_DOWN that landed on the clear icon, or 0 when none is
     * pending.
     */
    private float clearTouchBoxStart;

    public ClearButtonTouchListener(EditText e){
        super();
        this.editText = e;
        // we need another way to check that this is a true X click than just sensing there's a touch at the x location.
        // if a true touch at the X location (hit the X but didn't lift your finger off the tap mark), don't do anything as to not
        // close the keyboard. This only tracks the start of the touch location when you hit the X though. so if you hit the X then drag up,
        // it closes the keyboard.
        clearTouchBoxStart = 0;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Index 2 is the right-hand compound drawable; the clear handling applies only while it is
        // present.
        if (editText.getCompoundDrawables()[2] != null) {
            int clearButtonStart = editText.getWidth() - editText.getCompoundDrawables()[2].getBounds().width(); // This is the X location on the right
            // This compares the view-relative x, but the stored value is the raw screen x, so the
            // later up-check mixes the two coordinate systems.
            if(event.getAction() == MotionEvent.ACTION_DOWN && event.getX() >= clearButtonStart){
                // touch start, should not close the keyboard if this is an X click.
                clearTouchBoxStart = event.getRawX();
                // Consuming the down event keeps the EditText from handling it, so the keyboard
                // stays open.
                return true;
            }else if(event.getAction() == MotionEvent.ACTION_UP && clearTouchBoxStart >= clearButtonStart ){
                // This means a legit click. They hit the X without lifting the previous tap and sliding up.
                editText.setText("");
                clearTouchBoxStart = 0;
                return true;
            } else {
                return editText.onTouchEvent(event);
            }
        }
        return editText.onTouchEvent(event);
    }


}
