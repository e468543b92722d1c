/*
 * Describes one file or folder in a cloud account listing by its display name, cloud id, path and
 * whether it is a directory, so that it can be passed in a Parcel. writeToParcel writes the name,
 * id and path as strings and the directory flag as the int 1 or 0. The Parcel constructor must
 * read them back in exactly that order.
 */
package com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_file_picker_controls;

import android.os.Parcel;
import android.os.Parcelable;

public class CloudAccountFileInfo implements Parcelable {

    public String fileName = "";
    public String fileId = "";
    public String path = "";
    public boolean isDirectory = false;

    public CloudAccountFileInfo(Parcel in){
        fileName = in.readString();
        fileId = in.readString();
        path = in.readString();

        // Any nonzero int reads as true, so only 0 marks a plain file.
        isDirectory = in.readInt() == 0 ? false : true;
    }

    public CloudAccountFileInfo(String fileName, String fileId, String path, boolean isDirectory){
        this.fileName = fileName;
        this.fileId = fileId;
        this.path = path;
        this.isDirectory = isDirectory;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(fileName);
        parcel.writeString(fileId);
        parcel.writeString(path);
        parcel.writeInt(isDirectory ? 1 : 0);
    }

    public static final Parcelable.Creator<CloudAccountFileInfo> CREATOR = new Parcelable.Creator<CloudAccountFileInfo>() {
        public CloudAccountFileInfo createFromParcel(Parcel in) {
            return new CloudAccountFileInfo(in);
        }

        public CloudAccountFileInfo[] newArray(int size) {
            return new CloudAccountFileInfo[size];
        }
    };
}
