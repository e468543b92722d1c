/*
 * Targets API 14 and answers computeScrollOffset directly from the inherited mScroller, which also
 * advances that scroller's position.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;

import uk.co.senab.photoview.scrollerproxy.GingerScroller;

@TargetApi(14)
public class ScrollerCompat extends GingerScroller {
    public ScrollerCompat(Context context) {
        super(context);
    }

    @Override
    public boolean computeScrollOffset() {
        return this.mScroller.computeScrollOffset();
    }
}
