package com.teltatec.scanninglibrary.android.scannershareutils;

/**
 * The options of the share sheet's list (ShareOptionsListAdapter, share_options array).
 */
public class ScannerShareOptionsHelper {

    /**
     * Declaration order matches the share_options array and the adapter's positions: 1 is
     * EMAIL_MYSELF, 3 is PRINT, 4 is FAX.
     */
    public enum ScannerShareOptions {
        /**
         * Reordering or inserting values shifts the ordinals that the adapter positions map to.
         */
        EMAIL, EMAIL_MYSELF, OPEN_PDF, PRINT, FAX
    }
}
