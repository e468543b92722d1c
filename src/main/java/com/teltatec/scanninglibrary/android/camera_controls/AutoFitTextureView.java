/*
 * Texture view that sizes itself to an aspect ratio the caller supplies. setAspectRatio stores the
 * ratio and the tablet flag, then requests layout. onMeasure then keeps one side from the measure
 * spec and derives the other. Until both ratio values are non-zero, it simply takes the full spec
 * size.
 */
package com.teltatec.scanninglibrary.android.camera_controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

public class AutoFitTextureView extends TextureView {

    private int mRatioWidth = 0;
    private int mRatioHeight = 0;
    private boolean isTablet = false;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Negative values are ignored. A zero on either side switches the ratio off, because onMeasure
     * then falls back to the spec size.
     */
    public void setAspectRatio(int width, int height, boolean isTablet) {
        if (width < 0 || height < 0) {
            return;
        }
        mRatioWidth = width;
        mRatioHeight = height;
        this.isTablet = isTablet;
        requestLayout();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        if (0 == mRatioWidth || 0 == mRatioHeight) {
            setMeasuredDimension(width, height);
        } else {
            // On tablets the height is kept and the width derived; otherwise the width is kept.
            // For example, width 1080 with ratio 4:3 gives 1080*3/4 = 810 high, with integer
            // division truncating.
            if(isTablet)
                setMeasuredDimension(height * mRatioWidth / mRatioHeight, height);
            else
                setMeasuredDimension(width, width * mRatioHeight / mRatioWidth);
        }
    }

}
