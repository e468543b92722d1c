/*
 * Handles a click on one footer item: it passes its PathValues to the adapter's footerHelper
 * through addSymbolToText, then asks the adapter to redraw every row.
 */
package com.teltatec.scanninglibrary.android.setting_controls.file_and_email_controls;

import android.view.View;

import unnamed.TemplateFooterAdapter;

public class MTScanTemplateFooterAdapterClickListener  implements View.OnClickListener {
    public final TemplateFooterAdapter adapter;
    public final TemplateFooterAdapter.ViewHolder holder;
    /**
     * Each listener is fixed to one value, so each footer row needs its own instance.
     */
    public final MTScanCustomPathHelper.PathValues value;


    public MTScanTemplateFooterAdapterClickListener(TemplateFooterAdapter adapter, TemplateFooterAdapter.ViewHolder viewHolder, MTScanCustomPathHelper.PathValues value) {
        this.adapter = adapter;
        this.holder = viewHolder;
        this.value = value;
    }


    @Override
    public void onClick(View view) {
        holder.itemView.buildDrawingCache();
        adapter.footerHelper.addSymbolToText(value);
        adapter.notifyDataSetChanged();
    }
}
