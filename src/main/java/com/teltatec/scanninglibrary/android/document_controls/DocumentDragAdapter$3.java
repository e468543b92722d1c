package com.teltatec.scanninglibrary.android.document_controls;

import android.content.Intent;
import android.view.View;

import com.teltatec.scanninglibrary.android.document_controls.DocumentDragAdapter;

/**
 * Click on a page row: opens the preview outside selection mode and toggles the checkbox inside
 * it.
 */
public class DocumentDragAdapter$3 implements View.OnClickListener{

    public final DocumentDragAdapter adapter;
    public final int position;
    public final DocumentDragAdapter.DragViewHolder holder;

    public DocumentDragAdapter$3(DocumentDragAdapter adapter, int position,
                          DocumentDragAdapter.DragViewHolder holder){
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;

    }

    @Override
    public void onClick(View v) {

        if(!this.adapter.activity.getIsSelected()) {

            // A corrupted page gets a dialog instead of the preview screen.
            if(this.adapter.corruptedPositions.contains(this.holder.getAdapterPosition())){

                adapter.activity.showCorruptedPageDialog(this.holder.getAdapterPosition());

            }else {
                Intent previewIntent = new Intent(adapter.activity,
                        MTScanDocumentPagePreviewActivity.class);
                // Uses the holder's current adapter position rather than the bound one, so the
                // right page opens after rows are dragged.
                previewIntent.putExtra("selectedPage", this.holder.getAdapterPosition());
                previewIntent.putExtra("shared_ready",
                        adapter.activity.getIsShareReady());
                if (this.adapter.checkIndex != -1) {
                    previewIntent.putExtra("check_index", this.adapter.checkIndex);
                }
                // The two request codes let the activity tell a fax-flow return from a normal one.
                if (!this.adapter.fromFax) {
                    adapter.activity.startActivityForResult(previewIntent, 3245);
                } else {
                    previewIntent.putExtra("from_fax", true);
                    adapter.activity.startActivityForResult(previewIntent, 8877);
                }
            }

        }else{
            // the click that follows a long press only ends the long press
            if(!this.adapter.skipNextClick) {
                boolean selectionState = this.holder.checkBox.isChecked();
                this.holder.checkBox.setChecked(!selectionState);
            }else{
                this.adapter.skipNextClick = false;
            }
        }
    }
}
