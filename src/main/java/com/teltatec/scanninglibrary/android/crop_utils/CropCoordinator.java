/*
 * Keeps a crop view, two magnified corner previews and rotation of the selected corner points in
 * step with each other. The constructor sends every touch on the zoom helper layout to the
 * CropLayout and hands it previewHandler. CropLayout then posts messages to that handler, which
 * shows a preview cut from a snapshot of the helper layout, or hides it. The rotation methods
 * scale points by imageWidth and imageHeight as the current image size, so applyRotation maps the
 * points before it stores the new size. cropEnabled gates both showing previews and the crop
 * layout's visibility.
 */
package com.teltatec.scanninglibrary.android.crop_utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.CornerSelectionActivity;
import com.pkmmte.view.CircularImageView;

import java.util.ArrayList;

public class CropCoordinator {

    public CircularImageView leftPreview;
    public CircularImageView rightPreview;
    public CircularImageView activePreview;
    /**
     * Size of the current image, used by rotatePoint to turn a point into ratios; only the
     * constructor and applyRotation set it.
     */
    public float imageWidth;
    public float imageHeight;
    public CornerSelectionActivity activity;
    public Context context;
    public CropLayout cropLayout;
    public RelativeLayout zoomHelperLayout;
    public boolean cropEnabled = true;

