package com.teltatec.scanninglibrary.android.document_controls;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.MTScanMainActivity;
import com.teltatec.scanninglibrary.android.ScannerFileUtils;
import com.teltatec.scanninglibrary.android.scannershareutils.CloudSharingGridAdapter;
import com.teltatec.scanninglibrary.android.scannershareutils.ScannerShareHelper;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccount;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccountHelper;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import unnamed.AnalyticsLogger;
import unnamed.AppUtils;
import unnamed.BitmapFileUtils;

/**
 * The main screen's documents, as list rows or grid cells: name, date, number of pages, the first
 * page's thumbnail (a lock for a protected document) and the cloud upload state. A long press
 * starts selection mode (through the list's item long-click listener), where a tap checks or
 * unchecks a document; outside it a tap opens the document, asking for the password of a
 * protected one. The search narrows the list through getFilter.
 * <p>
 * The list given here is the main screen's documentList itself, and a search changes it in place,
 * so a position means the same document to the adapter and to the main screen.
 */
public class MTScanDocumentAdapter extends BaseAdapter implements Filterable {

    private final MTScanMainActivity activity;
    private final ArrayList<MTScanDocument> documents;
    // The whole list while a search has narrowed documents; null otherwise.
    private ArrayList<MTScanDocument> unfilteredDocuments;
    private final Object filterLock = new Object();
    private final boolean isList;
    private final int horizontalPadding;
    private final ArrayList<Integer> selectedPositions;
    private boolean isSelecting;
    private final HashMap<String, Bitmap> thumbnails = new HashMap<>();
    private final HashSet<String> pendingThumbnails = new HashSet<>();
    private final HashSet<String> failedThumbnails = new HashSet<>();
    private final ArrayList<ImageView> thumbnailViews = new ArrayList<>();
    private List<CloudAccount> enabledAccounts;
    private ScannerShareHelper shareHelper;
    private DocumentFilter documentFilter;

    /**
     * @param isList            list rows when true, grid cells otherwise
     * @param horizontalPadding the grid's gap between columns, used as the gap between rows too
     * @param selectedPositions positions restored from a recreated screen, which then is in
     *                          selection mode; null for none
     */
    public MTScanDocumentAdapter(MTScanMainActivity activity, ArrayList<MTScanDocument> documents, boolean isList,
                                 int horizontalPadding, ArrayList<Integer> selectedPositions) {
        this.activity = activity;
        this.documents = documents;
        this.isList = isList;
        this.horizontalPadding = horizontalPadding;
        this.isSelecting = selectedPositions != null;
        // The list is copied, so later checking does not change the list passed in.
        this.selectedPositions = selectedPositions != null ? new ArrayList<>(selectedPositions) : new ArrayList<>();
        this.enabledAccounts = CloudAccountHelper.getInstance(activity).getEnabledAccountList();
    }

    @Override
    public int getCount() {
        return documents.size();
    }

    @Override
    public Object getItem(int position) {
        return documents.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay with a document when the list is filtered or
        // shrinks.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View view = convertView;
        final ViewHolder holder;
        if (view == null) {
            int layout = isList ? R.layout.mtscan_document_list_item : R.layout.mtscan_document_grid_item;
            view = LayoutInflater.from(activity).inflate(layout, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
            // Every inflated thumbnail view is kept so that recycleImages can clear them before
            // the bitmaps are recycled. Drawing a recycled bitmap throws.
            thumbnailViews.add(holder.thumbnailView);
            if (!isList && horizontalPadding > 0) {
                // The bottom padding gives the gap between grid rows. The value is set rather than
                // added, so it does not grow across binds.
                view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), horizontalPadding);
            }
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // A reused view keeps its click listeners' holder, so the position is set on every bind
        // and read only when the tap happens.
        holder.position = position;

        MTScanDocument document = documents.get(position);
        holder.nameView.setText(document.getName(false));
        if (holder.dateView != null) {
            // The stored date is the UTC time (MTScanDocument.setModifiedDate); shown as the local date.
            holder.dateView.setText(AppUtils.formatLocalDate(getDocumentDate(document)));
        }
        if (holder.pagesView != null) {
            int pages = document.getNumberOfPages();
            // The count picks the plural form and also fills the text; 1 gives the singular.
            holder.pagesView.setText(activity.getResources().getQuantityString(R.plurals.document_page_count, pages, pages));
        }
        bindThumbnail(holder, document);
        bindCloudStatus(holder, document);

        holder.checkBox.setVisibility(isSelecting ? View.VISIBLE : View.GONE);
        holder.checkBox.setChecked(selectedPositions.contains(position));

        // The row takes its own taps: in selection mode they check it, otherwise they open the
        // document, through its password screen when it is protected.
        view.setOnClickListener(v -> {
            if (isSelecting) {
                toggleSelection(holder);
            } else if (holder.position < documents.size()) {
                activity.startDocumentActivity(documents.get(holder.position));
            }
        });
        view.setOnLongClickListener(v -> {
            if (isSelecting) {
                toggleSelection(holder);
            } else {
                // The pressed document is the first one selected.
                if (!selectedPositions.contains(holder.position)) {
                    selectedPositions.add(holder.position);
                }
                if (parent instanceof AdapterView) {
                    AdapterView<?> adapterView = (AdapterView<?>) parent;
                    AdapterView.OnItemLongClickListener listener = adapterView.getOnItemLongClickListener();
                    if (listener != null) {
                        listener.onItemLongClick(adapterView, v, holder.position, getItemId(holder.position));
                    }
                }
                // The argument is whether some document is still unchecked; 3 checked of 5 gives
                // true.
                activity.changeSelectionText(selectedPositions.size() < documents.size());
            }
            return true;
        });
        return view;
    }

