/*
 * Animates the item that a dragged RecyclerView item is swapping with. On every draw it measures
 * how far the dragged view has moved from initialLeft and initialTop, relative to the target
 * item's full size, and turns that into a fraction clamped to 0..1. It smooths that fraction over
 * frames and slides the target by that fraction of the dragged item's size. The dragged holder and
 * the RecyclerView come from ItemAnimatorBase, and startBounds is captured once at construction.
 * Nothing moves until targetHolder is set, and initialLeft, initialTop and firstFrame must be set
 * so the fractions and smoothing start from the right values.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.Interpolator;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

public class ItemSwapDecoration extends ItemAnimatorBase {

    public final Rect startBounds = new Rect();
    public final Rect targetBounds = new Rect();
    public final Rect targetMargins = new Rect();

    /**
     * currentFraction holds the latest clamped raw fraction, while smoothedFraction holds the
     * eased value that is actually applied.
     */
    public float currentFraction;
    public float smoothedFraction;
    /**
     * When true, the next frame seeds smoothedFraction with the raw value instead of easing from
     * the previous value; onDraw then clears it.
     */
    public boolean firstFrame;
    /**
     * Optional easing applied to the fraction in applyTranslation; null means linear.
     */
    public Interpolator interpolator;

    public SwapInfo swapInfo;

    public RecyclerView.ViewHolder targetHolder;

    public int initialLeft, initialTop;

    public boolean animating;

    public ItemSwapDecoration(RecyclerView recyclerView,
                              RecyclerView.ViewHolder dragHolder,
                              SwapListener swapListener,
                              SwapInfo swapInfo) {
        super(recyclerView, dragHolder);
        this.swapInfo = swapInfo;
        // Decoration insets of the dragged view at construction, reused in applyTranslation as
        // part of the item's full size.
        RecyclerViewUtils.getDecoratedBounds(this.recyclerView.getLayoutManager(), this.viewHolder.itemView, startBounds);
    }

    // Shifts the target item by the given fraction of the dragged item's full size.
    public final void applyTranslation(
            RecyclerView.ViewHolder dragViewHolder,
            RecyclerView.ViewHolder targetViewHolder,
            float fraction) {
        final View targetView = targetViewHolder.itemView;
        final int startPosition = dragViewHolder.getLayoutPosition();
        final int targetPosition = targetViewHolder.getLayoutPosition();
        // Full step of the dragged item: its size from swapInfo plus its margins plus its
        // decoration insets on both sides.
        int height = swapInfo.height
                + swapInfo.margins.top + swapInfo.margins.bottom
                + startBounds.top + startBounds.bottom;
        int width = swapInfo.width
                + swapInfo.margins.left + swapInfo.margins.right
                + startBounds.left + startBounds.right;
        float inter =
                interpolator != null ? interpolator.getInterpolation(fraction) : fraction;
        switch (RecyclerViewUtils.getOrientation(recyclerView)) {
            case RecyclerView.VERTICAL:
                // Dragged item at a higher position than the target: the target slides from 0 to
                // the full step as the fraction goes from 0 to 1, so a height of 120 and 0.25 give
                // 30.
                if (startPosition > targetPosition) {
                    ViewCompat.setTranslationY(targetView, inter * height);
                } else {
                    // Dragged item at the same or a lower position: the translation runs from
                    // -height at 0 to 0 at 1, so 0.25 with a height of 120 gives -90.
                    ViewCompat.setTranslationY(targetView, height * (inter - 1));
                }
                break;
            case RecyclerView.HORIZONTAL:
                if (startPosition > targetPosition) {
                    ViewCompat.setTranslationX(targetView, inter * width);
                } else {
                    ViewCompat.setTranslationX(targetView, width * (inter - 1));
                }
                break;
        }
    }

    @Override
    public void onDraw(Canvas c,
                       RecyclerView parent,
                       RecyclerView.State state) {
        RecyclerView.ViewHolder currentViewHolder = viewHolder;
        if (currentViewHolder == null) return;
        RecyclerView.ViewHolder currentTargetHolder = targetHolder;
        if (currentTargetHolder == null) return;
        // The holder may have been rebound to another item, and only the item recorded in swapInfo
        // drives the animation.
        if (currentViewHolder.getItemId() != swapInfo.itemId) return;
        View dragView = currentViewHolder.itemView;
        View targetView = currentTargetHolder.itemView;
        int dragPosition = currentViewHolder.getLayoutPosition();
        int targetPosition = currentTargetHolder.getLayoutPosition();
        RecyclerViewUtils.getDecoratedBounds(recyclerView.getLayoutManager(), targetView, targetBounds);
        RecyclerViewUtils.getMargins(targetView, targetMargins);
        // Full step of the target: view size, margins and decoration insets, measured again on
        // each frame.
        int height = targetView.getHeight()
                + targetMargins.top + targetMargins.bottom
                + targetBounds.top + targetBounds.bottom;
        int width = targetView.getWidth()
                + targetMargins.left + targetMargins.right
                + targetBounds.left + targetBounds.right;
        float horizontalFraction = 0;
        // A zero size leaves the fraction at 0 instead of dividing by zero.
        if (width != 0) {
            horizontalFraction = (float) (dragView.getLeft() - initialLeft) / width;
        }
        float verticalFraction = 0;
        if (height != 0) {
            verticalFraction = (float) (dragView.getTop() - initialTop) / height;
        }
        float newFraction;
        switch (RecyclerViewUtils.getOrientation(recyclerView)) {
            case RecyclerView.VERTICAL:
                // When dragPosition is not greater than targetPosition, 1 is added, so a move up
                // by half a step, -0.5, becomes 0.5; other orientations give 0, and
                // applyTranslation then moves nothing.
                newFraction = dragPosition > targetPosition ? verticalFraction : verticalFraction + 1.0F;
                break;
            case RecyclerView.HORIZONTAL:
                newFraction = dragPosition > targetPosition ? horizontalFraction : horizontalFraction + 1.0F;
                break;
            default:
                newFraction = 0f;
        }
        // Clamped to 0..1 so that dragging past the target never pushes its slide beyond a full
        // step.
        newFraction = Math.min(Math.max(newFraction, 0f), 1f);
        currentFraction = newFraction;
        if (firstFrame) {
            smoothedFraction = currentFraction;
            firstFrame = false;
        } else {
            // Moves 30% toward the raw value each frame: a raw value of 1 from a smoothed 0 gives
            // 0.3, then 0.51, and within 0.01 of the raw value it snaps to it so the motion
            // settles.
            newFraction = newFraction * 0.3f + smoothedFraction * 0.7f;
            smoothedFraction = Math.abs(newFraction - currentFraction) < 0.01F
                    ? currentFraction : newFraction;
        }
        applyTranslation(currentViewHolder, currentTargetHolder, smoothedFraction);
    }

}
