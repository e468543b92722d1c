package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import java.io.InputStream;
import java.util.Map;

import com.github.siyamed.shapeimageview.path.parser.PathInfo;
import com.github.siyamed.shapeimageview.path.parser.SvgToPath;
import com.github.siyamed.shapeimageview.shader.ShaderHelper;

/**
 * Draws a path shape loaded from a raw resource.
 */
public class PathShapeDrawable extends ShaderHelper {
    // Raw resource ID of the shape
    public int resId = -1;

    // The fill type for the shape: fill or stroke
    public int fillType = 0;

    // Stroke join type
    public int strokeJoin = -1;

    // Stroke cap type
    public int strokeCap = -1;

    // Stroke size in pixels, applied as the paint's miter limit
    public int strokeWidth = 0;

    // Shape's view coordinate
    public final Path scaledPath = new Path();

    // Outline of the shape (shown in the background of the shape)
    public final Path outlinePath = new Path();

    /**
     * Scratch matrix reused by calculate; its value means nothing between calls.
     */
    public final Matrix matrix = new Matrix();

    // Width and height of the shape
    public final float[] size = new float[2];

    // Shape loaded from the raw resource
    public PathInfo shape;

    public PathShapeDrawable() {
    }

    @Override
    public void calculate(final int bitmapWidth, final int bitmapHeight, final float wF, final float hF, float l, float t, float r) {
        scaledPath.reset();
        outlinePath.reset();

        // Find the scaling needed to show this view
        size[0] = shape.getWidth();
        // Requires loadShape to have run; shape is null until then.
        size[1] = shape.getHeight();
        matrix.reset();
        // Fits the shape inside wF by hF keeping its aspect ratio, then centres it: a 100x50 shape
        // in 200x200 gets scale 2, tX 0 and tY 50.
        float scale = Math.min(wF / size[0], hF / size[1]);
        float tX = Math.round((wF - size[0] * scale) * 0.5f);
        float tY = Math.round((hF - size[1] * scale) * 0.5f);
        matrix.setScale(scale, scale);
        matrix.postTranslate(tX, tY);

        // Map the shape into view coordinates
        shape.transform(matrix, scaledPath);
        // The borderWidth offset is applied after scaling, so it stays in pixels.
        scaledPath.offset(borderWidth, borderWidth);

        // Scale the shape to draw the outline path
        if (borderWidth > 0) {
            matrix.reset();

            float aX, aY, aDX;
            // For fill type 0 the outline fits an area borderWidth smaller and is shifted by half
            // of it: view 100x100, border 10 and a 50x50 shape give scale 1.8 and offsets of 5.
            if (fillType == 0) {
                aX = viewWidth - borderWidth;
                aY = viewHeight - borderWidth;
                aDX = borderWidth / 2f;
            } else {
                aX = viewWidth;
                aY = viewHeight;
                aDX = 0f;
            }


            scale = Math.min(aX / size[0], aY / size[1]);
            tX = Math.round((aX - size[0] * scale) * 0.5f + aDX);
            tY = Math.round((aY - size[1] * scale) * 0.5f + aDX);
            matrix.setScale(scale, scale);
            matrix.postTranslate(tX, tY);
            shape.transform(matrix, outlinePath);
        }

        // Map the shape to view and invert the matrix
        matrix.reset();
        // invert leaves its argument untouched and returns false when super.matrix cannot be
        // inverted, so the reset leaves identity in that case. scaledPath goes through the inverse
        // because draw concatenates super.matrix before drawing it.
        super.matrix.invert(matrix);
        scaledPath.transform(matrix);
    }

    @Override
    public void draw(final Canvas canvas, final Paint paint, final Paint outlinePaint) {
        // The outline is drawn before concat so super.matrix does not apply to it; restore undoes
        // the concat for later drawing.
        canvas.save();
        canvas.drawPath(outlinePath, outlinePaint);
        canvas.concat(super.matrix);
        canvas.drawPath(scaledPath, paint);
        canvas.restore();
    }

    @Override
    public void init(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super.init(context, attrs, defStyleAttr);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    AttributeIds.ATTRIBUTE_IDS,
                    defStyleAttr,
                    0);

            // Indexes 7, 3, 9, 10 and 11 are positions in AttributeIds.ATTRIBUTE_IDS. Current
            // field values serve as defaults, so values from a constructor survive when an
            // attribute is absent.
            resId = a.getResourceId(7, resId);
            fillType = a.getInt(3, fillType);
            strokeCap = a.getInt(9, strokeCap);
            strokeJoin = a.getInt(10, strokeJoin);
            strokeWidth = a.getDimensionPixelSize(11, strokeWidth);

            a.recycle();
        }

        // Throws if no shape resource came from attributes or a constructor.
        loadShape(context, resId);

        setFillType(fillType);
        setStrokeCap(strokeCap);
        setStrokeJoin(strokeJoin);

        if (strokeWidth > 0) {
            borderPaint.setStrokeMiter(strokeWidth);
        }
    }

    public PathShapeDrawable(int resId) {
        this.resId = resId;
    }

    public PathShapeDrawable(int resId, int fillType) {
        this.resId = resId;
        this.fillType = fillType;
    }

    @Override
    public void reset() {
        scaledPath.reset();
        outlinePath.reset();
    }

    public void setFillType(int type) {
        this.fillType = type;

        // Every value other than 1, including the default 0, gives a stroke style.
        if (fillType != 1)
            borderPaint.setStyle(Paint.Style.STROKE);
        else
            borderPaint.setStyle(Paint.Style.FILL);
    }

    public void loadShape(Context context, final int resId) {
        if (resId == -1) {
            throw new RuntimeException("No resource is defined as shape");
        }

        // Check if the shape is already in the cache
        Map<Integer, PathInfo> cache = ShapeCache.shapes;
        // Parsed shapes are shared by every drawable with the same resource id; this class only
        // reads them.
        PathInfo shape = cache.get(resId);

        if (shape == null) {
            InputStream stream = null;
            // If opening or parsing throws, nothing is cached and the exception propagates; errors
            // on close are ignored.
            try {
                stream = context.getResources().openRawResource(resId);
                shape = SvgToPath.getSVGFromInputStream(stream);
                cache.put(resId, shape);
            } finally {
                // Close the input stream
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Throwable t) {
                    }
                }
            }
        }

        this.shape = shape;
    }

    public void setStrokeCap(final int operation) {
        this.strokeCap = operation;

        // Values outside 0 to 2, such as the default -1, are stored but leave the paint's cap
        // unchanged.
        switch (operation) {
            case 0:
                borderPaint.setStrokeCap(Paint.Cap.BUTT);
                break;
            case 1:
                borderPaint.setStrokeCap(Paint.Cap.ROUND);
                break;
            case 2:
                borderPaint.setStrokeCap(Paint.Cap.SQUARE);
                break;
        }
    }

    public void setStrokeJoin(final int mode) {
        this.strokeJoin = mode;

        // Likewise, other values leave the paint's join unchanged.
        switch (mode) {
            case 0:
                borderPaint.setStrokeJoin(Paint.Join.BEVEL);
                break;
            case 1:
                borderPaint.setStrokeJoin(Paint.Join.MITER);
                break;
            case 2:
                borderPaint.setStrokeJoin(Paint.Join.ROUND);
                break;
        }
    }
}
