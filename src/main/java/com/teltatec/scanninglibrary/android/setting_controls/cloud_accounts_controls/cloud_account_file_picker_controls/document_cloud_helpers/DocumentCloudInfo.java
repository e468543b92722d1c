/*
 * Carries one document's cloud sync state between Android components as a Parcelable: the owning
 * account, the remote document id, pending update and rename flags, and error, status and version
 * text. writeToParcel and the Parcel constructor must handle the fields in the same order. CREATOR
 * is what the platform calls to rebuild instances and arrays from a Parcel.
 */
package com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_file_picker_controls.document_cloud_helpers;

import android.os.Parcel;
import android.os.Parcelable;

public class DocumentCloudInfo  implements Parcelable {
    public String accountId = "";
    public String accountType = "";
    public String documentId = "";
    public boolean needsUpdate = false;
    public boolean needsRenameUpdate = false;
    public String documentError = "";
    public String error = "";
    public String status = "";
    public String version = "";

    /**
     * Reads the fields in exactly the order writeToParcel writes them, with documentError before
     * needsUpdate; changing either order would shift every later field. A boolean comes back true
     * for any nonzero int.
     */
    public DocumentCloudInfo(Parcel in) {
        accountId = in.readString();
        accountType = in.readString();
        documentId = in.readString();
        documentError = in.readString();
        needsUpdate = in.readInt() != 0;
        error = in.readString();
        status = in.readString();
        version = in.readString();
        needsRenameUpdate = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accountId);
        dest.writeString(accountType);
        dest.writeString(documentId);
        dest.writeString(documentError);
        dest.writeInt(needsUpdate ? 1 : 0);
        dest.writeString(error);
        dest.writeString(status);
        dest.writeString(version);
        dest.writeInt(needsRenameUpdate ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }
    public static final Creator<DocumentCloudInfo> CREATOR = new Creator<DocumentCloudInfo>() {
        @Override
        public DocumentCloudInfo createFromParcel(Parcel in) {
            return new DocumentCloudInfo(in);
        }

        @Override
        public DocumentCloudInfo[] newArray(int size) {
            return new DocumentCloudInfo[size];
        }
    };

    /**
     * Sets the four identifying fields only; documentError, error, status, version and
     * needsRenameUpdate keep their "" and false defaults.
     */
    public DocumentCloudInfo(String accountId, String accountType, String documentId, boolean needsUpdate)
    {
        this.accountId = accountId;
        this.documentId = documentId;
        this.needsUpdate = needsUpdate;
        this.accountType = accountType;
    }

    public DocumentCloudInfo(){};
}