    private Date getDocumentDate(MTScanDocument document) {
        try {
            return document.getModifiedDate();
        } catch (ParseException | NullPointerException e) {
            return AppUtils.toUtcDate(new Date(document.getDocumentFile().lastModified()));
        }
    }

    /**
     * The first page's preview, kept until recycleImages; a missing preview is made in the
     * background and shown when ready. A protected document shows only its lock.
     */
    private void bindThumbnail(ViewHolder holder, MTScanDocument document) {
        boolean isProtected = document.checkIfProtected();
        holder.lockView.setVisibility(isProtected ? View.VISIBLE : View.GONE);
        // With no pages there is no first page to preview.
        if (isProtected || document.getNumberOfPages() == 0) {
            holder.thumbnailView.setImageBitmap(null);
            return;
        }
        final String key = document.getDocumentFile().getAbsolutePath();
        Bitmap thumbnail = thumbnails.get(key);
        // A recycled bitmap cannot be drawn, so it is treated as missing.
        if (thumbnail == null || thumbnail.isRecycled()) {
            Handler previewHandler = null;
            if (!pendingThumbnails.contains(key) && !failedThumbnails.contains(key)) {
                pendingThumbnails.add(key);
                // Only the first bind of a key gets a handler; later binds pass null while the
                // preview is pending or has failed, so no second job starts. The callback runs on
                // the main thread. A result other than arg1 == 1 marks the key as failed, so the
                // redraw that follows does not start the job again. A failed key is not retried
                // for the life of this adapter.
                previewHandler = new Handler(Looper.getMainLooper(), msg -> {
                    pendingThumbnails.remove(key);
                    if (msg.arg1 != 1) {
                        failedThumbnails.add(key);
                    }
                    notifyDataSetChanged();
                    return false;
                });
            }
            thumbnail = document.getPreviewImage(activity, 0, previewHandler, BitmapFileUtils.getCompressionQuality(activity));
            // A preview returned at once is cached directly, and the key is no longer pending.
            if (thumbnail != null) {
                pendingThumbnails.remove(key);
                thumbnails.put(key, thumbnail);
            }
        }
        holder.thumbnailView.setImageBitmap(thumbnail);
    }

    /**
     * A cloud icon coloured by the upload state over the enabled accounts: grey while pending,
     * blue once uploaded, red on an error; hidden without enabled accounts.
     */
    private void bindCloudStatus(ViewHolder holder, MTScanDocument document) {
        String status = document.getDocumentStatus(enabledAccounts);
        // An empty status hides the badge.
        if (status.isEmpty()) {
            holder.cloudStatusView.setVisibility(View.GONE);
            return;
        }
        int color;
        if (status.equals("error")) {
            color = R.color.red_500;
        } else if (status.equals("successful")) {
            color = R.color.blue_500;
        } else {
            color = R.color.grey_500;
        }
        holder.cloudStatusView.setVisibility(View.VISIBLE);
        holder.cloudStatusView.setImageResource(R.drawable.ic_cloud_folder_picker);
        holder.cloudStatusView.setColorFilter(ContextCompat.getColor(activity, color));
    }

    private void toggleSelection(ViewHolder holder) {
        Integer position = holder.position;
        if (selectedPositions.contains(position)) {
            // position is a boxed Integer, so remove(Object) drops that value; with an int it
            // would remove the entry at that index instead.
            selectedPositions.remove(position);
        } else {
            selectedPositions.add(position);
        }
        holder.checkBox.setChecked(selectedPositions.contains(position));
        activity.changeSelectionText(selectedPositions.size() < documents.size());
    }

