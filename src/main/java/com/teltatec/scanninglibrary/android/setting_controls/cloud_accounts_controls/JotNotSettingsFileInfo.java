/*
 * Holds the name, path and id of an upload folder and lets it pass between Android components as a
 * Parcelable. writeToParcel writes the three strings in the order id, name, path, which differs
 * from the field order, and the Parcel constructor reads them back in that same order. The two
 * methods must change together, or values end up in the wrong fields. With the no-argument
 * constructor, every field is an empty string.
 */
package com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls;

import android.os.Parcel;
import android.os.Parcelable;

public class JotNotSettingsFileInfo implements Parcelable {

    public String uploadFolderName = "";
    public String uploadFolderPath = "";
    public String uploadFolderId = "";

    public JotNotSettingsFileInfo(){

    }

    public JotNotSettingsFileInfo(String uploadFolderName, String uploadFolderPath, String uploadFolderId){
        this.uploadFolderName = uploadFolderName;
        this.uploadFolderPath = uploadFolderPath;
        this.uploadFolderId = uploadFolderId;
    }

    public JotNotSettingsFileInfo(Parcel in){
        uploadFolderId = in.readString();
        uploadFolderName = in.readString();
        uploadFolderPath = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(uploadFolderId);
        parcel.writeString(uploadFolderName);
        parcel.writeString(uploadFolderPath);
    }

    /**
     * The Android framework uses this to rebuild instances, or arrays of them, from a Parcel.
     */
    public static final Parcelable.Creator<JotNotSettingsFileInfo> CREATOR = new Parcelable.Creator<JotNotSettingsFileInfo>() {
        public JotNotSettingsFileInfo createFromParcel(Parcel in) {
            return new JotNotSettingsFileInfo(in);
        }

        public JotNotSettingsFileInfo[] newArray(int size) {
            return new JotNotSettingsFileInfo[size];
        }
    };
}
