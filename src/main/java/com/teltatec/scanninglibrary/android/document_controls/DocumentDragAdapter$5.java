package com.teltatec.scanninglibrary.android.document_controls;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.eventtracking.JotNotException;

import unnamed.AnalyticsLogger;
import unnamed.BitmapFileUtils;
import com.teltatec.scanninglibrary.android.document_controls.DocumentDragAdapter;
import unnamed.PaperSize;

/**
 * Result of an asynchronous preview build: arg1 == 1 means success, anything else shows a
 * placeholder.
 */
public class DocumentDragAdapter$5 implements Handler.Callback {

    public final DocumentDragAdapter adapter;
    public final DocumentDragAdapter.DragViewHolder holder;
    public final MTScanDocument document;

    public DocumentDragAdapter$5(DocumentDragAdapter adapter, DocumentDragAdapter.DragViewHolder holder, MTScanDocument document){
        this.adapter = adapter;
        this.holder = holder;
        this.document = document;
    }
    @Override
    public boolean handleMessage(Message msg) {


        holder.progressBar.setVisibility(View.GONE);
        DocumentDragAdapter.DragViewHolder actualHolder = this.holder;
        int position = actualHolder.position;
        // On success the preview is fetched again with no handler, since it should now exist on
        // disk.
        if (msg.arg1 == 1) {
            Bitmap previewBitmap = adapter.document.getPreviewImage(adapter.activity,
                    position, null, BitmapFileUtils.getCompressionQuality(adapter.activity));
            MTScanDocument actualDocument = adapter.document;
            if (position == actualDocument.updatedPreviewPosition) {
                if (actualDocument.previewIsDirty) {
                    previewBitmap = BitmapFileUtils.rotateBitmap(previewBitmap, actualDocument.previewRotation);
                    actualDocument.previewRotation = 0;
                    actualDocument.previewIsDirty = false;
                    actualDocument.updatedPreviewPosition = -1;
                }
            }
            actualHolder.pageImage.setImageBitmap(previewBitmap);

        }else {

            // preview could not be created: show a placeholder and mark the page as corrupted
            PaperSize pageSize = document.getPageSize(position);
            // Width over height, e.g. 8.5 by 11 gives about 0.77; the placeholder keeps the page's
            // shape.
            float ratio = pageSize.width / pageSize.height;
            Bitmap badBitmap = BitmapFileUtils.createPlaceholderBitmap(adapter.activity,
                    (int) adapter.previewWidth, (int) adapter.previewHeight, ratio);
            actualHolder.pageImage.setImageBitmap(badBitmap);
            // Checked first so a page that fails repeatedly is listed only once.
            if(!adapter.corruptedPositions.contains(position)) {
                adapter.corruptedPositions.add(position);
            }
            FirebaseCrashlytics.getInstance().recordException(new JotNotException(adapter.activity.getString(R.string.preview_creation)));
            AnalyticsLogger.logEvent("non_fatal_event_occurred", null, adapter.activity);
        }
        // Runs in both branches so the row never stays disabled after a result.
        actualHolder.enableHolder();
        return false;
    }
}