    /**
     * The cloud state of a document changed; its badge is drawn again.
     */
    public void changeDocumentStatus(MTScanDocument document) {
        // The status is worked out over the enabled accounts, so they are read again before the
        // badges are redrawn.
        enabledAccounts = CloudAccountHelper.getInstance(activity).getEnabledAccountList();
        notifyDataSetChanged();
    }

    /**
     * Shows or hides the checkboxes; leaving selection mode unchecks everything.
     */
    public void changeViewState(boolean selecting) {
        isSelecting = selecting;
        if (!selecting) {
            selectedPositions.clear();
        }
        notifyDataSetChanged();
    }

    public void selectAllDocuments() {
        selectedPositions.clear();
        for (int i = 0; i < documents.size(); i++) {
            selectedPositions.add(i);
        }
        notifyDataSetChanged();
    }

    public void deselectAllDocuments() {
        selectedPositions.clear();
        notifyDataSetChanged();
    }

    public ArrayList<Integer> getSelectedPositions() {
        return selectedPositions;
    }

    /**
     * The checked documents in list order.
     */
    public ArrayList<MTScanDocument> getSelectedDocumentsList() {
        // The sort works on a copy so that selectedPositions keeps the order in which documents
        // were checked. The bounds check drops positions that are no longer in the list.
        ArrayList<Integer> positions = new ArrayList<>(selectedPositions);
        Collections.sort(positions);
        ArrayList<MTScanDocument> selectedDocuments = new ArrayList<>();
        for (int position : positions) {
            if (position >= 0 && position < documents.size()) {
                selectedDocuments.add(documents.get(position));
            }
        }
        return selectedDocuments;
    }

    /**
     * Opens the share sheet for the checked documents (e-mail, open in, e-mail to myself and the
     * cloud services). dismissHandler is told when the sheet closes, or at once when nothing is
     * checked.
     */
    public void shareSelectedDocuments(Handler dismissHandler) {
        ArrayList<MTScanDocument> selectedDocuments = getSelectedDocumentsList();
        // The caller is told at once, since no sheet will open to close.
        if (selectedDocuments.isEmpty()) {
            if (dismissHandler != null) {
                dismissHandler.sendEmptyMessage(0);
            }
            return;
        }
        shareHelper = new ScannerShareHelper(activity, null);
        shareHelper.documents = selectedDocuments.toArray(new MTScanDocument[0]);
        shareHelper.messageHandler = activity.initializeUpgradeHandler;
        shareHelper.showShareDialog(null, shareHelper.batchItemListener, true,
                dismissHandler != null ? dismissHandler : new Handler(Looper.getMainLooper()));
        // The cloud grid exists only once showShareDialog has built the dialog.
        GridView cloudGridView = shareHelper.dialog.findViewById(R.id.cloud_grid_view);
        shareHelper.cloudAdapter = new CloudSharingGridAdapter(activity, shareHelper.documents, shareHelper.dialog, shareHelper.messageHandler);
        cloudGridView.setAdapter(shareHelper.cloudAdapter);
        // A dialog shown for a finishing activity can fail with a bad window token.
        if (!activity.isFinishing()) {
            shareHelper.dialog.show();
        }
        AnalyticsLogger.logScreenEvent(shareHelper.getScreenName(), shareHelper.documents.length, activity);
    }

    /**
     * Asks before deleting the checked documents; confirmed, their folders and PDFs are deleted,
     * selection mode ends and the list is read again from storage.
     */
    public void showDeletionDialog() {
        final ArrayList<MTScanDocument> selectedDocuments = getSelectedDocumentsList();
        if (selectedDocuments.isEmpty()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.delete_document_message));
        builder.setNegativeButton(activity.getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton(activity.getString(R.string.delete), (dialog, which) -> {
            dialog.dismiss();
            deleteDocuments(selectedDocuments);
        });
        // Showing this dialog for a finishing activity can fail with a bad window token too.
        if (!activity.isFinishing()) {
            builder.show();
        }
    }

    private void deleteDocuments(List<MTScanDocument> documentsToDelete) {
        for (MTScanDocument document : documentsToDelete) {
            File pdfFile = document.getPDFFile();
            ScannerFileUtils.deleteRecursively(document.getDocumentFile());
            if (pdfFile.exists()) {
                pdfFile.delete();
            }
            // Documents are removed by object from both lists under the lock. This way a search
            // running meanwhile neither brings them back nor leaves them in the saved whole list.
            synchronized (filterLock) {
                documents.remove(document);
                if (unfilteredDocuments != null) {
                    unfilteredDocuments.remove(document);
                }
            }
        }
        // Removal shifts the positions of later documents, so the old ones no longer hold.
        selectedPositions.clear();
        Bundle deletedBundle = new Bundle();
        deletedBundle.putInt("value", documentsToDelete.size());
        AnalyticsLogger.logEvent("documents_deleted", deletedBundle, activity);
        if (activity.checkIfInSelectionState()) {
            activity.changeState();
        }
        changeViewState(false);
        activity.refreshList(false);
    }

