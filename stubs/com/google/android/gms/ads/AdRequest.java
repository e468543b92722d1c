/*
 * Stand-in for com.google.android.gms.ads.AdRequest (play-services-ads, not served): an ad request
 * with no targeting, built by its Builder and passed to the stand-in AdView.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    /**
     * Takes no targeting; the real Builder has e.g. addKeyword.
     */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
