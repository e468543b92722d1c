package unnamed;

import android.graphics.Rect;

/**
 * Size, margins and id of the dragged item (advancedrecyclerview's DraggingItemInfo).
 */
public class SwapInfo {

    public int width;
    public int height;
    public long itemId;
    /**
     * Final: callers fill this Rect in place rather than replacing it.
     */
    public final Rect margins = new Rect();
}