    /**
     * Releases the thumbnails; the views showing them are cleared first.
     */
    public void recycleImages() {
        // Views are cleared first so that none draws a bitmap after it is recycled.
        for (ImageView imageView : thumbnailViews) {
            imageView.setImageBitmap(null);
        }
        for (Bitmap bitmap : thumbnails.values()) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        thumbnails.clear();
    }

    /**
     * After an upgrade, the open share sheet shows the unlocked options and finishes a pending
     * "e-mail to myself".
     */
    public void updateShareHelper() {
        if (shareHelper != null && shareHelper.dialog != null) {
            shareHelper.onResume();
        }
    }

    @Override
    public Filter getFilter() {
        if (documentFilter == null) {
            documentFilter = new DocumentFilter();
        }
        return documentFilter;
    }

    /**
     * Keeps the documents whose name or one of whose tags contains the query, ignoring case. An
     * empty query brings back the whole list.
     */
    private class DocumentFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            ArrayList<MTScanDocument> source;
            synchronized (filterLock) {
                // performFiltering runs on the Filter's worker thread while publishResults and
                // deletions change the lists on the main thread. The copy is taken under
                // filterLock, and the loop works on that snapshot. Once a search is active, every
                // query filters the saved whole list rather than the narrowed one.
                source = new ArrayList<>(unfilteredDocuments != null ? unfilteredDocuments : documents);
            }
            // The query is lowercased with the same default locale as the names and tags it is
            // compared with.
            String query = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
            ArrayList<MTScanDocument> matches = new ArrayList<>();
            for (MTScanDocument document : source) {
                if (query.isEmpty() || matches(document, query)) {
                    matches.add(document);
                }
            }
            FilterResults results = new FilterResults();
            results.values = matches;
            results.count = matches.size();
            return results;
        }

        private boolean matches(MTScanDocument document, String query) {
            if (document.getName(false).toLowerCase(Locale.getDefault()).contains(query)) {
                return true;
            }
            String[] tags = document.getTags();
            if (tags != null) {
                for (String tag : tags) {
                    if (tag != null && tag.toLowerCase(Locale.getDefault()).contains(query)) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // A query of only spaces counts as empty, matching performFiltering, where the trimmed
            // "" keeps every document.
            boolean emptyQuery = constraint == null || constraint.toString().trim().isEmpty();
            // Checked documents stay checked if they are still listed.
            ArrayList<MTScanDocument> selectedDocuments = getSelectedDocumentsList();
            synchronized (filterLock) {
                if (emptyQuery) {
                    if (unfilteredDocuments != null) {
                        // The list is refilled in place rather than replaced, so the main screen's
                        // documentList stays the same object as the adapter's.
                        documents.clear();
                        documents.addAll(unfilteredDocuments);
                        unfilteredDocuments = null;
                    }
                } else {
                    if (unfilteredDocuments == null) {
                        // Only the first non-empty query saves the whole list; a second query such
                        // as "ab" after "a" must not overwrite it with the narrowed list.
                        unfilteredDocuments = new ArrayList<>(documents);
                    }
                    documents.clear();
                    documents.addAll((List<MTScanDocument>) results.values);
                }
            }
            // Positions are rebuilt from the documents themselves. For example, a document checked
            // at 4 that is now at 1 ends up checked at 1, and one that was filtered out ends up
            // unchecked.
            selectedPositions.clear();
            for (MTScanDocument document : selectedDocuments) {
                int position = documents.indexOf(document);
                if (position >= 0) {
                    selectedPositions.add(position);
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * The views of a row or cell; the grid cell has no date or page count.
     */
    public static class ViewHolder {
        public final ImageView thumbnailView;
        public final TextView nameView;
        public final TextView dateView;
        public final TextView pagesView;
        public final CheckBox checkBox;
        public final ImageView cloudStatusView;
        public final ImageView lockView;
        public int position;

        public ViewHolder(View view) {
            thumbnailView = view.findViewById(R.id.document_thumbnail);
            nameView = view.findViewById(R.id.document_name);
            dateView = view.findViewById(R.id.document_date);
            pagesView = view.findViewById(R.id.document_pages);
            checkBox = view.findViewById(R.id.document_check_box);
            cloudStatusView = view.findViewById(R.id.document_cloud_status);
            lockView = view.findViewById(R.id.document_lock_icon);
            // The row toggles the box, so the box itself takes no taps.
            checkBox.setClickable(false);
            checkBox.setFocusable(false);
        }
    }
}
