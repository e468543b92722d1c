package com.teltatec.scanninglibrary.android.document_controls;

import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.graphics.Bitmap;
import android.os.Handler;
import android.content.Intent;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccountHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.teltatec.scanninglibrary.android.eventtracking.JotNotException;

import java.util.ArrayList;
import java.util.Collections;

import unnamed.AnalyticsLogger;
import unnamed.BitmapFileUtils;
import unnamed.PaperSize;

/**
 * The pages of the document screen: one thumbnail per page, in page order. Outside selection mode
 * a page is dragged by its handle to a new place (saved through MTScanDocument.swapPages); a long
 * press starts selection mode, where a tap checks or unchecks a page.
 */
public class DocumentDragAdapter extends RecyclerView.Adapter<DocumentDragAdapter.DragViewHolder> {

    public MTScanDocumentActivity activity;
    public MTScanDocument document;
    public ArrayList<Integer> selectedPositions = new ArrayList<>();
    public ArrayList<Integer> corruptedPositions = new ArrayList<>();
    public ArrayList<DragViewHolder> holders = new ArrayList<>();
    /**
     * Set by a long press so that the click Android sends right after it does not toggle the page
     * back off.
     */
    public boolean skipNextClick;
    /**
     * Index of the page that was just added or reprocessed and may still be written; -1 for none.
     * The page preview screen gets it as "check_index".
     */
    public int checkIndex;
    public boolean fromFax;
    public float previewWidth;
    public float previewHeight;
    public ItemTouchHelper itemTouchHelper;

    public DocumentDragAdapter(MTScanDocumentActivity activity, MTScanDocument document, int checkIndex, boolean fromFax) {
        this.activity = activity;
        this.document = document;
        this.checkIndex = checkIndex;
        this.fromFax = fromFax;
        this.previewWidth = activity.getResources().getDimension(R.dimen.thumbnail_width);
        this.previewHeight = activity.getResources().getDimension(R.dimen.thumbnail_height);
        this.itemTouchHelper = new ItemTouchHelper(new PageMoveCallback());
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        recyclerView.setAdapter(this);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return document.getNumberOfPages();
    }

