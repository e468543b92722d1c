/*
 * Backs the share-options list with one row per ScannerShareOptions constant, taking labels from a
 * string-array resource and icons from ScannerUtils.shareIconRes. All rows share one text size.
 * The first bind records it, and each bind registers a one-shot layout listener that lowers the
 * shared size when a one-word label wraps or autofit shrinks a label, then redraws every row
 * through notifyDataSetChanged. Otherwise the listener tries to hyphenate a label that breaks
 * inside a word. When sharing several documents, positions 3 and 4 are greyed out.
 */
package com.teltatec.scanninglibrary.android.scannershareutils;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.makeramen.roundedimageview.RoundedImageView;
import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.JotNotScannerApplication;

import java.util.Arrays;
import java.util.List;

import me.grantland.widget.AutofitTextView;

import unnamed.AppUtils;
import unnamed.ScannerUtils;

public class ShareOptionsListAdapter extends BaseAdapter {

    /**
     * 0 means no size has been measured yet. After that, the value only moves down, and it is
     * applied to every row.
     */
    private float textSizeInSP = 0;
    private Activity activity;
    private boolean isSharingMultiple;
    /**
     * Entries are rewritten in place when a hyphen is inserted, so later binds show the hyphenated
     * label.
     */
    private String[] shareOptionsArray = null;
    /**
     * Taken from the first inflated row and used to restore clickability on recycled rows that
     * were disabled.
     */
    private boolean isItemClickable;

    public ShareOptionsListAdapter(Activity context, boolean isSharingMultiple) {
        this.activity = context;
        this.isSharingMultiple = isSharingMultiple;
        shareOptionsArray = activity.getResources().getStringArray(R.array.share_options);
    }

    /**
     * Walks the laid-out lines and inserts "-" at the first line end that falls inside a word,
     * then redraws. Lines whose bounds fall outside the label, empty lines and the last line (its
     * end equals the label length) are skipped. Characters that are themselves one-letter words
     * are passed over; the first other character decides the line. For example, "Photos Library"
     * wrapped as "Photo" and "s Library" has its first line end at 5, where char 4 is 'o' and char
     * 6 is a space, so the label becomes "Photo-s Library".
     */
    private void addHyphenToLongString(TextView shareOptionText, int position) {
        String sharetext = this.shareOptionsArray[position];
        List<String> noSplittableCharsList = Arrays.asList(sharetext.split(" "));
        boolean addedHyphen = false;
        for (int i = 0; i < shareOptionText.getLineCount(); i++) {
            int startLineIndex = shareOptionText.getLayout().getLineStart(i);
            int endLineIndex = shareOptionText.getLayout().getLineEnd(i);

            if (startLineIndex < 0 || startLineIndex >= sharetext.length() || endLineIndex < 0 || endLineIndex >= sharetext.length() || startLineIndex == endLineIndex) {
                continue;
            }

            String s = sharetext.substring(startLineIndex, endLineIndex);
            for (String s1 : s.split("")) {
                if (noSplittableCharsList.contains(s1) || s.contains("-")) {
                    continue;
                }
                if (endLineIndex + 1 == sharetext.length() || sharetext.charAt(endLineIndex + 1) == '-') {
                    continue;
                }
                StringBuilder builder = new StringBuilder(sharetext);

                if (sharetext.charAt(endLineIndex -1) != ' ') {
                    sharetext = builder.insert(endLineIndex, "-").toString();
                    this.shareOptionsArray[position] = sharetext;
                    notifyDataSetChanged();
                    addedHyphen = true;
                }
                break;
            }
            if (addedHyphen) {
                break;
            }
        }
    }

    /**
     * Converts pixels to sp. For example, 42px at scaledDensity 3.0 gives 14sp.
     */
    private float getTextSizeInSP(float textSize) {
        DisplayMetrics displayMetrics = this.activity.getResources().getDisplayMetrics();
        float scaledDensity = displayMetrics.scaledDensity;
        return textSize / scaledDensity;
    }

    /**
     * True only for one non-empty token without whitespace or a hyphen. For example, "Email" gives
     * true, while "Save to", "E-mail" and "" give false.
     */
    public static boolean isStringWord(String string) {
        return !string.contains("-") && string.length() > 0 && string.split("\\s+").length == 1;
    }

    @Override
    public int getCount() {
        // The row count comes from the enum, not from the label array, so the array must have at
        // least that many entries or getView throws.
        return ScannerShareOptionsHelper.ScannerShareOptions.values().length;
    }

