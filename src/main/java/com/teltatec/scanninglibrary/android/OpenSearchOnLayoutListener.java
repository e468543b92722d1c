/*
 * Opens the search view on the first layout change of searchLayout, refreshes the activity's
 * options menu to match, then removes itself so later layouts do nothing; the layout coordinates
 * are ignored.
 */
package com.teltatec.scanninglibrary.android;

import android.view.View;

import unnamed.SearchViewHandler;

public class OpenSearchOnLayoutListener implements View.OnLayoutChangeListener {
    public final SearchViewHandler handler;
    public final MTScanMainActivity activity;
    public final View searchLayout;

    public OpenSearchOnLayoutListener(SearchViewHandler handler, MTScanMainActivity activity, View searchLayout) {
        this.handler = handler;
        this.activity = activity;
        this.searchLayout = searchLayout;
    }

    @Override
    public void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        handler.searchView.showSearch();
        activity.invalidateOptionsMenu();
        searchLayout.removeOnLayoutChangeListener(this);
    }
}
