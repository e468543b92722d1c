package com.teltatec.scanninglibrary.android.document_controls;

/**
 * Page helpers of a document; holds the named page formats.
 */
public class MTScanDocumentPageHelper {

    /**
     * Named page formats; AUTO is listed alongside fixed sizes.
     */
    public enum PageSize {
        A3,
        A4,
        A5,
        BUSINESS_CARD,
        LEGAL,
        LETTER,
        RECEIPT_NARROW,
        RECEIPT_WIDE,
        /**
         * AUTO is what PageSizeControls.pageSizeForLabel returns for a null or unknown label, and
         * it heads both label lists.
         */
        AUTO
    }
}
