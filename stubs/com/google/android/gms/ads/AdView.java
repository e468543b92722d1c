/*
 * Stand-in for com.google.android.gms.ads.AdView (play-services-ads, not served): a banner view
 * that shows nothing. It inflates from layouts like the real one, and loadAd has no ad to load,
 * so the view stays empty (it takes no space unless the layout gives it a size).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only logs; the real loadAd requests an ad and fills the banner, and no AdListener is called
     * here.
     */
    public void loadAd(AdRequest adRequest) {
        Log.i("AdView", "loadAd: no ad network on this host, nothing shown");
    }
}
