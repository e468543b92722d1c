/*
 * Feeds a RecyclerView of tag chips from a list that it sorts in place when it is built, so the
 * caller's list is reordered too. The only selection state is the int selectedPosition. A long
 * press sets it, and a tap or clearSelection resets it to -1. Each bind reads it to show or hide
 * that chip's delete icon. The listeners look up the holder's adapter position when they fire, not
 * the bound position, so they follow rows that moved after a removal. Deleting a chip drops the
 * tag from this list, from helper.allTags and from a tag store.
 */
package unnamed;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.MTScanTagsHelper;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The tag editor's footer: one chip per known tag that the document does not have yet, sorted
 * without regard to case. A tap adds the tag to the document. A long press selects a chip and
 * shows its delete icon, which drops the tag from the global tag list; clearSelection hides it
 * again.
 */
public class TagChipAdapter extends RecyclerView.Adapter<TagChipAdapter.ChipViewHolder> {

    public final Activity activity;
    public final ArrayList<String> tags;
    public final MTScanTagsHelper helper;
    /**
     * -1 means no chip is selected; any other value is an adapter position into tags.
     */
    public int selectedPosition = -1;

    @SuppressWarnings("unchecked")
    public TagChipAdapter(Activity activity, ArrayList<String> tags, MTScanTagsHelper helper) {
        this.activity = activity;
        this.tags = tags;
        this.helper = helper;
        // The sort runs only once, here; removals later keep the order, but entries added to the
        // list elsewhere are not re-sorted.
        Collections.sort(this.tags, new CaseInsensitiveComparator(helper));
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    @NonNull
    @Override
    public ChipViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View chipView = LayoutInflater.from(activity).inflate(R.layout.mtscan_chip_layout, parent, false);
        return new ChipViewHolder(chipView);
    }

    @Override
    public void onBindViewHolder(@NonNull final ChipViewHolder holder, int position) {
        holder.labelView.setText(tags.get(position));
        boolean selected = position == selectedPosition;
        holder.itemView.setSelected(selected);
        holder.deleteIcon.setVisibility(selected ? View.VISIBLE : View.GONE);

        View.OnClickListener addListener = v -> {
            // getAdapterPosition gives -1 while the row is being removed or laid out, hence the
            // range check before indexing tags.
            int chipPosition = holder.getAdapterPosition();
            if (chipPosition < 0 || chipPosition >= tags.size()) {
                return;
            }
            if (selectedPosition != -1) {
                // The first tap after a long press only ends the selection.
                clearSelection();
            } else if (helper.tagAdapter != null) {
                helper.tagAdapter.addTag(tags.get(chipPosition));
            }
        };
        View.OnLongClickListener selectListener = v -> {
            int chipPosition = holder.getAdapterPosition();
            if (chipPosition >= 0) {
                // Both the old and the new row are redrawn so only one delete icon shows; e.g.
                // pressing chip 4 while chip 2 is selected rebinds 2 with its icon hidden and 4
                // with its icon shown.
                int previous = selectedPosition;
                selectedPosition = chipPosition;
                if (previous != -1) {
                    notifyItemChanged(previous);
                }
                notifyItemChanged(chipPosition);
            }
            // Returning true consumes the long press, so no click follows it and the chip is not
            // added right after being selected.
            return true;
        };
        holder.itemView.setOnClickListener(addListener);
        holder.labelView.setOnClickListener(addListener);
        holder.itemView.setOnLongClickListener(selectListener);
        holder.labelView.setOnLongClickListener(selectListener);
        holder.deleteIcon.setOnClickListener(v -> {
            int chipPosition = holder.getAdapterPosition();
            if (chipPosition >= 0 && chipPosition < tags.size()) {
                forgetTag(chipPosition);
            }
        });
    }

    /**
     * Unselects the selected chip, if any.
     */
    public void clearSelection() {
        if (selectedPosition != -1) {
            int previous = selectedPosition;
            selectedPosition = -1;
            // The selected row may have been removed in the meantime, so an index past the end is
            // not notified.
            if (previous < tags.size()) {
                notifyItemChanged(previous);
            }
        }
    }

    private void forgetTag(int position) {
        // The selection is reset because rows after the removed one shift down by one, which would
        // leave the old index pointing at another chip.
        String tag = tags.remove(position);
        selectedPosition = -1;
        notifyItemRemoved(position);
        helper.allTags.remove(tag);
        // Without the helper's own store, a new TagStore on the activity does the removal.
        if (helper.tagStore != null) {
            helper.tagStore.removeTag(tag);
        } else {
            new TagStore(activity).removeTag(tag);
        }
    }

    public static class ChipViewHolder extends RecyclerView.ViewHolder {
        public final EditText labelView;
        public final View deleteIcon;

        public ChipViewHolder(View itemView) {
            super(itemView);
            labelView = itemView.findViewById(R.id.tag_edit_text);
            deleteIcon = itemView.findViewById(R.id.tag_delete_icon);
            // The chip uses an EditText only as a label; with no focus, cursor or key listener the
            // text cannot be edited.
            labelView.setFocusable(false);
            labelView.setFocusableInTouchMode(false);
            labelView.setCursorVisible(false);
            labelView.setKeyListener(null);
        }
    }
}
