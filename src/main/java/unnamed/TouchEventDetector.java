package unnamed;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Single-pointer touch tracker that remembers where the last event touched (the role of PhotoView
 * 1.2.4's CupcakeGestureDetector, whose getActiveX/Y and last-touch fields are package-private).
 * Subclasses choose the pointer through getActiveX and getActiveY.
 */
public class TouchEventDetector {

    public float lastX, lastY;

    public TouchEventDetector(Context context) {
    }

    public float getActiveX(MotionEvent ev) {
        return ev.getX();
    }

    public float getActiveY(MotionEvent ev) {
        return ev.getY();
    }

    /**
     * Always returns true, consuming every event; lastX and lastY follow whichever pointer the
     * overridden getActiveX and getActiveY choose.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        lastX = getActiveX(ev);
        lastY = getActiveY(ev);
        return true;
    }
}
