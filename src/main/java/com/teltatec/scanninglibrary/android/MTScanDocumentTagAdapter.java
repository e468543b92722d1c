package com.teltatec.scanninglibrary.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.document_controls.DocumentEditText;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The tag editor's list: one chip per tag of the document, each with a delete icon, followed by a
 * text field for a new tag. A typed tag is added on Done, Enter or a comma. With the field empty,
 * backspace first selects the last chip and then deletes the selected chips; tapping a chip
 * selects it too.
 */
public class MTScanDocumentTagAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Chips take positions 0 to tags.size() - 1; the input field is always the one item after
     * them.
     */
    private static final int TAG_VIEW_TYPE = 0;
    private static final int INPUT_VIEW_TYPE = 1;

    public final Activity activity;
    public final MTScanTagsHelper helper;
    /**
     * The document's tags as edited; MTScanTagsHelper.close writes them to the document.
     */
    public ArrayList<String> tags;
    public DocumentEditText inputView;

    /**
     * Backspace in the empty field arrives here on the main looper, where the chip views it
     * changes live.
     */
    private final Handler backSpaceHandler = new Handler(Looper.getMainLooper(), msg -> {
        removeSelectedOrSelectLast();
        return false;
    });

    public MTScanDocumentTagAdapter(Activity activity, ArrayList<String> tags, MTScanTagsHelper helper) {
        this.activity = activity;
        this.helper = helper;
        this.tags = tags;
        // A new document carries one empty tag, which is not shown.
        this.tags.removeIf(tag -> tag == null || tag.isEmpty());
    }

    @Override
    public int getItemCount() {
        // The extra item is the input field, so the list is never empty: with no tags it holds
        // only the field.
        return tags.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position < tags.size() ? TAG_VIEW_TYPE : INPUT_VIEW_TYPE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        if (viewType == TAG_VIEW_TYPE) {
            return new TagViewHolder(inflater.inflate(R.layout.mtscan_chip_layout, parent, false));
        }
        return new InputViewHolder(inflater.inflate(R.layout.mtscan_tag_container_edittext, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof TagViewHolder) {
            final TagViewHolder holder = (TagViewHolder) viewHolder;
            holder.labelView.setText(tags.get(position));
            // A recycled chip view may still be marked selected for the tag it showed before.
            // Clearing it here keeps selectedViews limited to chips selected for the tag they show
            // now.
            holder.itemView.setSelected(false);
            helper.selectedViews.remove(holder.itemView);
            View.OnClickListener selectListener = v -> toggleSelected(holder.itemView);
            holder.itemView.setOnClickListener(selectListener);
            holder.labelView.setOnClickListener(selectListener);
            holder.deleteIcon.setVisibility(View.VISIBLE);
            holder.deleteIcon.setOnClickListener(v -> {
                // The holder's current position, not the bound one: earlier removals shift it. It
                // is NO_POSITION (-1) while a change is pending, and the range check skips that.
                int tagPosition = holder.getAdapterPosition();
                if (tagPosition >= 0 && tagPosition < tags.size()) {
                    removeTag(tagPosition);
                }
            });
        } else {
            InputViewHolder holder = (InputViewHolder) viewHolder;
            // Each bind of an input holder repoints inputView, so it is always the last field
            // bound.
            inputView = holder.inputView;
            inputView.setHint(activity.getString(R.string.add_tag));
            inputView.setImeOptions(EditorInfo.IME_ACTION_DONE);
            inputView.setInputType(InputType.TYPE_CLASS_TEXT);
            // Enter may come as a key event rather than the Done action. Only its ACTION_DOWN is
            // taken, so one press commits once, not again on key up.
            inputView.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    commitInput();
                    return true;
                }
                return false;
            });
            inputView.setOnTouchListener(new MTScanTagsHelper.ClearSelectionTouchListener(helper));
            updateBackSpaceHandler();
        }
    }

    /**
     * Adds a tag at the end unless it is empty or already there, and takes it out of the
     * suggestions.
     */
    public void addTag(String tag) {
        // Tags are compared after trimming and case-sensitively: " work" adds nothing next to
        // "work", but "Work" is added.
        String trimmed = tag == null ? "" : tag.trim();
        if (trimmed.isEmpty() || tags.contains(trimmed)) {
            return;
        }
        tags.add(trimmed);
        // The new chip goes just before the field, which moves down one position.
        notifyItemInserted(tags.size() - 1);
        // allTags gets each new tag once, so it can be offered as a suggestion later.
        if (!helper.allTags.contains(trimmed)) {
            helper.allTags.add(trimmed);
        }
        refreshSuggestions();
    }

    /**
     * Removes the tag from the document; if it is a known tag it is offered again.
     */
    public void removeTag(int position) {
        tags.remove(position);
        notifyItemRemoved(position);
        refreshSuggestions();
    }

    /**
     * Adds what is typed in the field: every comma-separated part becomes a tag.
     */
    public void commitInput() {
        if (inputView == null) {
            return;
        }
        String text = inputView.getText() == null ? "" : inputView.getText().toString();
        // An empty field commits nothing and leaves the chips as they are.
        if (text.isEmpty()) {
            return;
        }
        // Cleared before the parts are added, so the watcher sees an empty field with no comma and
        // handles backspace again.
        inputView.setText("");
        // Example: "a, b,,a" splits into "a", " b", "" and "a". addTag trims them, drops the empty
        // part and the repeat, and adds "a" and "b". Trailing commas give no parts at all.
        for (String part : text.split(",")) {
            addTag(part);
        }
    }

    private void toggleSelected(View tagView) {
        boolean selected = !tagView.isSelected();
        tagView.setSelected(selected);
        if (selected) {
            helper.selectedViews.add(tagView);
        } else {
            helper.selectedViews.remove(tagView);
        }
    }

    /**
     * Backspace in the empty field: deletes the selected chips, or selects the last chip when none
     * is selected.
     */
    private void removeSelectedOrSelectLast() {
        if (!helper.selectedViews.isEmpty()) {
            RecyclerView tagsView = helper.tagsView;
            ArrayList<Integer> positions = new ArrayList<>();
            for (View view : helper.selectedViews) {
                // A selected view no longer attached to the list gives NO_POSITION; it is only
                // deselected.
                int position = tagsView != null ? tagsView.getChildAdapterPosition(view) : RecyclerView.NO_POSITION;
                if (position >= 0 && position < tags.size()) {
                    positions.add(position);
                }
                view.setSelected(false);
            }
            helper.selectedViews.clear();
            // Removed from the highest position down, so each removal leaves the lower positions
            // still valid. With 1 and 3 selected, removing 1 first would make 3 point at the tag
            // that was at 4.
            Collections.sort(positions);
            for (int i = positions.size() - 1; i >= 0; i--) {
                int position = positions.get(i);
                tags.remove(position);
                notifyItemRemoved(position);
            }
            refreshSuggestions();
        } else if (!tags.isEmpty() && helper.tagsView != null) {
            // Only a chip that has a view holder at the moment can be selected. Otherwise the key
            // does nothing.
            RecyclerView.ViewHolder lastHolder = helper.tagsView.findViewHolderForAdapterPosition(tags.size() - 1);
            if (lastHolder != null) {
                toggleSelected(lastHolder.itemView);
            }
        }
    }

    /**
     * The backspace handler takes the key only while the field is empty, so typed text is still
     * edited normally.
     */
    private void updateBackSpaceHandler() {
        // The view tag marks a field that already has its watcher, so binding the same field again
        // does not add a second watcher.
        if (inputView.getTag() == null) {
            inputView.setTag(Boolean.TRUE);
            inputView.addTextChangedListener(new InputWatcher());
        }
        if (inputView.getText() == null || inputView.getText().length() == 0) {
            inputView.setBackSpaceButtonHandler(backSpaceHandler, true);
        } else {
            inputView.removeBackSpaceHandler();
        }
    }

    private void refreshSuggestions() {
        if (helper.chipAdapter != null) {
            helper.showFooter(true, null);
        }
    }

    private class InputWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any comma commits the whole text, the parts before and after it alike.
            if (s.toString().contains(",")) {
                // Posted, since commitInput changes the text this watcher is reporting on.
                inputView.post(MTScanDocumentTagAdapter.this::commitInput);
            }
            if (s.length() == 0) {
                inputView.setBackSpaceButtonHandler(backSpaceHandler, true);
            } else {
                inputView.removeBackSpaceHandler();
            }
        }
    }

    public static class TagViewHolder extends RecyclerView.ViewHolder {
        public final EditText labelView;
        public final View deleteIcon;

        public TagViewHolder(View itemView) {
            super(itemView);
            labelView = itemView.findViewById(R.id.tag_edit_text);
            deleteIcon = itemView.findViewById(R.id.tag_delete_icon);
            // The chip's text is a label here, not a field.
            labelView.setFocusable(false);
            labelView.setFocusableInTouchMode(false);
            labelView.setCursorVisible(false);
            labelView.setKeyListener(null);
        }
    }

    public static class InputViewHolder extends RecyclerView.ViewHolder {
        public final DocumentEditText inputView;

        public InputViewHolder(View itemView) {
            super(itemView);
            inputView = itemView.findViewById(R.id.tag_layout_text);
        }
    }
}
