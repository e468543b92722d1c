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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccountHelper;

import java.util.ArrayList;
import java.util.Collections;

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
        holder.checkBox.setOnCheckedChangeListener(new DocumentDragAdapter$4(this, holder, position));

        holder.itemView.setOnClickListener(new DocumentDragAdapter$3(this, position, holder));
        holder.itemView.setOnLongClickListener(new DocumentDragAdapter$2(this, holder));
        holder.dragHandle.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !activity.getIsSelected()) {
                itemTouchHelper.startDrag(holder);
            }
            return false;
        });

        // Loads the stored preview now; a missing one is built in the background and reported to
        // DocumentDragAdapter$5.
        new DocumentDragAdapter$1(this, position, holder).handleMessage(Message.obtain());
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
}
