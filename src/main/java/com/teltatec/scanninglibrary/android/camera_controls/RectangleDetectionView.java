/*
 * Frame layout that draws a four-sided outline over its children. dispatchDraw draws the children
 * first and then the outline, so the lines sit on top. The outline joins the given points in list
 * order and closes back to the first point. getCornerPoints hands back the same list the view was
 * built with.
 */
package com.teltatec.scanninglibrary.android.camera_controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.teltatec.jotnotlite.android.R;

import java.util.List;

public class RectangleDetectionView extends FrameLayout {
    private List<PointF> rectanglePoints;
    private Paint layoutPaint;
    private Context context;

    /**
     * The view built from XML has no points, so it draws its children without an outline.
     */
    public RectangleDetectionView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
    }

    public RectangleDetectionView(Context context, List<PointF> rectanglePoints) {
        super(context);

        this.context = context;
        this.rectanglePoints = rectanglePoints;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        drawRectangleLines(canvas);
    }

    private void initPaint() {
        layoutPaint = new Paint();
        layoutPaint.setColor(ContextCompat.getColor(context, R.color.blue_500));
        // Stroke width is in raw pixels, so the line stays 4 px regardless of screen density.
        layoutPaint.setStrokeWidth(4);
        layoutPaint.setAntiAlias(true);
    }

    /**
     * Expects at least four points in the order top-left, top-right, bottom-right, bottom-left.
     * Fewer points make get throw, and any extra points are ignored. The paint is rebuilt on every
     * draw.
     */
    private void drawRectangleLines(Canvas canvas) {
        if (rectanglePoints == null) {
            return;
        }
        initPaint();

        PointF topLeft = rectanglePoints.get(0);
        PointF topRight = rectanglePoints.get(1);
        PointF bottomRight = rectanglePoints.get(2);
        PointF bottomLeft = rectanglePoints.get(3);

        canvas.drawLine(topLeft.x, topLeft.y, topRight.x, topRight.y, layoutPaint);
        canvas.drawLine(topRight.x, topRight.y, bottomRight.x, bottomRight.y, layoutPaint);
        canvas.drawLine(bottomRight.x, bottomRight.y, bottomLeft.x, bottomLeft.y, layoutPaint);
        canvas.drawLine(bottomLeft.x, bottomLeft.y, topLeft.x, topLeft.y, layoutPaint);
    }

    public List<PointF> getCornerPoints() {
        return rectanglePoints;
    }
}
