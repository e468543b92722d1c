/*
 * An image view for a handle on a crop edge that holds the two corner views bounding that edge, so
 * CropLayout can move both corners together when the handle is dragged. Only the three-argument
 * constructor sets the corners; the other constructors leave them null.
 */
package com.teltatec.scanninglibrary.android.crop_utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * mid point for cropping app
 */
public class MidPointView extends ImageView {
    private ImageView leftCorner;
    private ImageView rightCorner;

    public MidPointView(Context context) {
        super(context);
    }

    public MidPointView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MidPointView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MidPointView(Context context, ImageView leftCorner, ImageView rightCorner) {
        super(context);
        this.leftCorner = leftCorner;
        this.rightCorner = rightCorner;
    }

    public ImageView getLeftCorner() {
        return leftCorner;
    }

    public ImageView getRightCorner() {
        return rightCorner;
    }
}
