/*
 * Models one page of a scanned document as string fields: an id, the units, the paper width and
 * height, two orientations, and the crop corners as x,y strings. Helpers convert between those
 * strings and PointF corners or a PaperSize. The class is a Parcelable whose write and read
 * methods use the same field order.
 */
package com.teltatec.scanninglibrary.android.document_controls.document_json_utils;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.UUID;

import unnamed.PaperSize;

public class DocumentPage implements Parcelable {
    private String id = "";
    private String units = "inches";
    private String[] paperSize = {"8.5","11.0"};
    private String EnhancedOrientation = "0";
    private String OriginalOrientation = "0";
    /**
     * Eight entries hold four corners as x0,y0,x1,y1 and so on. They start null, so corners must
     * be set by setCorners or a Parcel before getCornersAsArrayList runs, because Float.parseFloat
     * throws on null.
     */
    private String[] corners = new String[8];

    /**
     * Each new page gets a fresh uppercase random UUID as its id; the Parcel constructor skips
     * this, so a parceled page keeps the id it was written with.
     */
    public DocumentPage(){
        id = UUID.randomUUID().toString().toUpperCase();
    }

    public String[] getCorners() {
        return corners;
    }

    /**
     * Reads the array two entries at a time, so eight strings yield four points; for example,
     * entries "1.0","2.0" become the point (1.0, 2.0).
     */
    public ArrayList<PointF> getCornersAsArrayList() {
        ArrayList<PointF> result = new ArrayList<PointF>();
        for (int i = 0; i < corners.length/2; i++) {
            float x = Float.parseFloat(corners[i*2]);
            float y = Float.parseFloat(corners[i*2 + 1]);
            result.add(new PointF(x,y));
        }
        return result;
    }

    public String getEnhancedOrientation() {
        return EnhancedOrientation;
    }

    public String getId() {
        return id;
    }

    public String getOriginalOrientation() {
        return OriginalOrientation;
    }

    public String[] getPaperSize() {
        return paperSize;
    }

    /**
     * Parses width then height, so the default strings give PaperSize(8.5f, 11.0f); the units
     * field plays no part in this.
     */
    public PaperSize getPaperSizeAsPageSize() {
        float width = Float.parseFloat(paperSize[0]);
        float height = Float.parseFloat(paperSize[1]);
        PaperSize paperSize = new PaperSize(width, height);
        return paperSize;
    }

    public String getUnits() {
        return units;
    }

    /**
     * Accepts only a list holding half as many points as the corners array has entries, which is
     * four by default; any other size returns false and leaves the old corners untouched. A new
     * array is built and swapped in, so a caller holding an earlier getCorners result still sees
     * the old values.
     */
    public boolean setCorners(ArrayList<PointF> newCorners) {
        if (newCorners.size() == corners.length/2) {
            String[] cString = new String[corners.length];
            for (int i = 0; i < newCorners.size(); i++) {
                cString[i*2] = Float.toString(newCorners.get(i).x);
                cString[i*2 + 1] = Float.toString(newCorners.get(i).y);
            }
            corners = cString;
            return true;
        }
        return false;
    }

    public void setEnhancedOrientation(int newOrientation) {
        EnhancedOrientation = Integer.toString(newOrientation);
    }

    public void setId(String newID) {
        id = newID;
    }

    public void setOriginalOrientation(int newOrientation) {
        OriginalOrientation = Integer.toString(newOrientation);
    }

    public boolean setPaperSize(PaperSize newPaperSize) {
        paperSize = new String[]{Float.toString(newPaperSize.width), Float.toString(newPaperSize.height)};
        return true;
    }

    public void setUnits(String newUnits) {
        units = newUnits;
    }

    // Parceling

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(units);
        dest.writeStringArray(paperSize);
        dest.writeString(EnhancedOrientation);
        dest.writeString(OriginalOrientation);
        dest.writeStringArray(corners);
    }

    public static final Parcelable.Creator<DocumentPage> CREATOR
            = new Parcelable.Creator<DocumentPage>() {
        public DocumentPage createFromParcel(Parcel in) {
            return new DocumentPage(in);
        }

        public DocumentPage[] newArray(int size) {
            return new DocumentPage[size];
        }
    };

    public DocumentPage(Parcel in) {
        id = in.readString();
        units = in.readString();
        paperSize = in.createStringArray();
        EnhancedOrientation = in.readString();
        OriginalOrientation = in.readString();
        corners = in.createStringArray();
    }
}
