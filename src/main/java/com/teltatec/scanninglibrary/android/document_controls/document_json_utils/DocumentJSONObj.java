/*
 * Holds a scanned document's settings and its ordered list of DocumentPage objects, with plain
 * getters and setters, and carries them between Android components as a Parcelable. The modified
 * date defaults to the current time, passed through AppUtils.toUtcDate and formatted with
 * DATE_FORMAT_STRING. writeToParcel and the Parcel constructor must handle the same fields in the
 * same order, and the pages list goes through each DocumentPage's own parcel code.
 */
package com.teltatec.scanninglibrary.android.document_controls.document_json_utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import unnamed.AppUtils;

public class DocumentJSONObj implements Parcelable {
    /**
     * LLLL is the full stand-alone month name, followed by the day, the four-digit year, and the
     * hour and minute separated by a space; formatting with Locale.US keeps month names in English
     * on every device.
     */
    public static final String DATE_FORMAT_STRING = "LLLL d, yyyy HH mm";
    private List<DocumentPage> pages = new ArrayList<>();
    private int paperSize = 1;
    private boolean isShared = false;
    private int version = 1;
    private String grapefruit = "";
    private String[] tags = new String[]{""};
    private String modifiedDateAtImport = getDefaultModifiedDate();

    public DocumentJSONObj(){
    }

    public DocumentJSONObj(List<DocumentPage> pages, int paperSize, boolean isShared) {
        this.pages = pages;
        this.paperSize = paperSize;
        this.isShared = isShared;
    }

    /**
     * Runs from the field initializer, so every instance, including one built from a Parcel,
     * computes this string before a constructor body can overwrite it.
     */
    private String getDefaultModifiedDate() {
        Date now = new Date();
        now = AppUtils.toUtcDate(now);
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_STRING, Locale.US);
        return sdf.format(now);
    }

    public String getGrapefruit() {
        return grapefruit;
    }

    public String getModifiedDate() {
        return modifiedDateAtImport;
    }

    public int getNumOfPages() {
        return pages.size();
    }

    /**
     * Returns null when the index is past the end, for example index 3 on a three-page document; a
     * negative index still reaches pages.get and throws IndexOutOfBoundsException.
     */
    public DocumentPage getPage(int index) {
        if (pages != null && pages.size() > index) {
            return pages.get(index);
        }
        return null;
    }

    public List<DocumentPage> getPages() {
        return pages;
    }

    public int getPaperSize() {
        return paperSize;
    }

    public String[] getTags() {
        return tags;
    }

    public int getVersion() {
        return version;
    }

    public boolean isShared() {
        return isShared;
    }

    public void removePage(int index) {
        pages.remove(index);
    }

    public void setGrapefruit(String grapefruit) {
        this.grapefruit = grapefruit;
    }

    public void setIsShared(boolean shared) {
        isShared = shared;
    }

    public void setModifiedDate(String newModifiedDate) {
        modifiedDateAtImport = newModifiedDate;
    }

    public void setPages(List<DocumentPage> pages) {
        this.pages = pages;
    }

    public void setPaperSize(int paperSize) {
        this.paperSize = paperSize;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    // Parceling

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(paperSize);
        dest.writeByte((byte) (isShared ? 1 : 0));
        dest.writeList(pages);
        dest.writeString(modifiedDateAtImport);
        dest.writeString(grapefruit);
        dest.writeStringArray(tags);


    }

    public static final Parcelable.Creator<DocumentJSONObj> CREATOR = new Parcelable.Creator<DocumentJSONObj>() {
        @Override
        public DocumentJSONObj createFromParcel(Parcel in) {
            return new DocumentJSONObj(in);
        }

        @Override
        public DocumentJSONObj[] newArray(int size) {
            return new DocumentJSONObj[size];
        }
    };

    public DocumentJSONObj(Parcel in) {
        paperSize = in.readInt();
        isShared = in.readByte() != 0;
        // readList appends into the empty list the field initializer already created, so pages
        // ends up holding exactly the parceled pages, rebuilt with DocumentPage's class loader.
        in.readList(pages, DocumentPage.class.getClassLoader());
        modifiedDateAtImport = in.readString();
        grapefruit = in.readString();
        tags = in.createStringArray();
    }

}
