package com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls;

/**
 * One linked cloud storage account. Stored with Moshi in cloud_accounts.json through
 * CloudAccountJsonObj and CloudAccountJsonHandler, so every field is public and plain.
 */
public class CloudAccount {

    /** The name the service reports for the signed-in user (e-mail or display name). */
    public String accountName = "";
    /** The string form of CloudAccountHelper.CloudAccountType (see getAccountTypeFromString). */
    public String accountType = "";
    /** The service id of the upload folder (Dropbox uses the path, Evernote the notebook guid). */
    public String uploadFolderId = "";
    /**
     * Display name and path of the upload folder. For Evernote the path holds the notebook name,
     * and for Dropbox the path also serves as the id.
     */
    public String uploadFolderName = "";
    public String uploadFolderPath = "";
    /** Id of the settings file kept in the upload folder. */
    public String settingsFileId = "";
    /** Empty when the account works, else "authentication", "connection" or "missing_folder". */
    public String error = "";
    /** Service user id (Box session user, Dropbox account id). */
    public String userID = "";
    /** The service token (Dropbox credential). */
    public String accountAccessToken = "";

    /**
     * These defaults also fill in a stored account whose file has no such field.
     */
    public boolean shouldAutoUpload = true;
    public boolean uploadWifiOnly = false;
    public boolean showNotifications = true;

    /** Moshi builds accounts through this constructor, so the defaults above apply to old files. */
    private CloudAccount() {
    }

    /**
     * All other fields keep their defaults: empty strings, auto upload on, Wi-Fi only off and
     * notifications on.
     */
    public CloudAccount(String accountName, String uploadFolderId, String accountType) {
        this.accountName = accountName;
        this.uploadFolderId = uploadFolderId;
        this.accountType = accountType;
    }

    /**
     * The same account: same service, same user and same upload folder. The hash leaves the
     * folder out, so an account kept as a map key stays found after its folder changes.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CloudAccount)) {
            return false;
        }
        CloudAccount account = (CloudAccount) obj;
        // A new account has an empty folder id until one is picked, so it stops being equal to its
        // folder-less copy once the folder is set.
        return same(accountType, account.accountType) && same(accountName, account.accountName) && same(uploadFolderId, account.uploadFolderId);
    }

    /**
     * Equal accounts always share type and name, so they always hash alike, as equals requires.
     */
    @Override
    public int hashCode() {
        int hash = accountType == null ? 0 : accountType.hashCode();
        return 31 * hash + (accountName == null ? 0 : accountName.hashCode());
    }

    /**
     * Null only matches null, so a null field never throws here.
     */
    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
