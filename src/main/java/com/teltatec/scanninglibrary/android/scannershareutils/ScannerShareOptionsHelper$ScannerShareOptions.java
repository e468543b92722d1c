package com.teltatec.scanninglibrary.android.scannershareutils;

/**
 * Declaration order matches the share_options array and the adapter's positions: 1 is
 * EMAIL_MYSELF, 3 is PRINT, 4 is FAX.
 */
public enum ScannerShareOptionsHelper$ScannerShareOptions {
    EMAIL, EMAIL_MYSELF, OPEN_PDF, PRINT, FAX
}
