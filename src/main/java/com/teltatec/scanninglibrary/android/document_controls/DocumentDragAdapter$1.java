package com.teltatec.scanninglibrary.android.document_controls;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import unnamed.BitmapFileUtils;
import com.teltatec.scanninglibrary.android.document_controls.DocumentDragAdapter;

/**
 * Callback that loads one page preview; when the preview is not ready yet, the handler built here
 * receives the later result instead.
 */
public class DocumentDragAdapter$1 implements Handler.Callback {

    public final DocumentDragAdapter adapter;
    public final int position;
    public final DocumentDragAdapter.DragViewHolder holder;

    public DocumentDragAdapter$1(DocumentDragAdapter adapter, int position, DocumentDragAdapter.DragViewHolder holder){
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;
    }
    @Override
    public boolean handleMessage(Message msg) {

        MTScanDocument document = this.adapter.document;
        Bitmap previewBitmap = document.getPreviewImage(
                adapter.activity,
                this.position,
                new Handler(new DocumentDragAdapter$5(this.adapter, this.holder, document)),
                BitmapFileUtils.getCompressionQuality(this.adapter.activity));
        // A null bitmap means loading continues elsewhere, so the spinner and disabled holder stay
        // until that handler runs.
        if (previewBitmap != null) {

            this.holder.progressBar.setVisibility(View.GONE);
            // apply a pending rotation to the freshly loaded preview once
            if (position == document.updatedPreviewPosition) {
                if (document.previewIsDirty) {
                    previewBitmap = BitmapFileUtils.rotateBitmap(previewBitmap, document.previewRotation);
                    // Clearing the pending rotation here keeps the same rotation from being
                    // applied a second time on a later bind.
                    document.previewRotation = 0;
                    document.previewIsDirty = false;
                    document.updatedPreviewPosition = -1;
                }
            }
            this.holder.pageImage.setImageBitmap(previewBitmap);
            this.holder.enableHolder();
        }
        return false;
    }
}