    @Override
    public Object getItem(int i) {
        // Items are identified only by position; getItem and getItemId return no real data.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View contentView, ViewGroup viewGroup) {

        if (contentView == null) {
            // Inflates only when there is no recycled view, so every setting below must be set in
            // both directions.
            contentView = this.activity.getLayoutInflater().inflate(R.layout.scanner_share_item_layout, null);
            this.isItemClickable = contentView.isClickable();
        }

        RoundedImageView shareOptionImage = (RoundedImageView) contentView.findViewById(R.id.share_option_image);

        // Position 4 keeps its own colours and gets a 4dp inset instead of the accent tint; at
        // density 2.0 that is 8px. Other positions are tinted with the accent colour.
        if (position != 4) {
            shareOptionImage.setColorFilter(ContextCompat.getColor(activity, R.color.mtscan_accentColor));
        }
        else {
            DisplayMetrics displayMetrics = this.activity.getResources().getDisplayMetrics();
            final float scale = displayMetrics.density;
            final int paddingDp = (int)(4 * scale);
            shareOptionImage.setPadding(paddingDp, paddingDp, paddingDp, paddingDp);
        }
        final AutofitTextView shareOptionText = (AutofitTextView) contentView.findViewById(R.id.share_option_text);

        // Right-to-left layouts get mirrored icons, except position 4.
        if (this.activity.getResources().getBoolean(R.bool.is_right_to_left) && position != 4) {
            shareOptionImage.setImageDrawable(AppUtils.getMirroredDrawable(this.activity, ScannerUtils.shareIconRes(position)));
        }
        else {
            shareOptionImage.setImageResource(ScannerUtils.shareIconRes(position));
        }

        shareOptionText.setText(this.shareOptionsArray[position]);

        // The first bind only records the measured size. Later binds force the shared size as both
        // the text size and the autofit maximum, so no row can grow past the others.
        if (this.textSizeInSP == 0) {
            this.textSizeInSP = getTextSizeInSP(shareOptionText.getTextSize());
        }
        else {
            shareOptionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.textSizeInSP);
            shareOptionText.setMaxTextSize(TypedValue.COMPLEX_UNIT_SP, this.textSizeInSP);
            shareOptionText.invalidate();
        }

        // Runs once after the next layout and then removes itself. A one-word label that wrapped
        // lowers the shared size to its measured size minus 1sp (a 14sp "Dropbox" on two lines
        // gives 13sp). A label autofit shrank below the shared size makes that size the shared
        // one. Otherwise it tries hyphenation.
        shareOptionText.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        float newTextSize = getTextSizeInSP(shareOptionText.getTextSize());

                        if (isStringWord(ShareOptionsListAdapter.this.shareOptionsArray[position]) && shareOptionText.getLineCount() > 1) {
                            ShareOptionsListAdapter.this.textSizeInSP = newTextSize - 1f;
                            notifyDataSetChanged();
                        }
                        else if (newTextSize < ShareOptionsListAdapter.this.textSizeInSP) {
                            ShareOptionsListAdapter.this.textSizeInSP = newTextSize;
                            notifyDataSetChanged();
                        }
                        else {
                            addHyphenToLongString(shareOptionText, position);
                        }
                        shareOptionText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

        // PRINT and FAX are disabled when sharing several documents. Recycled views are
        // re-enabled for every other option.
        if (this.isSharingMultiple && (position == 3 || position == 4)) {
            contentView.setEnabled(false);
            contentView.setAlpha(0.20f);
            contentView.setClickable(false);
        }
        else {
            // Reset for recycled rows that were greyed out while bound to positions 3 or 4.
            contentView.setEnabled(true);
            contentView.setAlpha(1f);
            contentView.setClickable(this.isItemClickable);
        }

        if (position == 4) {
            contentView.findViewById(R.id.share_image_container).setBackground(ContextCompat.getDrawable(this.activity, R.drawable.fax_icon_rounded_corner));
        }

        // Position 1 is dimmed and badged for a user who has not upgraded.
        if (position == 1 && !JotNotScannerApplication.didUserUpgraded()) {
            contentView.findViewById(R.id.share_image_container).setAlpha(0.40f);
            contentView.findViewById(R.id.pro_text_container).setVisibility(View.VISIBLE);
        }

        return contentView;
    }


}
