/*
 * Image view that sizes itself from its drawable's intrinsic aspect ratio. On tablets, onMeasure
 * keeps the height spec size as the measured height and scales the width. Otherwise it keeps the
 * width spec size as the measured width and scales the height. With no drawable, or when the
 * intrinsic dimension a branch checks is not positive, it defers to the normal image view measure.
 */
package com.teltatec.scanninglibrary.android.camera_controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class ScreenshotView extends AppCompatImageView {
    private boolean isTablet;

    public ScreenshotView(Context context) {
        super(context);
    }

    public ScreenshotView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ScreenshotView(Context context, AttributeSet attributeSet, int arg) {
        super(context, attributeSet, arg);
    }

    /**
     * Takes effect only at the next measure, because no layout is requested here.
     */
    public void setIsTablet(boolean isTablet) {
        this.isTablet = isTablet;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are read crosswise: width holds the height spec size and height holds the
        // width spec size. Each branch below therefore keeps the spec value for its own axis.
        int width = View.MeasureSpec.getSize(heightMeasureSpec);
        int height = View.MeasureSpec.getSize(widthMeasureSpec);

        if(isTablet) {
            if (getDrawable() != null) {
                int w = getDrawable().getIntrinsicWidth();
                getDrawable().getIntrinsicHeight();

                // For example, a 1200x1600 drawable with a height spec of 800 gives a width of
                // 1200*800/1600 = 600 and a height of 800.
                if (w > 0) {
                    int sampleHeight = width;
                    int sampleWidth = (getDrawable().getIntrinsicWidth() * sampleHeight / getDrawable().getIntrinsicHeight());
                    setMeasuredDimension(sampleWidth, sampleHeight);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            if (getDrawable() != null) {
                // For example, a 1600x1200 drawable with a width spec of 1080 gives a width of
                // 1080 and a height of 1200*1080/1600 = 810.
                if (getDrawable().getIntrinsicHeight() > 0) {
                    int sampleWidth = height;
                    int sampleHeight = (getDrawable().getIntrinsicHeight() * sampleWidth / getDrawable().getIntrinsicWidth());
                    setMeasuredDimension(sampleWidth, sampleHeight);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
