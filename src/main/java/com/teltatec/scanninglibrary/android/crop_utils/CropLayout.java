/*
 * A FrameLayout that overlays an editable four-corner crop quadrilateral on an image, using four
 * corner handles and four edge midpoint handles as child ImageViews placed with setX/setY. Each
 * draw strokes the quadrilateral through the corner centres, dims what lies inside the image
 * bounds but outside it, and recomputes the midpoints from the corners. A touch down picks the
 * handle to drag. Each move shifts that handle by the finger's offset since the last event: a
 * corner moves alone, while a midpoint moves both corners of its edge. Every corner drag step and
 * every release is posted as a Message to the handler given by setCoordinatorHandler. Callers set
 * or read corners in the order top-left, top-right, bottom-right, bottom-left, either as view
 * pixels or as 0-1 fractions, and setImageDimensions must come first for clamping, the bounds clip
 * and fractional reads to use the image size.
 */
package com.teltatec.scanninglibrary.android.crop_utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Region;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.teltatec.jotnotlite.android.R;

import java.util.ArrayList;

public class CropLayout extends FrameLayout {

    /**
     * Radius in pixels, measured from a handle view's top-left position, within which a midpoint
     * handle wins selection even when a corner is nearer.
     */
    private final int MIDPOINT_SELECTION_THRESHOLD = 60;
    private final int LINE_STROKE_WIDTH = 8;
    /**
     * Miter limit for the joins of the quadrilateral outline.
     */
    private final int LINE_STOKE_MITER = 8;
    private Paint layoutPaint;
    private ImageView topLeftCorner;
    private ImageView topRightCorner;
    private ImageView bottomRightCorner;
    private ImageView bottomLeftCorner;
    private MidPointView midPoint12;
    private MidPointView midPoint13;
    private MidPointView midPoint34;
    private MidPointView midPoint24;
    private Context context;
    private PointF startX;
    /**
     * Finger position from the previous down or move event; move handlers take offsets from it and
     * then reset it, so each step applies only the change since the last event.
     */
    private PointF initialUserPoint;
    /**
     * Selection candidates in search order: the four corners first, then the four midpoints, so a
     * midpoint within the threshold overrides the nearest corner found before it.
     */
    private ArrayList<ImageView> edgeList = new ArrayList<>();
    /**
     * Position of the dragged corner as of the last event, the base to which the next offset is
     * added.
     */
    private PointF currentEdge;
    private ImageView currentEdgeView;
    /**
     * True while a midpoint is being dragged; it routes move events to the midpoint handler and
     * lets a midpoint chosen by its own touch listener survive the down event.
     */
    private boolean isMidPoint;
    /**
     * Size of the displayed image in view pixels, set by setImageDimensions; it bounds corner
     * drags and the dimming clip and scales fractional corners, and stays 0 until set.
     */
    private int currentImageWidth;
    private int currentImageHeight;
    private Handler coordinatorHandler;
    private boolean enabled = true;

    public CropLayout(Context context) {
        super(context);
        this.context = context;
        // Builds all handles and the paint at once so the corner views exist before any setter or
        // draw reaches them.
        generatePoints();
    }

