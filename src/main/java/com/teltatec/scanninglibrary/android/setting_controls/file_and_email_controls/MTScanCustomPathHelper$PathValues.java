package com.teltatec.scanninglibrary.android.setting_controls.file_and_email_controls;

    /**
     * Placeholders a custom path template may contain.
     */
    public enum MTScanCustomPathHelper$PathValues {
        DATE,
        MONTH,
        DAY,
        YEAR,
        TIME,
        SECONDS,
        FILENAME,
        CITY,
        DEVICE_MODEL,
        DOCUMENT_NAME
    }
