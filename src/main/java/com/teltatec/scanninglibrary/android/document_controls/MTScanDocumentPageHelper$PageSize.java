package com.teltatec.scanninglibrary.android.document_controls;

/**
 * Named page formats; AUTO is listed alongside fixed sizes.
 */
public enum MTScanDocumentPageHelper$PageSize {
        A3,
        A4,
        A5,
        BUSINESS_CARD,
        LEGAL,
        LETTER,
        RECEIPT_NARROW,
        RECEIPT_WIDE,
        AUTO
    }
