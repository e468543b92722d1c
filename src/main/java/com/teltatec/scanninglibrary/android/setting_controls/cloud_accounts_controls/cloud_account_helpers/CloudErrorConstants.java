/*
 * Shared string codes for cloud-account sync: three status values, and error codes that
 * CloudErrorNotificationHandler.getErrorTypeFromErrorString turns into notification categories.
 */
package com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_helpers;

public class CloudErrorConstants {
    private CloudErrorConstants(){}
    public final static String STATUS_PENDING = "pending";
    public final static String STATUS_SUCCESS = "successful";
    public final static String STATUS_ERROR = "error";

    /**
     * Codes with no case in that mapping, such as IOEXCEPTION and the two quota codes, become
     * GENERAL.
     */
    public final static String AUTHENTICATION = "authentication";
    public final static String CONNECTION = "connection";
    public final static String FILE_UPLOAD = "file_upload";
    public final static String IOEXCEPTION = "ioexception";
    public final static String MISSING_FOLDER = "missing_folder";
    public final static String GENERAL = "general";
    public final static String FILE_CONFLICT = "file_conflict";
    public final static String RENAME_CONFLICT = "rename_failed";
    public final static String MONTHLY_QUOTA_REACHED = "monthly_quota_reached";
    public final static String STORAGE_QUOTA_REACHED = "storage_quota_reached";
}
