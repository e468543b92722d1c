package com.teltatec.scanninglibrary.android.ocr;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.RecyclerView;

import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;

import java.util.ArrayList;

/**
 * The OCR screen's list: one row per page with the text recognised in the page's enhanced image.
 * Every page has its own view type, so a row is never reused for another page and keeps its text;
 * holders lists the rows in page order for "copy all".
 */
public class MTScanDocumentOCRAdapter extends RecyclerView.Adapter<MTScanDocumentOCRAdapter.ViewHolder> {

    /**
     * Largest side, in pixels, of the page image handed to text recognition.
     */
    public static final int MAX_OCR_DIMENSION = 2048;

    public final MTScanDocument document;
    public final MTScanDocumentOCRActivity activity;
    public final ArrayList<ViewHolder> holders = new ArrayList<>();
    public final int maxDimension = MAX_OCR_DIMENSION;
    private final Handler recognitionHandler = new Handler(Looper.getMainLooper());

    public MTScanDocumentOCRAdapter(MTScanDocument document, MTScanDocumentOCRActivity activity) {
        this.document = document;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return document.getNumberOfPages();
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View pageView = LayoutInflater.from(activity).inflate(R.layout.mtscan_document_ocr_item, parent, false);
        ViewHolder holder = new ViewHolder(pageView, viewType);
        // A row made again for a page replaces the one the list dropped.
        int index = 0;
        while (index < holders.size() && holders.get(index).page < viewType) {
            index++;
        }
        if (index < holders.size() && holders.get(index).page == viewType) {
            holders.set(index, holder);
        } else {
            holders.add(index, holder);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.pageView.setText(String.format(activity.getString(R.string.page_indicator), position + 1, getItemCount()));
        holder.textView.setOnTouchListener(new MTScanDocumentOCRAdapter$1(this, holder));
        if (!holder.recognitionStarted) {
            holder.recognitionStarted = true;
            holder.progressDialog.show();
            // Posted so the list is laid out before the page image is loaded and read.
            recognitionHandler.post(new MTScanDocumentOCRAdapter$2(this, holder, position));
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView textView;
        public final TextView pageView;
        public final ContentLoadingProgressBar progressDialog;
        public final int page;
        public boolean recognitionStarted;

        public ViewHolder(View itemView, int page) {
            super(itemView);
            this.page = page;
            textView = itemView.findViewById(R.id.ocr_textview);
            pageView = itemView.findViewById(R.id.page_count);
            progressDialog = itemView.findViewById(R.id.progress_bar);
        }
    }
}