    @NonNull
    @Override
    public DragViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View pageView = LayoutInflater.from(activity).inflate(R.layout.document_drag_item, parent, false);
        DragViewHolder holder = new DragViewHolder(pageView);
        holders.add(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull DragViewHolder holder, int position) {
        holder.position = position;
        holder.disableHolder();
        holder.pageImage.setImageBitmap(null);
        holder.progressBar.setVisibility(View.VISIBLE);
        holder.pageNumber.setText(String.valueOf(position + 1));

        boolean selecting = activity.getIsSelected();
        // The listener is removed first so restoring the checked state is not taken for a tap.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(selectedPositions.contains(position));
        holder.checkBox.setVisibility(selecting ? View.VISIBLE : View.GONE);
        holder.dragHandle.setVisibility(selecting ? View.GONE : View.VISIBLE);
        holder.checkBox.setOnCheckedChangeListener(new PageCheckedChangeListener(this, holder, position));

        holder.itemView.setOnClickListener(new PageClickListener(this, position, holder));
        holder.itemView.setOnLongClickListener(new SelectionLongClickListener(this, holder));
        holder.dragHandle.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !activity.getIsSelected()) {
                itemTouchHelper.startDrag(holder);
            }
            return false;
        });

        // Loads the stored preview now; a missing one is built in the background and reported to
        // PreviewResultCallback.
        new PreviewLoadCallback(this, position, holder).handleMessage(Message.obtain());
    }

    /**
     * Checks every page.
     */
    public void selectAll() {
        selectedPositions.clear();
        for (int i = 0; i < getItemCount(); i++) {
            selectedPositions.add(i);
        }
        notifyDataSetChanged();
    }

    /**
     * Unchecks every page; also used when selection mode ends.
     */
    public void deselectAll() {
        selectedPositions.clear();
        notifyDataSetChanged();
    }

    /**
     * The checked pages in page order.
     */
    public int[] getSelectedPages() {
        ArrayList<Integer> pages = new ArrayList<>(selectedPositions);
        Collections.sort(pages);
        int[] selectedPages = new int[pages.size()];
        for (int i = 0; i < selectedPages.length; i++) {
            selectedPages[i] = pages.get(i);
        }
        return selectedPages;
    }

    /**
     * Moves pages while a handle is dragged. Each step moves the page by one place in the
     * document's index; once the page is dropped the positions are bound again and the PDF is
     * rebuilt in the new order.
     */
    public class PageMoveCallback extends ItemTouchHelper.Callback {

        private boolean moved;

        @Override
        public boolean isLongPressDragEnabled() {
            // A long press starts selection mode instead.
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            if (activity.getIsSelected()) {
                return 0;
            }
            int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END;
            return makeMovementFlags(dragFlags, 0);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            int from = viewHolder.getAdapterPosition();
            int to = target.getAdapterPosition();
            if (from < 0 || to < 0) {
                return false;
            }
            document.swapPages(from, to);
            notifyItemMoved(from, to);
            moved = true;
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            if (moved) {
                moved = false;
                // Positions bound to listeners and the corrupted-page marks belong to the old
                // order.
                corruptedPositions.clear();
                recyclerView.post(DocumentDragAdapter.this::notifyDataSetChanged);
                document.savePDF(activity);
                CloudAccountHelper.getInstance(activity).uploadDocument(document, false);
            }
        }
    }

    /**
     * One page: its thumbnail with a spinner until the thumbnail is loaded, the page number, a
     * checkbox shown in selection mode and the drag handle shown otherwise.
     */
    public static class DragViewHolder extends RecyclerView.ViewHolder {
        public ImageView pageImage;
        public CheckBox checkBox;
        public ProgressBar progressBar;
        public View dragHandle;
        public TextView pageNumber;
        public int position;

        public DragViewHolder(View itemView) {
            super(itemView);
            pageImage = itemView.findViewById(R.id.document_page_image_view);
            checkBox = itemView.findViewById(R.id.page_check_box);
            progressBar = itemView.findViewById(R.id.progress_bar);
            dragHandle = itemView.findViewById(R.id.drag_handle);
            pageNumber = itemView.findViewById(R.id.page_number);
        }

        /**
         * A page can be opened, checked or dragged only once its thumbnail has been handled.
         */
        public void enableHolder() {
            itemView.setEnabled(true);
            checkBox.setEnabled(true);
            dragHandle.setEnabled(true);
        }

        public void disableHolder() {
            itemView.setEnabled(false);
            checkBox.setEnabled(false);
            dragHandle.setEnabled(false);
        }
    }

    /**
     * Result of an asynchronous preview build: arg1 == 1 means success, anything else shows a
     * placeholder.
     */
    public static class PreviewResultCallback implements Handler.Callback {

        public final DocumentDragAdapter adapter;
        public final DocumentDragAdapter.DragViewHolder holder;
        public final MTScanDocument document;

        public PreviewResultCallback(DocumentDragAdapter adapter, DocumentDragAdapter.DragViewHolder holder, MTScanDocument document){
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

    /**
     * Callback that loads one page preview; when the preview is not ready yet, the handler built here
     * receives the later result instead.
     */
    public static class PreviewLoadCallback implements Handler.Callback {

        public final DocumentDragAdapter adapter;
        public final int position;
        public final DocumentDragAdapter.DragViewHolder holder;

        public PreviewLoadCallback(DocumentDragAdapter adapter, int position, DocumentDragAdapter.DragViewHolder holder){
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
                    new Handler(new PreviewResultCallback(this.adapter, this.holder, document)),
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

    /**
     * Long press switches every bound row into selection mode and checks the pressed row.
     */
    public static class SelectionLongClickListener implements View.OnLongClickListener{

        public final DocumentDragAdapter adapter;
        public final DocumentDragAdapter.DragViewHolder holder;

        public SelectionLongClickListener(DocumentDragAdapter adapter, DocumentDragAdapter.DragViewHolder holder){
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

    /**
     * Click on a page row: opens the preview outside selection mode and toggles the checkbox inside
     * it.
     */
    public static class PageClickListener implements View.OnClickListener{

        public final DocumentDragAdapter adapter;
        public final int position;
        public final DocumentDragAdapter.DragViewHolder holder;

        public PageClickListener(DocumentDragAdapter adapter, int position,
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
                        adapter.activity.pageCountBeforePreview = adapter.getItemCount();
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

    /**
     * Keeps selectedPositions in step with checkbox state and tells the activity whether everything is
     * selected.
     */
    public static class PageCheckedChangeListener implements CompoundButton.OnCheckedChangeListener{

        public final DocumentDragAdapter adapter;
        public final DocumentDragAdapter.DragViewHolder holder;
        public final int position;

        public PageCheckedChangeListener(DocumentDragAdapter adapter,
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
}