    public CropLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        generatePoints();
    }

    private void addPointsToLayout() {
        // Later children draw on top, so the two bottom corners paint over the midpoints.
        addView(topLeftCorner);
        addView(topRightCorner);
        addView(midPoint13);
        addView(midPoint12);
        addView(midPoint34);
        addView(midPoint24);
        addView(bottomLeftCorner);
        addView(bottomRightCorner);

        edgeList.add(topLeftCorner);
        edgeList.add(topRightCorner);
        edgeList.add(bottomLeftCorner);
        edgeList.add(bottomRightCorner);
        edgeList.add(midPoint12);
        edgeList.add(midPoint13);
        edgeList.add(midPoint24);
        edgeList.add(midPoint34);
    }

    /**
     * path which prevents us drawing outside the image
     */
    private Path createImageSizePath() {
        Path keepInsideImageBoundsPath = new Path();

        // Half the handle circle size turns a handle's top-left position into its centre, which is
        // where the lines are drawn.
        float x = (context.getResources().getDimension(R.dimen.circleWidth) / 2);
        float y = (context.getResources().getDimension(R.dimen.circleHeight) / 2);

        // The rectangle runs from the centre of a handle at (0,0) to the centre of a handle at
        // (imageWidth, imageHeight), matching the range corner drags are clamped to; e.g. a 40x40
        // circle and an 800x600 image give (20,20) to (820,620).
        float startX = x;
        float startY = y;
        float endX = startX + currentImageWidth;
        float endY = startY + currentImageHeight;

        keepInsideImageBoundsPath.moveTo(startX, startY);
        keepInsideImageBoundsPath.lineTo(endX, startY);
        keepInsideImageBoundsPath.lineTo(endX, endY);
        keepInsideImageBoundsPath.lineTo(startX, endY);
        keepInsideImageBoundsPath.lineTo(startX, startY);

        return keepInsideImageBoundsPath;
    }

    private Path createMainPath(PointF handle1, PointF handle2, PointF handle3, PointF handle4) {
        Path mainPath = new Path();


        // Points must come in perimeter order so the closed outline does not cross itself.
        mainPath.moveTo(handle1.x, handle1.y);
        mainPath.lineTo(handle2.x, handle2.y);
        mainPath.lineTo(handle3.x, handle3.y);
        mainPath.lineTo(handle4.x, handle4.y);
        mainPath.lineTo(handle1.x, handle1.y);


        return mainPath;
    }

    private Path createOverLayPath(PointF handle1, PointF handle2, PointF handle3, PointF handle4) {
        Path overlayPath = new Path();

        // Each vertex is pushed 4 px outward, taking handle1..4 as top-left, top-right,
        // bottom-right, bottom-left; 4 is half of LINE_STROKE_WIDTH, so the dimming that excludes
        // this shape leaves roughly the outer half of the stroke undimmed.
        overlayPath.moveTo(handle1.x - 4, handle1.y - 4);
        overlayPath.lineTo(handle2.x + 4, handle2.y - 4);
        overlayPath.lineTo(handle3.x + 4, handle3.y + 4);
        overlayPath.lineTo(handle4.x - 4, handle4.y + 4);
        overlayPath.lineTo(handle1.x - 4, handle1.y - 4);

        return overlayPath;
    }

    /**
     * generates the points initially
     */
    private void createPoints() {
        // Sets the cropLayout field that the touch handlers later invalidate and measure against.
        cropLayout = this;
        // Corners start from the current view size; the midpoint positions set below are replaced
        // by setMidpoints on every draw.
        topLeftCorner = getCornerView(0, 0);
        topRightCorner = getCornerView(this.getWidth(), 0);
        bottomLeftCorner = getCornerView(0, this.getHeight());
        bottomRightCorner = getCornerView(this.getWidth(), this.getHeight());
        // Each midpoint is bound to the two corners of its edge, and dragging it moves exactly
        // that pair.
        midPoint12 = getMidPointView(0, this.getWidth() / 2, topLeftCorner, topRightCorner);
        midPoint13 = getMidPointView(0, this.getHeight() / 2, topLeftCorner, bottomLeftCorner);
        midPoint34 = getMidPointView(0, this.getHeight() / 2, bottomLeftCorner, bottomRightCorner);
        midPoint24 = getMidPointView(0, this.getHeight() / 2, topRightCorner, bottomRightCorner);
    }

    /**
     * draw lines between the two points
     */
    private void drawLinesBetweenPoints(Canvas canvas) {
        //centre the points
        PointF pt1 = new PointF(topLeftCorner.getX() + (topLeftCorner.getWidth() / 2), topLeftCorner.getY() + (topLeftCorner.getHeight() / 2));
        // A centre is the view position plus half the view size, e.g. a 40-px handle at X 100
        // gives a line vertex at X 120.
        PointF pt2 = new PointF(topRightCorner.getX() + (topRightCorner.getWidth() / 2), topRightCorner.getY() + (topRightCorner.getHeight() / 2));
        PointF pt3 = new PointF(bottomRightCorner.getX() + (bottomRightCorner.getWidth() / 2), bottomRightCorner.getY() + (bottomRightCorner.getHeight() / 2));
        PointF pt4 = new PointF(bottomLeftCorner.getX() + (bottomLeftCorner.getWidth() / 2), bottomLeftCorner.getY() + (bottomLeftCorner.getHeight() / 2));

        Path overlayPath = createOverLayPath(pt1, pt2, pt3, pt4);
        Path mainPath = createMainPath(pt1, pt2, pt3, pt4);
        Path keepInsideImageBoundsPath = createImageSizePath();

        //  First draw main path, then make sure to only work on things inside the keepInsideImageBounds path - ie within the image.
        canvas.drawPath(mainPath, layoutPaint);
        // The outline is drawn before clipping, so the image bounds do not limit it; after both
        // clips only pixels inside the image and outside the enlarged quadrilateral remain
        // drawable, and the alpha-120 fill dims just those.
        canvas.clipPath(keepInsideImageBoundsPath, Region.Op.INTERSECT);
        canvas.clipPath(overlayPath, Region.Op.DIFFERENCE);
        //darken all the rest
        canvas.drawARGB(120, 0, 0, 0);
        // Midpoints are moved during the draw so they track the corners as of this frame.
        setMidpoints();

        // Drawing the children again under the clip puts handles lying in the dimmed region back
        // above the fill.
        super.dispatchDraw(canvas);
    }

    /**
     * find the closest edge point from a given point
     */
    private ImageView findClosestEdgePoint(PointF touchPoint) {
        // Corners compete by smallest distance, with -1 meaning none yet; the first midpoint
        // within MIDPOINT_SELECTION_THRESHOLD ends the search and wins. E.g. a touch 10 px from
        // top-left and 50 px from midPoint12 selects midPoint12, while with that midpoint 70 px
        // away top-left is kept.
        ImageView edge = null;
        float lastDistance = -1;
        for (int i = 0; i < edgeList.size(); i++) {
            ImageView imgView = edgeList.get(i);
            // Distance is taken from the view's top-left position, not its centre.
            float x = imgView.getX();
            float y = imgView.getY();
            PointF lc = new PointF(x, y);
            float distance = (float) getDistance(lc, touchPoint);
            if (imgView instanceof MidPointView) {
                if (distance <= MIDPOINT_SELECTION_THRESHOLD) {
                    edge = imgView;
                    break;
                }
            } else {
                if (distance < lastDistance || lastDistance == -1) {
                    lastDistance = distance;
                    edge = imgView;
                }
            }

        }

        return edge;
    }

    /**
     * Order matters: the views must exist before they are added to the layout and to edgeList.
     */
    private void generatePoints() {
        createPoints();
        addPointsToLayout();
        initPaint();
    }

    private ImageView getCornerView(int x, int y) {
        ImageView imgView = new ImageView(context);
        imgView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        imgView.setImageResource(R.drawable.circle);

        imgView.setX(x);
        imgView.setY(y);
        // setX/setY place the view by absolute layout pixels; half alpha lets the image under a
        // handle show through.
        imgView.setAlpha(0.5f);
        return imgView;
    }

    /**
     * Plain Euclidean distance in pixels, e.g. (0,0) to (3,4) gives 5.
     */
    private double getDistance(PointF pt1, PointF pt2) {

        float x = pt1.x - pt2.x;
        float y = pt1.y - pt2.y;
        double distance = Math.sqrt(y * y + x * x);
        return distance;
    }

    private MidPointView getMidPointView(int x, int y, ImageView topCorner, ImageView bottomCorner) {
        MidPointView imgView = new MidPointView(context, topCorner, bottomCorner);
        imgView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        imgView.setImageResource(R.drawable.crop_layout_middle);

        imgView.setX(x);
        imgView.setY(y);
        imgView.setAlpha(0.5f);
        // The listener marks this midpoint as the drag target before the layout's own touch
        // handling runs.
        imgView.setOnTouchListener(midPointListener);
        return imgView;
    }

    /**
     * handle when a corner view is touched
     */
    private void handleCornerTouchEvent(MotionEvent event) {
        // A null target means no handle is selected for this gesture, so the move is ignored.
        if (currentEdgeView != null) {
            // The offset since the previous event is added to the corner's last position, e.g.
            // currentEdge.x 790 plus 30 gives 820, which clamps to 800 on an 800-px image;
            // negative results clamp to 0.
            PointF offset = new PointF(event.getX() - initialUserPoint.x, event.getY() - initialUserPoint.y);

            float newX = currentEdge.x + offset.x;
            float newY = currentEdge.y + offset.y;

            newX = Math.min(newX, currentImageWidth);
            newY = Math.min(newY, currentImageHeight);
            newX = Math.max(newX, 0);
            newY = Math.max(newY, 0);

            currentEdgeView.setX(newX);
            currentEdgeView.setY(newY);

            // Reads back the applied position so the next step builds on the clamped value rather
            // than the raw one.
            currentEdge = new PointF(currentEdgeView.getX(), currentEdgeView.getY());

            initialUserPoint = new PointF(event.getX(), event.getY());
            // Each step reports the new corner position as obj with arg1 1, and sets arg2 to 1
            // only when the dragged view is the top-left corner.
            Message m = Message.obtain();
            m.obj = new PointF(newX, newY);
            m.arg1 = 1;
            if (currentEdgeView == topLeftCorner) {
                m.arg2 = 1;
            } else
                m.arg2 = 0;
            coordinatorHandler.sendMessage(m);
        }
    }

    /**
     * handle on touch event down
     */
    private void handleDownEvent(MotionEvent event) {
        // Every down resets the offset base; a midpoint already chosen by its listener is kept,
        // otherwise the nearest handle is searched for.
        initialUserPoint = new PointF(event.getX(), event.getY());
        if (!(isMidPoint) || currentEdgeView == null) {
            currentEdgeView = findClosestEdgePoint(new PointF(event.getX(), event.getY()));
        }
        // The chosen handle's current position becomes the base for move offsets.
        currentEdge = new PointF(currentEdgeView.getX(), currentEdgeView.getY());

        if (currentEdgeView instanceof MidPointView) {
            isMidPoint = true;
            startX = new PointF(currentEdge.x, currentEdge.y);
        } else {
            isMidPoint = false;
        }

        cropLayout.invalidate();
    }

    /**
     * handle when a mid point is dragged
     */
    private void handleMidPointTouchEvent(MotionEvent event) {
        // The cast relies on isMidPoint, which is set only alongside a MidPointView target.
        MidPointView midPoint = ((MidPointView) currentEdgeView);
        ImageView topCorner = midPoint.getLeftCorner();
        ImageView bottomCorner = midPoint.getRightCorner();
        ImageView midCorner = currentEdgeView;
        PointF offset = new PointF(event.getX() - initialUserPoint.x, event.getY() - initialUserPoint.y);

        // Comparing the horizontal and vertical spread of the edge's corners separates a top or
        // bottom edge from a side edge: e.g. corners at (100,50) and (500,60) give 400 > 10, so
        // both move vertically by offset.y; otherwise both move horizontally by offset.x.
        float widthDelta = Math.abs(topCorner.getX() - bottomCorner.getX());
        float heightDelta = Math.abs(topCorner.getY() - bottomCorner.getY());
        float topCornerX = topCorner.getX() + offset.x;
        float topCornerY = topCorner.getY() + offset.y;
        float bottomCornerX = bottomCorner.getX() + offset.x;
        float bottomCornerY = bottomCorner.getY() + offset.y;

        if (widthDelta > heightDelta) {
            // Each corner moves only if its new coordinate stays above 0 and, with the handle's
            // size added, below the layout's size; a corner that would leave is held while the
            // other may still move, and the new values are truncated to whole pixels.
            if (midCorner.getHeight() + bottomCornerY < this.cropLayout.getHeight() && bottomCornerY > 0) {
                bottomCorner.setY((int) (bottomCorner.getY() + offset.y));
            }
            if (midCorner.getHeight() + topCornerY < this.cropLayout.getHeight() && topCornerY > 0) {
                topCorner.setY((int) (topCorner.getY() + offset.y));
            }
            startX = new PointF(startX.y + offset.y, currentEdgeView.getY());
            // The offset base advances even when neither corner moved.
            initialUserPoint = new PointF(event.getX(), event.getY());
        } else {
            if (midCorner.getWidth() + bottomCornerX < this.cropLayout.getWidth() && bottomCornerX > 0) {
                bottomCorner.setX((int) (bottomCorner.getX() + offset.x));
            }
            if (midCorner.getWidth() + topCornerX < this.cropLayout.getWidth() && topCornerX > 0) {
                topCorner.setX((int) (topCorner.getX() + offset.x));
            }
            startX = new PointF(startX.x + offset.x, currentEdgeView.getY());
            initialUserPoint = new PointF(event.getX(), event.getY());
        }
    }

    /**
     * handle release of the touch event
     */
    private void handleUpEvent() {
        // Clearing the target makes the next down select afresh; arg1 2 with no obj marks the end
        // of the drag. coordinatorHandler must be set before any touch reaches this point or a
        // corner drag.
        isMidPoint = false;
        currentEdgeView = null;
        Message m = Message.obtain();
        m.arg1 = 2;
        coordinatorHandler.sendMessage(m);
    }

    /**
     * initialise the paints
     */
    private void initPaint() {


        // A new Paint is built on each call, and dispatchDraw calls this on every frame.
        layoutPaint = new Paint();
        layoutPaint.setColor(ContextCompat.getColor(context, R.color.mtscan_accentColor));
        layoutPaint.setStrokeWidth(LINE_STROKE_WIDTH);
        layoutPaint.setAntiAlias(true);
        layoutPaint.setStyle(Paint.Style.STROKE);
        layoutPaint.setDither(true);
        layoutPaint.setStrokeJoin(Paint.Join.MITER);
        layoutPaint.setStrokeMiter(LINE_STOKE_MITER);
        layoutPaint.setStrokeCap(Paint.Cap.SQUARE);
    }

    /**
     * set the mid points x and y coordinates
     */
    private void setMidpoints() {
        // Each midpoint is its edge's two corner positions averaged, written as b - (b - a)/2,
        // e.g. corners at X 100 and 500 give 300; all positions are top-left based.
        midPoint13.setX(bottomLeftCorner.getX() - (bottomLeftCorner.getX() - topLeftCorner.getX()) / 2);
        midPoint13.setY(bottomLeftCorner.getY() - (bottomLeftCorner.getY() - topLeftCorner.getY()) / 2);
        midPoint24.setX(bottomRightCorner.getX() - (bottomRightCorner.getX() - topRightCorner.getX()) / 2);
        midPoint24.setY(bottomRightCorner.getY() - (bottomRightCorner.getY() - topRightCorner.getY()) / 2);
        midPoint34.setX(bottomRightCorner.getX() - (bottomRightCorner.getX() - bottomLeftCorner.getX()) / 2);
        midPoint34.setY(bottomRightCorner.getY() - (bottomRightCorner.getY() - bottomLeftCorner.getY()) / 2);
        midPoint12.setX(topRightCorner.getX() - (topRightCorner.getX() - topLeftCorner.getX()) / 2);
        midPoint12.setY(topRightCorner.getY() - (topRightCorner.getY() - topLeftCorner.getY()) / 2);
    }

    /**
     * set the new points
     *
     * @param points
     */
    private void setPointsCoordinates(ArrayList<PointF> points) {
        // Expects at least four points ordered top-left, top-right, bottom-right, bottom-left; the
        // midpoints follow on the next draw.
        topLeftCorner.setX(points.get(0).x);
        topLeftCorner.setY(points.get(0).y);
        topRightCorner.setX(points.get(1).x);
        topRightCorner.setY(points.get(1).y);
        bottomRightCorner.setX(points.get(2).x);
        bottomRightCorner.setY(points.get(2).y);
        bottomLeftCorner.setX(points.get(3).x);
        bottomLeftCorner.setY(points.get(3).y);
    }

    /**
     * is the width longer?
     */
    public boolean checkIfWidthLongest() {
        // Averages the top and bottom edge lengths and compares them with the average of the two
        // side lengths; ties count as width, e.g. sides 400, 400, 300, 300 return true.
        double widthTop = getDistance(new PointF(topLeftCorner.getX(), topLeftCorner.getY()), new PointF(topRightCorner.getX(), topRightCorner.getY()));
        double widthBottom = getDistance(new PointF(bottomLeftCorner.getX(), bottomLeftCorner.getY()), new PointF(bottomRightCorner.getX(), bottomRightCorner.getY()));
        double heightRight = getDistance(new PointF(topLeftCorner.getX(), topLeftCorner.getY()), new PointF(bottomLeftCorner.getX(), bottomLeftCorner.getY()));
        double heightLeft = getDistance(new PointF(bottomRightCorner.getX(), bottomRightCorner.getY()), new PointF(topRightCorner.getX(), topRightCorner.getY()));
        double widthAvg = (widthTop + widthBottom) / 2;
        double heightAvg = (heightLeft + heightRight) / 2;

        if (widthAvg >= heightAvg)
            return true;
        else
            return false;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Children draw first, then the outline and dimming over them, and drawLinesBetweenPoints
        // draws the children once more under its clip.
        super.dispatchDraw(canvas);
        initPaint();
        drawLinesBetweenPoints(canvas);
    }

    public void enabledCropLayout(boolean enabled) {
        // When false, onTouchEvent still consumes touches but ignores them.
        this.enabled = enabled;
    }

    public ArrayList<PointF> getCorners(boolean getImageCoords) {
        // With getImageCoords the positions are divided by the image size into 0-1 fractions, e.g.
        // X 400 on an 800-px image gives 0.5; otherwise the scale is 1 and raw view positions come
        // back.
        float xScale = getImageCoords ? currentImageWidth : 1;
        float yScale = getImageCoords ? currentImageHeight : 1;

        ArrayList<PointF> cornerList = new ArrayList<>();
        cornerList.add(new PointF(topLeftCorner.getX() / xScale, topLeftCorner.getY() / yScale));
        cornerList.add(new PointF(topRightCorner.getX() / xScale, topRightCorner.getY() / yScale));
        cornerList.add(new PointF(bottomRightCorner.getX() / xScale, bottomRightCorner.getY() / yScale));
        cornerList.add(new PointF(bottomLeftCorner.getX() / xScale, bottomLeftCorner.getY() / yScale));
        return cornerList;
    }

    /**
     * Returns new PointF objects for the corner positions, in the same order as getCorners(false).
     */
    public ArrayList<PointF> getPoints() {
        ArrayList<PointF> points = new ArrayList<PointF>();
        points.add(new PointF(topLeftCorner.getX(), topLeftCorner.getY()));
        points.add(new PointF(topRightCorner.getX(), topRightCorner.getY()));
        points.add(new PointF(bottomRightCorner.getX(), bottomRightCorner.getY()));
        points.add(new PointF(bottomLeftCorner.getX(), bottomLeftCorner.getY()));
        return points;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true even when disabled claims every down event, so the later moves and ups of
        // that gesture arrive here.
        if (enabled) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    handleDownEvent(event);
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Midpoint drags change corners without posting a message; only corner drags
                    // report.
                    if (!(isMidPoint)) {
                        handleCornerTouchEvent(event);
                    } else {
                        handleMidPointTouchEvent(event);
                    }
                    // Redraws so that the outline and midpoints follow the moved handles.
                    cropLayout.invalidate();
                    break;


                case MotionEvent.ACTION_UP:
                    handleUpEvent();
                    break;

            }
        }
        return true;
    }

    public void setCoordinatorHandler(Handler coordinatorHandler) {
        this.coordinatorHandler = coordinatorHandler;
    }

    public void setImageDimensions(int width, int height) {
        this.currentImageHeight = height;
        this.currentImageWidth = width;
    }

    /**
     * set the points based - must be absolute
     *
     * @param corners
     */
    public void setPoints(ArrayList<PointF> corners, boolean refresh) {
        // Coordinates are absolute view pixels, not fractions.
        setPointsCoordinates(corners);
        if (refresh) {
            invalidate();
        }
    }

    /**
     * Reassigns the four positions to new roles so the frame turns a quarter: clockwise, top-left
     * takes the old bottom-left and top-right the old top-left, and so on around;
     * counter-clockwise goes the other way. It does not invalidate.
     */
    public void setRotatedPoints(ArrayList<PointF> corners, boolean clockWise) {
        PointF topLeft = corners.get(0);
        PointF topRight = corners.get(1);
        PointF bottomRight = corners.get(2);
        PointF bottomLeft = corners.get(3);
        if (clockWise) {
            topLeftCorner.setX(bottomLeft.x);
            topLeftCorner.setY(bottomLeft.y);
            topRightCorner.setX(topLeft.x);
            topRightCorner.setY(topLeft.y);
            bottomRightCorner.setX(topRight.x);
            bottomRightCorner.setY(topRight.y);
            bottomLeftCorner.setX(bottomRight.x);
            bottomLeftCorner.setY(bottomRight.y);
        } else {
            topLeftCorner.setX(topRight.x);
            topLeftCorner.setY(topRight.y);
            topRightCorner.setX(bottomRight.x);
            topRightCorner.setY(bottomRight.y);
            bottomRightCorner.setX(bottomLeft.x);
            bottomRightCorner.setY(bottomLeft.y);
            bottomLeftCorner.setX(topLeft.x);
            bottomLeftCorner.setY(topLeft.y);
        }

    }

    /**
     * sets the point based on a 0 -> 1 scale
     *
     * @param relativePoints
     * @param image
     */
    public ArrayList<PointF> setPoints(ArrayList<PointF> relativePoints, Bitmap image) {
        // Scales by the bitmap's own size, not by setImageDimensions, e.g. (0.25, 0.5) on an
        // 800x600 bitmap becomes (200, 300); it does not invalidate, and it returns the absolute
        // points it applied.
        int width = image.getWidth();
        int height = image.getHeight();
        float xScale = width;
        float yScale = height;

        PointF topLeft = relativePoints.get(0);
        PointF topRight = relativePoints.get(1);
        PointF bottomRight = relativePoints.get(2);
        PointF bottomLeft = relativePoints.get(3);
        PointF tlNew = new PointF(topLeft.x * xScale, topLeft.y * yScale);
        PointF trNew = new PointF(topRight.x * xScale, topRight.y * yScale);
        PointF brNew = new PointF(bottomRight.x * xScale, bottomRight.y * yScale);
        PointF blNew = new PointF(bottomLeft.x * xScale, bottomLeft.y * yScale);
        topLeftCorner.setX(tlNew.x);
        topLeftCorner.setY(tlNew.y);
        topRightCorner.setX(trNew.x);
        topRightCorner.setY(trNew.y);
        bottomRightCorner.setX(brNew.x);
        bottomRightCorner.setY(brNew.y);
        bottomLeftCorner.setX(blNew.x);
        bottomLeftCorner.setY(blNew.y);

        ArrayList<PointF> newPoints = new ArrayList<PointF>();
        newPoints.add(tlNew);
        newPoints.add(trNew);
        newPoints.add(brNew);
        newPoints.add(blNew);
        return newPoints;
    }

    /**
     * Returning false leaves the event unconsumed, so it can still reach the layout's
     * onTouchEvent, where handleDownEvent keeps this midpoint as the target instead of searching.
     */
    private View.OnTouchListener midPointListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            isMidPoint = true;
            currentEdgeView = (MidPointView) view;
            return false;
        }
    };

    /**
     * Refers to this layout itself; createPoints sets it, and touch handling uses it for
     * invalidation and size checks.
     */
    private CropLayout cropLayout;
}
