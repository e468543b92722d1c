/*
 * Shows each page's recognised text in a RecyclerView and runs recognition once per row. On a
 * row's first bind, onBindViewHolder shows its progress bar and posts a PageRecognitionTask to the
 * main looper. The task loads the page image capped at maxDimension and hands it to
 * ScannerUtils.recognizeText with two handlers. Their callbacks hide the progress bar, and on
 * success also set the row's text from msg.obj. SelectableTextTouchListener turns on text
 * selection at the first touch and keeps the list from taking the gesture until the finger lifts.
 */
package com.teltatec.scanninglibrary.android.ocr;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.os.Message;
import android.graphics.Bitmap;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.RecyclerView;

import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;

import java.util.ArrayList;

import unnamed.BitmapFileUtils;
import unnamed.ScannerUtils;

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
    /**
     * Sorted by ascending page with at most one row per page; onCreateViewHolder keeps both rules
     * when it adds a row.
     */
    public final ArrayList<ViewHolder> holders = new ArrayList<>();
    public final int maxDimension = MAX_OCR_DIMENSION;
    /**
     * Bound to the main looper, so each posted PageRecognitionTask runs on the UI thread after the
     * current layout pass.
     */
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
        // Because the view type is the position, the viewType given to onCreateViewHolder is the
        // page index it stores in the holder.
        return position;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View pageView = LayoutInflater.from(activity).inflate(R.layout.mtscan_document_ocr_item, parent, false);
        ViewHolder holder = new ViewHolder(pageView, viewType);
        // A row made again for a page replaces the one the list dropped.
        int index = 0;
        // Finds the first row whose page is not below viewType. Example: holders for pages [0, 1,
        // 3] and viewType 2 stop at index 2; page 3 is not 2, so the row is inserted there, giving
        // [0, 1, 2, 3]. With viewType 1 the scan stops at index 1, finds page 1 and replaces that
        // row.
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
        // The label gets a 1-based page number and the page count; position 0 of a 3-page document
        // passes 1 and 3.
        holder.pageView.setText(String.format(activity.getString(R.string.page_indicator), position + 1, getItemCount()));
        holder.textView.setOnTouchListener(new SelectableTextTouchListener(this, holder));
        // The flag belongs to the holder, so rebinding the same holder starts no second
        // recognition. A holder created anew for the page starts one again.
        if (!holder.recognitionStarted) {
            holder.recognitionStarted = true;
            holder.progressDialog.show();
            // Posted so the list is laid out before the page image is loaded and read.
            recognitionHandler.post(new PageRecognitionTask(this, holder, position));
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

    public static class RecognitionSuccessCallback implements Handler.Callback {
        public final PageRecognitionTask task;

        public RecognitionSuccessCallback(PageRecognitionTask task) {
            this.task = task;
        }

        @Override
        public boolean handleMessage(@NonNull Message msg) {
            this.task.holder.progressDialog.hide();
            // msg.obj is cast to String, so the success message must carry the recognised text as
            // a String.
            this.task.holder.textView.setText((String) msg.obj);
            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }
    }

    public static class RecognitionFailureCallback implements Handler.Callback {
        public final PageRecognitionTask task;

        public RecognitionFailureCallback(PageRecognitionTask task) {
            this.task = task;
        }

        @Override
        public boolean handleMessage(@NonNull Message msg) {
            this.task.holder.progressDialog.hide();
            return false;
        }
    }

    public static class PageRecognitionTask implements Runnable {
        public final MTScanDocumentOCRAdapter adapter;
        public final MTScanDocumentOCRAdapter.ViewHolder holder;
        public final int position;

        public PageRecognitionTask(MTScanDocumentOCRAdapter adapter, MTScanDocumentOCRAdapter.ViewHolder viewHolder, int i) {
            this.adapter = adapter;
            this.holder = viewHolder;
            this.position = i;
        }

        @Override
        public void run() {
            // Without a looper argument, each Handler binds to the looper of the running thread,
            // which is the main one here.
            Handler onPostExecute = new Handler(new RecognitionSuccessCallback(this));

            Handler postExecuteFail = new Handler(new RecognitionFailureCallback(this));

            // Reads the page's "Enhanced" image so that neither side exceeds maxDimension. When it
            // gives null, recognition is skipped, neither callback runs, and the progress bar
            // stays shown.
            Bitmap init = BitmapFileUtils.loadBitmap(this.adapter.document.getPageImageFile("Enhanced", this.position), true, this.adapter.maxDimension);
            if (init != null) {
                ScannerUtils.recognizeText(init, onPostExecute, postExecuteFail);
            }
        }
    }

    public static class SelectableTextTouchListener implements View.OnTouchListener {
        public final MTScanDocumentOCRAdapter adapter;
        public final MTScanDocumentOCRAdapter.ViewHolder holder;

        public SelectableTextTouchListener(MTScanDocumentOCRAdapter adapter, MTScanDocumentOCRAdapter.ViewHolder viewHolder) {
            this.adapter = adapter;
            this.holder = viewHolder;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Keeps the parent list from intercepting this gesture, so a drag selects text rather
            // than scrolling the list.
            v.getParent().requestDisallowInterceptTouchEvent(true);
            this.holder.textView.setTextIsSelectable(true);
            this.holder.textView.setFocusable(true);
            this.holder.textView.setFocusableInTouchMode(true);
            // Masking leaves the action code; ACTION_UP gives scrolling back to the parent.
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                v.getParent().requestDisallowInterceptTouchEvent(false);
            }
            // Returning false leaves the event to the TextView's own handling, which performs the
            // selection.
            return false;
        }
    }
}
