/*
 * An EditText that reports back and backspace keys to optional Handlers as empty messages.
 * Hardware keys arrive through onKeyPreIme, which reports key releases. Soft-keyboard deletes
 * arrive through the wrapped InputConnection, which reports presses. The setters and remove
 * methods swap the handlers at any time, and savedTime is shared between the view and its inner
 * connection class.
 */
package com.teltatec.scanninglibrary.android.document_controls;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.Calendar;

public class DocumentEditText extends AppCompatEditText {

    /**
     * Optional receivers, each sent an empty message with what 0; while a handler is null, its key
     * only passes through.
     */
    private Handler backButtonHandler;
    private Handler backSpaceHandler;

    /**
     * Time in ms of the last backspace release, recorded only while ignoreBackSpageLongTap is set;
     * the input connection reads it to measure the gap before the next press.
     */
    private long savedTime;
    private boolean ignoreBackSpageLongTap;

    public DocumentEditText(Context context) {
        super(context);
    }

    public DocumentEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DocumentEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {

        InputConnection connection = super.onCreateInputConnection(outAttrs);
        // Wrapping the connection lets soft-keyboard backspace, which comes through sendKeyEvent
        // rather than onKeyPreIme, reach the backspace handler.
        return new EditTextInputConnection(connection, true);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        // Only releases are reported, and returning false leaves back and delete to normal
        // processing after the handler is notified; every other event goes through the superclass
        // dispatchKeyEvent and its result is returned.
        if (event.getAction() == KeyEvent.ACTION_UP) {

            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (backButtonHandler != null) {
                    backButtonHandler.sendEmptyMessage(0);
                }
                return false;
            }else if (keyCode == KeyEvent.KEYCODE_DEL){
                if (backSpaceHandler != null) {

                    backSpaceHandler.sendEmptyMessage(0);
                }
                return false;
            }

        }
        return super.dispatchKeyEvent(event);
    }

    public void removeBackButtonHandler(){

        this.backButtonHandler = null;
    }
    public void removeBackSpaceHandler(){

        this.backSpaceHandler = null;
        // Also clears the long-tap flag, so a handler set later starts with every press reported
        // unless told otherwise.
        this.ignoreBackSpageLongTap = false;
    }

    public void setBackButtonHandler(Handler backButtonHandler) {
        this.backButtonHandler = backButtonHandler;
    }

    public void setBackSpaceButtonHandler(Handler backSpaceHandler, boolean ignoreLongPress) {
        this.backSpaceHandler = backSpaceHandler;
        this.ignoreBackSpageLongTap = ignoreLongPress;
    }

    /**
     * A non-static inner class, so it reads and writes the enclosing view's handler, flag and
     * savedTime directly.
     */
    public class EditTextInputConnection extends InputConnectionWrapper {


        public EditTextInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {

            if(event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                if(event.getAction() == KeyEvent.ACTION_DOWN) {

                    // when ignoring long taps, backspace presses within 300 ms of the last release are passed on
                    boolean longPress = false;
                    // Example: last release at 1000 ms and a press at 1200 ms gives 200, so the
                    // press is passed on; a press at 1400 ms gives 400 and goes to the handler.
                    if(ignoreBackSpageLongTap){

                        long nowTime = Calendar.getInstance().getTimeInMillis();
                        long diffTime = nowTime - savedTime;
                        if(diffTime > 300){

                            longPress = true;
                        }
                    }else{

                        longPress = true;
                    }
                    if(longPress) {
                        if (backSpaceHandler != null) {

                            backSpaceHandler.sendEmptyMessage(0);
                            // Returning true consumes the press, so the wrapped connection deletes
                            // nothing; without a handler the press falls through to the normal
                            // delete.
                            return true;
                        }
                    }
                }else if(event.getAction() == KeyEvent.ACTION_UP){

                    if(ignoreBackSpageLongTap){

                        savedTime = Calendar.getInstance().getTimeInMillis();
                    }
                }
            }
            return super.sendKeyEvent(event);
        }
    }
}
