/*
 * Draws overscroll edge effects on top of a RecyclerView's items, for a start and an end edge,
 * each tied to a side code: 0 left, 1 top, 2 right, 3 bottom. onDrawOver draws whichever edges are
 * set through drawEdge and schedules another frame while any is still animating; releaseEdges
 * releases both and does the same. updateEdgeSize sizes an effect to the side it covers, and
 * subclasses supply getEdgeSize.
 */
package unnamed;

import android.graphics.Canvas;

import androidx.core.view.ViewCompat;
import androidx.core.widget.EdgeEffectCompat;
import androidx.recyclerview.widget.RecyclerView;

public abstract class EdgeEffectDecoration extends RecyclerView.ItemDecoration {
    public boolean active;
    public int endDirection;
    public EdgeEffectCompat endEdge;
    public RecyclerView recyclerView;
    public int startDirection;
    public EdgeEffectCompat startEdge;

    public EdgeEffectDecoration(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /**
     * A finished effect returns false before touching the canvas. Otherwise the canvas is rotated
     * and shifted so the effect, which draws along the top of its canvas, lands on the side named
     * by direction, inset by the padding when the layout manager clips to it. A code outside 0 to
     * 3 gets no transform. The result says whether the effect still needs frames.
     */
    public static boolean drawEdge(Canvas canvas, RecyclerView recyclerView, int direction, EdgeEffectCompat edgeEffectCompat) {
        if (edgeEffectCompat.isFinished()) {
            return false;
        }
        // Saved so restoreToCount below undoes the rotation and translation and no transform leaks
        // into later drawing on the same canvas.
        int save = canvas.save();
        boolean clipToPadding = recyclerView.getLayoutManager().getClipToPadding();
        if (direction != 0) {
            if (direction != 1) {
                if (direction != 2) {
                    if (direction == 3) {
                        canvas.rotate(180.0f);
                        if (clipToPadding) {
                            canvas.translate((float) ((-recyclerView.getWidth()) + recyclerView.getPaddingRight()), (float) ((-recyclerView.getHeight()) + recyclerView.getPaddingBottom()));
                        } else {
                            canvas.translate((float) (-recyclerView.getWidth()), (float) (-recyclerView.getHeight()));
                        }
                    }
                } else {
                    canvas.rotate(90.0f);
                    if (clipToPadding) {
                        canvas.translate((float) recyclerView.getPaddingTop(), (float) ((-recyclerView.getWidth()) + recyclerView.getPaddingRight()));
                    } else {
                        canvas.translate(0.0f, (float) (-recyclerView.getWidth()));
                    }
                }
            } else if (clipToPadding) {
                canvas.translate((float) recyclerView.getPaddingLeft(), (float) recyclerView.getPaddingTop());
            }
        } else {
            canvas.rotate(-90.0f);
            if (clipToPadding) {
                canvas.translate((float) ((-recyclerView.getHeight()) + recyclerView.getPaddingTop()), (float) recyclerView.getPaddingLeft());
            } else {
                canvas.translate((float) (-recyclerView.getHeight()), 0.0f);
            }
        }
        boolean draw = edgeEffectCompat.draw(canvas);
        canvas.restoreToCount(save);
        return draw;
    }

    public static void updateEdgeSize(RecyclerView recyclerView, EdgeEffectCompat edgeEffectCompat, int direction) {
        int measuredWidth = recyclerView.getMeasuredWidth();
        int measuredHeight = recyclerView.getMeasuredHeight();
        if (recyclerView.getLayoutManager().getClipToPadding()) {
            measuredWidth -= recyclerView.getPaddingRight() + recyclerView.getPaddingLeft();
            measuredHeight -= recyclerView.getPaddingBottom() + recyclerView.getPaddingTop();
        }
        // Clamps to zero when padding exceeds the size, e.g. width 100 with padding 60 on each
        // side gives -20, kept as 0.
        int width = Math.max(0, measuredWidth);
        int height = Math.max(0, measuredHeight);
        // Left and right effects run along the height, so width and height trade places; e.g. a
        // 1080 by 1920 view with direction 0 gets setSize(1920, 1080).
        if (direction == 0 || direction == 2) {
            int swap = width;
            width = height;
            height = swap;
        }
        edgeEffectCompat.setSize(width, height);
    }

    public abstract int getEdgeSize(int direction);

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView recyclerView, RecyclerView.State state) {
        // Either edge may be null and is then skipped; results are ORed so one still-animating
        // edge is enough to request the next frame.
        boolean needsInvalidate = false;
        EdgeEffectCompat startEdge = this.startEdge;
        if (startEdge != null) {
            needsInvalidate = false | drawEdge(canvas, recyclerView, this.startDirection, startEdge);
        }
        EdgeEffectCompat endEdge = this.endEdge;
        if (endEdge != null) {
            needsInvalidate |= drawEdge(canvas, recyclerView, this.endDirection, endEdge);
        }
        if (needsInvalidate) {
            ViewCompat.postInvalidateOnAnimation(recyclerView);
        }
    }

    /**
     * onRelease reports whether the effect needs redrawing; if either does, one invalidation is
     * posted on the stored view rather than a passed-in one.
     */
    public void releaseEdges() {
        boolean needsInvalidate;
        EdgeEffectCompat startEdge = this.startEdge;
        if (startEdge != null) {
            needsInvalidate = false | startEdge.onRelease();
        } else {
            needsInvalidate = false;
        }
        EdgeEffectCompat endEdge = this.endEdge;
        if (endEdge != null) {
            needsInvalidate |= endEdge.onRelease();
        }
        if (needsInvalidate) {
            ViewCompat.postInvalidateOnAnimation(this.recyclerView);
        }
    }
}
