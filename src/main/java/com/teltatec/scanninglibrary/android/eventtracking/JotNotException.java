package com.teltatec.scanninglibrary.android.eventtracking;

/**
 * A non-fatal problem of the app (a page image that could not be read or written, an import that
 * failed...). It is handed to crash reporting with a message saying what went wrong and is never
 * thrown.
 */
public class JotNotException extends Exception {

    /**
     * The message is the only detail kept; no cause is chained.
     */
    public JotNotException(String message) {
        super(message);
    }
}
