package com.teltatec.scanninglibrary.android.document_controls;

import android.view.View;

import com.teltatec.scanninglibrary.android.document_controls.DocumentDragAdapter;

/**
 * Long press switches every bound row into selection mode and checks the pressed row.
 */
public class DocumentDragAdapter$2 implements View.OnLongClickListener{

    public final DocumentDragAdapter adapter;
    public final DocumentDragAdapter.DragViewHolder holder;

    public DocumentDragAdapter$2(DocumentDragAdapter adapter, DocumentDragAdapter.DragViewHolder holder){
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public boolean onLongClick(View v) {

        if(!this.adapter.activity.getIsSelected()){

            for(DocumentDragAdapter.DragViewHolder holder : this.adapter.holders){

                holder.checkBox.setVisibility(View.VISIBLE);
                holder.dragHandle.setVisibility(View.GONE);
            }
            // The click that Android sends after this long press must not toggle the box back off.
            this.adapter.skipNextClick = true;
            holder.checkBox.setChecked(true);
            this.adapter.activity.changeFooterSelection();
        }
        // Returning false lets the click listener still receive the following click.
        return false;
    }
}
