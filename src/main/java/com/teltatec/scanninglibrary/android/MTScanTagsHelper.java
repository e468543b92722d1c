/*
 * Manages a tag-editing panel for one MTScanDocument: a footer row of chips offering known tags
 * not yet selected, and a tag list whose adapter's tags are written to the document when the panel
 * closes. The views and adapters live in public fields that are set outside this class; close and
 * isVisible need footerLayout, tagsView and tagAdapter set, and chip selection needs chipAdapter,
 * which showFooter(true) creates. The touch listener clears chip and view selection when a finger
 * lifts.
 */
package com.teltatec.scanninglibrary.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.view.MotionEvent;

import androidx.leanback.widget.HorizontalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;

import java.util.ArrayList;

import unnamed.TagChipAdapter;
import unnamed.TagStore;

public class MTScanTagsHelper {
    public MTScanDocument document;
    public Activity activity;
    public RelativeLayout footerLayout;
    public TagChipAdapter chipAdapter;
    public ArrayList<String> selectedTags = new ArrayList<>();
    public ArrayList<String> allTags = new ArrayList<>();
    public TagStore tagStore;
    public ArrayList<View> selectedViews = new ArrayList<>();
    public RecyclerView tagsView;
    public MTScanDocumentTagAdapter tagAdapter;

    public MTScanTagsHelper(Activity activity, MTScanDocument document) {
        this.activity = activity;
        this.document = document;
    }

    /**
     * Order matters: applyTags reads tagAdapter.tags before tagAdapter is set to null, and the
     * adapters are detached so a later open starts fresh.
     */
    public void close() {
            footerLayout.setVisibility(View.GONE);
            showFooter(false, null);
            applyTags(tagAdapter.tags);
            selectedTags.clear();
            allTags.clear();
            chipAdapter = null;
            tagsView.setAdapter(null);
            tagAdapter = null;
            tagsView.setLayoutManager(null);
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Toggles the soft keyboard, since the panel may have been edited with it open.
            imm.toggleSoftInput(0, 1);
            activity.findViewById(R.id.tags_view_container).setVisibility(View.GONE);
    }

    public boolean isVisible() {
        return footerLayout.isShown();
    }

    /**
     * Copies the list into a String array for the document; an empty list yields an empty array,
     * which still replaces the document's tags.
     */
    public void applyTags(ArrayList<String> selectedTags) {
        ArrayList<String> tagsArray = new ArrayList<>(selectedTags);
        String[] tags = new String[tagsArray.size()];
        tagsArray.toArray(tags);
        document.setTags(tags);
    }

    public void showFooter(boolean show, final Handler handlerCallback) {
        final Message message = Message.obtain();

        // Example: allTags [a, b, c] with selectedTags [b] gives chips a and c.
        if (show) {
            activity.findViewById(R.id.tags_footer)
                    .setVisibility(View.VISIBLE);
            activity.findViewById(R.id.tags_footer)
                    .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            // Any focus change on the footer, gained or lost, clears the chip
                            // selection.
                            chipAdapter.clearSelection();
                        }
                    });
            HorizontalGridView horizontalListView = activity
                    .findViewById(R.id.tags_footer_chips_grid_view);
            ArrayList<String> displayTags = new ArrayList<>();

            // Offer only the tags that are not already selected
            for (String tag : allTags) {
                if (!selectedTags.contains(tag)) {
                    displayTags.add(tag);
                }
            }

            // ArrayList.remove(Object) drops only the first empty entry, if there is one, so no
            // blank chip appears.
            displayTags.remove("");
            chipAdapter = new TagChipAdapter(activity, displayTags, this);
            horizontalListView.setAdapter(chipAdapter);
            message.arg1 = 1;
        } else {
            activity.findViewById(R.id.tags_footer)
                    .setVisibility(View.GONE);
            message.arg1 = 0;
        }
    }

    /**
     * Fails with a NullPointerException if a touch ends while chipAdapter is null, as after close.
     */
    public static class ClearSelectionTouchListener implements View.OnTouchListener {
        public final MTScanTagsHelper helper;

        public ClearSelectionTouchListener(MTScanTagsHelper helper) {
            this.helper = helper;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                helper.chipAdapter.clearSelection();
                if (!helper.selectedViews.isEmpty()) {
                    for (View view : helper.selectedViews) {
                        view.setSelected(false);
                    }
                    helper.selectedViews.clear();
                }
            }
            // Returning false leaves the touch unconsumed, so the touched view still handles it
            // normally.
            return false;
        }
    }
}
