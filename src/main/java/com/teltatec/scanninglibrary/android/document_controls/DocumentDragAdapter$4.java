package com.teltatec.scanninglibrary.android.document_controls;

import android.widget.CompoundButton;

import com.teltatec.scanninglibrary.android.document_controls.DocumentDragAdapter;

/**
 * Keeps selectedPositions in step with checkbox state and tells the activity whether everything is
 * selected.
 */
public class DocumentDragAdapter$4 implements CompoundButton.OnCheckedChangeListener{

    public final DocumentDragAdapter adapter;
    public final DocumentDragAdapter.DragViewHolder holder;
    public final int position;

    public DocumentDragAdapter$4(DocumentDragAdapter adapter,
                          DocumentDragAdapter.DragViewHolder holder, int position){
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {


        int callingIndex= holder.getAdapterPosition();
        // A negative adapter position (for example during layout) falls back to the position
        // captured at bind time.
        if(callingIndex < 0){
            callingIndex = this.position;
        }
        if(checked){

            if(!this.adapter.selectedPositions.contains(callingIndex)){

                if(callingIndex >= 0) {
                    this.adapter.selectedPositions.add(callingIndex);
                    int numberSelected = this.adapter.selectedPositions.size();
                    // When every page is checked the activity is told so; unchecking any page
                    // reverses it.
                    if (numberSelected == this.adapter.document.getNumberOfPages()) {
                        this.adapter.activity.changeSelectionState(false);
                    }
                }
            }
        }else{

            if(this.adapter.selectedPositions.contains(callingIndex)){

                // Boxed to remove the value, not the element at that index.
                this.adapter.selectedPositions.remove(Integer.valueOf(callingIndex));
                adapter.activity.changeSelectionState(true);
            }

        }
    }
}
