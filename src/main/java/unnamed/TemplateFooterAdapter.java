package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.setting_controls.file_and_email_controls.MTScanCustomPathHelper;
import com.teltatec.scanninglibrary.android.setting_controls.file_and_email_controls.MTScanPathCreatorActivity;
import com.teltatec.scanninglibrary.android.setting_controls.file_and_email_controls.MTScanTemplateFooterAdapterClickListener;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Footer of the path creator: one chip per value that can still be added to the template. A tap
 * hands the value to the path creator (footerHelper.addSymbolToText), which inserts it and then
 * removes it from here.
 */
public class TemplateFooterAdapter extends RecyclerView.Adapter<TemplateFooterAdapter.ViewHolder> {

    public final MTScanPathCreatorActivity context;
    /**
     * The same activity as context.
     */
    public final MTScanPathCreatorActivity footerHelper;
    /**
     * Values already placed in the template; they are not offered.
     */
    public final List<MTScanCustomPathHelper.PathValues> footerValues;
    /**
     * Values offered, kept in declaration order; a set, since the path creator adds back every
     * unused value whenever a chip leaves the template.
     */
    public final EnumSet<MTScanCustomPathHelper.PathValues> availableValues = EnumSet.noneOf(MTScanCustomPathHelper.PathValues.class);
    /**
     * File-name templates have no document name to insert, so that value is only offered for
     * e-mail subjects.
     */
    public final boolean isFilePath;

    public TemplateFooterAdapter(MTScanPathCreatorActivity activity, List<MTScanCustomPathHelper.PathValues> footerValues, boolean isFilePath) {
        this.context = activity;
        this.footerHelper = activity;
        // Kept, not copied. removeValue adds to it, so the caller sees the values placed in the
        // template.
        this.footerValues = footerValues;
        this.isFilePath = isFilePath;

        SharedPreferences sharedPreferences = activity.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // A missing setting counts as on, so City is offered unless the setting turns it off.
        boolean showCity = sharedPreferences.getBoolean("show_city_value", true);
        for (MTScanCustomPathHelper.PathValues value : MTScanCustomPathHelper.PathValues.values()) {
            // FILENAME is never offered.
            if (footerValues.contains(value) || value == MTScanCustomPathHelper.PathValues.FILENAME) {
                continue;
            }
            if (value == MTScanCustomPathHelper.PathValues.CITY && !showCity) {
                continue;
            }
            // values() and EnumSet iteration both follow declaration order, so chips keep a fixed
            // order whatever order values come back in.
            availableValues.add(value);
        }
    }

    /**
     * Called once a value is in the template; calling it again for the same value changes nothing.
     */
    public void removeValue(MTScanCustomPathHelper.PathValues value) {
        // footerValues is a list, so the contains check keeps it free of duplicates.
        availableValues.remove(value);
        if (!footerValues.contains(value)) {
            footerValues.add(value);
        }
        // The whole list is refreshed, since removing a chip shifts every later position.
        notifyDataSetChanged();
    }

    private List<MTScanCustomPathHelper.PathValues> shownValues() {
        // Rebuilt on each call, so getItemCount and onBindViewHolder always agree on the current
        // sets.
        List<MTScanCustomPathHelper.PathValues> shown = new ArrayList<>();
        for (MTScanCustomPathHelper.PathValues value : availableValues) {
            if (footerValues.contains(value)) {
                continue;
            }
            // DOCUMENT_NAME stays in availableValues for file paths and is only filtered out here.
            if (isFilePath && value == MTScanCustomPathHelper.PathValues.DOCUMENT_NAME) {
                continue;
            }
            shown.add(value);
        }
        return shown;
    }

    @Override
    public int getItemCount() {
        return shownValues().size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View chipView = LayoutInflater.from(context).inflate(R.layout.mtscan_chip_layout, parent, false);
        return new ViewHolder(chipView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MTScanCustomPathHelper.PathValues value = shownValues().get(position);
        holder.value = value;
        holder.labelView.setText(ScannerUtils.pathValueLabel(value, context));
        MTScanTemplateFooterAdapterClickListener clickListener = new MTScanTemplateFooterAdapterClickListener(this, holder, value);
        holder.itemView.setOnClickListener(clickListener);
        holder.labelView.setOnClickListener(clickListener);
    }

    /**
     * A footer chip: the chip layout's label, read-only, with its delete icon hidden.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final EditText labelView;
        public MTScanCustomPathHelper.PathValues value;

        public ViewHolder(View itemView) {
            super(itemView);
            labelView = itemView.findViewById(R.id.tag_edit_text);
            labelView.setFocusable(false);
            labelView.setFocusableInTouchMode(false);
            labelView.setCursorVisible(false);
            // Long press is off as well, so no text selection starts on the label.
            labelView.setLongClickable(false);
            // Footer chips cannot be deleted, so the shared chip layout's delete icon is hidden.
            itemView.findViewById(R.id.tag_delete_icon).setVisibility(View.GONE);
        }
    }
}
