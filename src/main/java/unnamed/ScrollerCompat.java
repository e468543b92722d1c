package unnamed;

import android.annotation.TargetApi;
import android.content.Context;

@TargetApi(14)
public class ScrollerCompat extends ScrollerBase {
    public ScrollerCompat(Context context) {
        super(context);
    }

    @Override
    public boolean computeScrollOffset() {
        // Forwards to the scroller held by the base class.
        return this.scroller.computeScrollOffset();
    }
}
