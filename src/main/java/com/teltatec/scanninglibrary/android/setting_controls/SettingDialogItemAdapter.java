/*
 * Backs the single-choice list shown in a setting dialog, where each row is a radio button
 * labelled from itemValues and currentSelectedPosition is the only selection state. If no position
 * was passed in, the first getView reads the stored preference and maps it to a row index. A click
 * stores the new position and calls notifyDataSetChanged, so every visible row redraws its checked
 * state from that field. saveSelectedOption must be called after the choice is made: it writes an
 * Attachment_Size choice through the owning SettingsListViewAdapter, then closes the dialog and
 * refreshes that adapter.
 */
package com.teltatec.scanninglibrary.android.setting_controls;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import com.teltatec.jotnotlite.android.R;

import java.util.Locale;

public class SettingDialogItemAdapter extends BaseAdapter
{
    /**
     * The button last drawn checked; a click on another row unticks it at once, before the full
     * redraw.
     */
    private RadioButton previousSelectedButton;
    private String[] itemValues;
    private Activity context;
    private ListView listView;
    private SettingsListViewAdapter.SettingOptions settingOption;
    private SettingsListViewAdapter adapter;
    /**
     * -1 means not yet known, so getView looks it up from preferences; the second constructor can
     * set it up front.
     */
    private int currentSelectedPosition = -1;
    /**
     * Makes listView.setSelection scroll to the checked row only once, on the first draw of that
     * row, so later redraws don't pull the list back.
     */
    private boolean selectionSet;
    private SharedPreferences sharedPreferences;

    public SettingDialogItemAdapter(Activity context, String[] itemValues, SettingsListViewAdapter.SettingOptions option, ListView listView, SettingsListViewAdapter adapter) {
        this.context = context;
        this.itemValues = itemValues;
        this.settingOption = option;
        this.adapter = adapter;
        this.listView = listView;
        // Both constructors open the same "preferences" file that the position helpers below read.
        sharedPreferences = this.context.getSharedPreferences("preferences", Activity.MODE_PRIVATE);
    }

    public SettingDialogItemAdapter(Activity context, String[] itemValues,
                                    SettingsListViewAdapter.SettingOptions option, ListView listView, int selectedOption,
                                    SettingsListViewAdapter adapter) {
        this.context = context;
        this.itemValues = itemValues;
        this.settingOption = option;
        this.adapter = adapter;
        this.listView = listView;
        this.currentSelectedPosition = selectedOption;
        sharedPreferences = this.context.getSharedPreferences("preferences", Activity.MODE_PRIVATE);
    }

    @Override
    public int getCount() {
        return itemValues.length;
    }

    @Override
    public Object getItem(int position) {
        // Rows are addressed only by position, so getItem returns null and getItemId returns 0.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public int getCurrentSelectedPosition() {
        return currentSelectedPosition;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        if (row == null)
        {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(R.layout.mtscan_setting_item_list_item, null);
        }

        final RadioButton radioButton = row.findViewById(R.id.setting_item_rating_button);
        radioButton.setText(itemValues[position]);
        // A recycled row may still carry an old listener, so it is removed before the programmatic
        // setChecked calls below.
        radioButton.setOnCheckedChangeListener(null);

        if (currentSelectedPosition == -1)
            currentSelectedPosition = getSelectedOption();

        // Reset first because convertView may be a recycled row that was left checked.
        radioButton.setChecked(false);

        if(position == currentSelectedPosition)
        {
            radioButton.setChecked(true);
            previousSelectedButton = radioButton;
            if(!selectionSet) { listView.setSelection(currentSelectedPosition); selectionSet = true; }
        }

        radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                radioButton.setChecked(true);
                // Only a click on a different row unticks the old button; notifyDataSetChanged
                // then redraws every row from the new position.
                if(currentSelectedPosition != position)
                    if(previousSelectedButton != null)
                        previousSelectedButton.setChecked(false);

                currentSelectedPosition = position;
                notifyDataSetChanged();
            }
        });

        return row;
    }

    private int getSelectedOption()
    {
        // Any other option type starts on row 0.
        switch (settingOption) {
            case Attachment_Size: {
                return getAttachmentSizeDialogPosition();
            }
            case Default_Page_Size: {
                return getDefaultPageSizeDialogPosition();
            }
        }
        return 0;
    }

    private int getDefaultPageSizeDialogPosition() {

        // The stored page size, defaulting to the localized "auto" string, is matched
        // case-insensitively against the option list, and no match gives row 0.
        String element = sharedPreferences.getString("page_size", context.getString(R.string.auto));

        String[] sizesOptions;

        // US and Canada locales use page_size_options, and all other locales use
        // page_size_options_international.
        boolean isNALocale = Locale.getDefault().equals(Locale.CANADA) || Locale.getDefault().equals(Locale.US);

        boolean is_na = isNALocale || false;

        if (is_na)
            sizesOptions = context.getResources().getStringArray(R.array.page_size_options);
        else
            sizesOptions = context.getResources().getStringArray(R.array.page_size_options_international);

        for (int i = 0; i < sizesOptions.length; i++) {
            if (sizesOptions[i].toLowerCase().equals(element.toLowerCase()))
                return i;
        }
        return 0;
    }

    private int getAttachmentSizeDialogPosition() {
        // Stored sizes map to fixed rows: 60 gives row 2, while an unset value (default 80) or any
        // unlisted value gives row 4.
        int attachmentSize = sharedPreferences.getInt("attachment_size", 80);
        switch (attachmentSize) {
            case 20: {
                return 0;
            }
            case 30: {
                return 1;
            }
            case 60: {
                return 2;
            }
            case 70: {
                return 3;
            }
            default : {
                return 4;
            }
        }
    }

    public void saveSelectedOption() {
        Activity activity = context;
        int selectedPosition = currentSelectedPosition;

        // Default_Page_Size only closes the dialog and refreshes; Attachment_Size looks up the
        // label at the chosen row in attachment_size_options and passes it to setAttachmentSize.
        switch (settingOption) {
            case Default_Page_Size: {
                adapter.dismissDialog();
                adapter.notifyDataSetChanged();
                break;
            }
            case Attachment_Size: {
                String[] sizeOptions = activity.getResources().getStringArray(R.array.attachment_size_options);
                String selectedValue = sizeOptions[selectedPosition];
                adapter.setAttachmentSize(selectedValue);
                adapter.dismissDialog();
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }
}