    public CropCoordinator(final CropLayout cropLayout, RelativeLayout zoomHelperLayout, CornerSelectionActivity activity, float width, float height) {
        this.cropLayout = cropLayout;
        this.zoomHelperLayout = zoomHelperLayout;
        // Returning true consumes every event on the helper layout, so CropLayout receives all
        // touches made anywhere inside it.
        this.zoomHelperLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                cropLayout.onTouchEvent(event);
                return true;
            }
        });
        this.leftPreview = (CircularImageView) activity.findViewById(R.id.zoom_preview_left);
        this.rightPreview = (CircularImageView) activity.findViewById(R.id.zoom_preview_right);
        // Field initializers run before the constructor body, so previewHandler already exists
        // when it is passed here.
        this.cropLayout.setCoordinatorHandler(previewHandler);
        this.imageHeight = height;
        this.imageWidth = width;
        this.activity = activity;
        this.context = activity;
    }

    // Shows (arg1 == 1) or hides the magnified corner preview; arg2 == 1 selects the right preview.
    public Handler previewHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.arg1 == 1) {
                if (msg.arg2 == 1) {
                    activePreview = rightPreview;
                } else {
                    activePreview = leftPreview;
                }
                // The PointF comes from the sender in cropLayout coordinates and is changed in
                // place below.
                PointF origin = (PointF) msg.obj;
                if (cropEnabled) {
                    zoomHelperLayout = (RelativeLayout) activity.findViewById(R.id.zoom_helper_layout);
                    Bitmap layoutBitmap = Bitmap.createBitmap(zoomHelperLayout.getWidth(), zoomHelperLayout.getHeight(), Bitmap.Config.ARGB_8888);

                    Canvas canvas = new Canvas(layoutBitmap);
                    zoomHelperLayout.draw(canvas);

                    int cropSize = (int) activity.getResources().getDimension(R.dimen.circleWidth);
                    // Shifts the point into helper layout coordinates, since the crop layout is
                    // centered in it (applyRotation adds CENTER_IN_PARENT). With a helper 1000 px
                    // high and a crop layout 800 px high, y moves down by 100.
                    origin.y += (zoomHelperLayout.getHeight() - cropLayout.getHeight()) / 2;
                    origin.x += (zoomHelperLayout.getWidth() - cropLayout.getWidth()) / 2;

                    // Pulls the square back inside the snapshot. With a snapshot 1000 px wide,
                    // cropSize 200 and x 900, x becomes 800; the Math.max steps then lift negative
                    // values to 0.
                    if ((origin.y + cropSize) > (layoutBitmap.getHeight())) {
                        origin.y = (layoutBitmap.getHeight() - (cropSize));
                    }
                    if ((origin.x + cropSize) > (layoutBitmap.getWidth())) {
                        origin.x = (layoutBitmap.getWidth() - (cropSize));
                    }

                    origin.x = Math.max(0, origin.x);
                    origin.y = Math.max(0, origin.y);

                    Bitmap croppedBitmap = Bitmap.createBitmap(layoutBitmap, (int) origin.x, (int) origin.y, cropSize, cropSize);
                    activePreview.setImageBitmap(croppedBitmap);
                    if (activePreview == rightPreview) {
                        activity.findViewById(R.id.zoom_preview_right_container).setVisibility(View.VISIBLE);
                    } else {
                        activity.findViewById(R.id.zoom_preview_left_container).setVisibility(View.VISIBLE);
                    }
                    activePreview.setVisibility(View.VISIBLE);
                    // Only the cut square is shown, so the full snapshot is released.
                    layoutBitmap.recycle();
                }
            } else {
                if (activePreview != null) {
                    activePreview.setVisibility(View.GONE);
                    if (activePreview == rightPreview) {
                        activity.findViewById(R.id.zoom_preview_right_container).setVisibility(View.GONE);
                    } else {
                        activity.findViewById(R.id.zoom_preview_left_container).setVisibility(View.GONE);
                    }
                    // The preview holds the BitmapDrawable set when it was shown, if any; its
                    // bitmap is recycled because each show creates a new one.
                    BitmapDrawable drawable = (BitmapDrawable) activePreview.getDrawable();
                    if (drawable != null) {
                        Bitmap bitmap = drawable.getBitmap();
                        bitmap.recycle();
                    }
                }
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });

    /**
     * Points are mapped with the old size before imageWidth and imageHeight are replaced, because
     * rotatePoint divides by them. The list order is left as it is, and ccw goes to the crop
     * layout instead. The layout gets imagePadding added on each side of the new size.
     */
    public ArrayList<PointF> applyRotation(float newWidth, float newHeight, boolean ccw) {
        ArrayList<PointF> oldPoints = cropLayout.getPoints();
        ArrayList<PointF> pts = new ArrayList<>();
        for (PointF p : oldPoints) {
            pts.add(rotatePoint(p, newWidth, newHeight, ccw));
        }
        this.imageWidth = newWidth;
        this.imageHeight = newHeight;
        int padding = (int) activity.getResources().getDimension(R.dimen.imagePadding);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) newWidth + 2 * padding, (int) newHeight + 2 * padding);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        cropLayout.setImageDimensions((int) newWidth, (int) newHeight);
        cropLayout.setRotatedPoints(pts, ccw);
        cropLayout.setLayoutParams(layoutParams);
        return pts;
    }


    /**
     * Unlike applyRotation, this leaves imageWidth and imageHeight unchanged and rotates the list
     * order so each corner keeps its role. It needs at least four points. Counter-clockwise moves
     * the last point to the front, and clockwise moves the first to the end.
     */
    public ArrayList<PointF> rotatePoints(ArrayList<PointF> oldPoints, float newWidth, float newHeight, boolean ccw) {
        ArrayList<PointF> pts = new ArrayList<>();
        for (PointF p : oldPoints) {
            pts.add(rotatePoint(p, newWidth, newHeight, ccw));
        }
        if (ccw) {
            PointF last = pts.get(3);
            pts.remove(3);
            pts.add(0, last);
        } else {
            PointF first = pts.get(0);
            pts.remove(0);
            pts.add(first);
        }
        return pts;
    }

    // Maps a point from the current image size into the rotated image of the given size.
    public final PointF rotatePoint(PointF point, float newWidth, float newHeight, boolean ccw) {
        float px = point.x;
        float py = point.y;

        // Worked example: with a 400x300 image, point (100, 75) and a new size of 300x400, both
        // ratios are 0.25. Counter-clockwise gives (225, 100) and clockwise gives (75, 300). A
        // zero size gives infinite or NaN ratios, since float division does not throw.
        float xRatio = px / imageWidth;
        float yRatio = py / imageHeight;

        float offsetX, offsetY;
        if (ccw) {
            offsetX = newWidth * (1 - yRatio);
            offsetY = newHeight * xRatio;
        } else {
            offsetX = newWidth * yRatio;
            offsetY = newHeight * (1 - xRatio);
        }

        return new PointF(offsetX, offsetY);
    }

    /**
     * With cropping off, the handler still hides a preview but shows none.
     */
    public void setCropEnabled(boolean enabled) {
        this.cropEnabled = enabled;
        cropLayout.enabledCropLayout(enabled);
        if (enabled) {
            cropLayout.setVisibility(View.VISIBLE);
        } else {
            cropLayout.setVisibility(View.GONE);
        }

    }
}
