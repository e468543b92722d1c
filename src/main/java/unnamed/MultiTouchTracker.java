/*
 * Tracks which pointer of a multi-touch gesture is active and reports coordinates for that pointer
 * to the TouchEventDetector logic it extends. onTouchEvent updates the active pointer id and index
 * before it delegates, so getActiveX and getActiveY read the pointer chosen for the current event.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.MotionEvent;

@TargetApi(5)
public class MultiTouchTracker extends TouchEventDetector {

    /**
     * activePointerId is -1 while no gesture is in progress; activePointerIndex is that pointer's
     * position within the current event.
     */
    public int activePointerId, activePointerIndex;

    public MultiTouchTracker(Context context) {
        super(context);
        activePointerIndex = 0;
        activePointerId = -1;
    }

    @Override
    public float getActiveX(MotionEvent ev) {
        try {
            // Falls back to the primary pointer when the stored index is not valid for this event,
            // for example -1 from findPointerIndex.
            return ev.getX(activePointerIndex);
        } catch (Exception e) {
            return ev.getX();
        }
    }

    @Override
    public float getActiveY(MotionEvent ev) {
        try {
            return ev.getY(activePointerIndex);
        } catch (Exception e) {
            return ev.getY();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                activePointerId = ev.getPointerId(0);
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                activePointerId = -1;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = ev.getPointerId(pointerIndex);
                if (pointerId == activePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    // With two pointers down, lifting index 0 makes index 1 active and the
                    // reverse; lastX and lastY move to the new pointer's position.
                    activePointerId = ev.getPointerId(newPointerIndex);
                    lastX = ev.getX(newPointerIndex);
                    lastY = ev.getY(newPointerIndex);
                }
                break;
            }
        }
        // With no active pointer, id 0 is looked up instead; an id absent from the event yields
        // -1, which getActiveX and getActiveY tolerate.
        activePointerIndex = ev.findPointerIndex(activePointerId != -1 ? activePointerId : 0);
        try{
            super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // ignored
        }
        // Always reports the event as consumed, even when the parent's processing threw
        // IllegalArgumentException.
        return true;
    }
}
