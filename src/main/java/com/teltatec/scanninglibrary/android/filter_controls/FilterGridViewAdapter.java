/*
 * Supplies five brightness cells for a grid in FilterActivity, drawn as gradients from darkest to
 * lightest, with the selected cell outlined orange and the rest grey. A tap goes through
 * performFilterOnClick, which locks the controls, asks the activity to apply a photo zoom factor
 * or an image curve pair for that position, logs the change and moves the highlight. num_pressed
 * and the list loaded by getPairs, set in the constructor and in setPositionPressed, decide which
 * of these applies. disableOptions and enableOptions toggle clicks on the cell views that getView
 * records.
 */
package com.teltatec.scanninglibrary.android.filter_controls;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.core.content.ContextCompat;

import com.makeramen.roundedimageview.RoundedImageView;
import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.JotNotScannerApplication;

import java.util.ArrayList;

import unnamed.AnalyticsLogger;
import unnamed.ScannerUtils;

public class FilterGridViewAdapter extends BaseAdapter {


    public static final int NUM_OF_FILTERS = 5;
    public static final int MIDDLE_FILTER_POSITION = 2;

    public static final int PHOTO_FILTER_POSITION = 0;
    public static final int BW_FILTER_POSITION = 1;
    public static final int COLOR_FILTER_POSITION = 2;

    private final int DARKEST_FILTER_POSITION = 0;
    private final int DARK_FILTER_POSITION = 1;
    private final int LIGHT_FILTER_POSITION = 3;
    private final int LIGHTEST_FILTER_POSITION = 4;

    /**
     * Stays true until the first tap is handled, so that first tap applies its filter even on the
     * cell that is already selected.
     */
    private boolean initial = true;
    private FilterActivity context;
    /**
     * Filter mode as set by setPositionPressed: 0 for photo, 1 for color and 2 for black and
     * white. A value of 0 makes taps use zoom factors instead of curve pairs.
     */
    private int num_pressed = 0;
    private ArrayList<Pair<Float, Float>> intesityPairs = new ArrayList<Pair<Float, Float>>();
    private ArrayList<View> filterOptionsList = new ArrayList<View>();
    private int selectedPosition = COLOR_FILTER_POSITION;
    private View previousSelectedView;
    /**
     * Set as soon as a tap is accepted; while it is true, taps are ignored and isEnabled reports
     * every cell as disabled.
     */
    private boolean disableControls = false;

    public FilterGridViewAdapter(final FilterActivity context, int num_pressed, int selectedPosition)
    {
        this.context = context;
        this.num_pressed = num_pressed;
        this.selectedPosition = selectedPosition;
        // The stored filter index uses the same numbers as the filter positions.
        getPairs(num_pressed);
        // On a test build running on a 10-inch tablet, the selection starts at position 1,
        // whatever the caller passed.
        if (JotNotScannerApplication.isTestBuild() && context.getResources().getBoolean(R.bool.is10inchTablet)) {
            this.selectedPosition = BW_FILTER_POSITION;
        }
    }

    @Override
    public int getCount() {
        return NUM_OF_FILTERS;
    }

    /**
     * Clamps to the range 0 to 4: for example, -3 becomes 0, 7 becomes 4 and 2 stays 2.
     */
    public void setSelectedPosition(int i) {
        if (i < 0) {
            this.selectedPosition = DARKEST_FILTER_POSITION;
        }
        else if (i > LIGHTEST_FILTER_POSITION) {
            this.selectedPosition = LIGHTEST_FILTER_POSITION;
        }
        else {
            this.selectedPosition = i;
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public Object getItem(final int position) {
        // The item is the position itself, boxed as an Integer; getItemId returns 0 for every
        // cell, so ids can't tell cells apart.
        return position;
    }

    @Override
    public long getItemId(final int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = context.getLayoutInflater().inflate(R.layout.filter_option_item, null);
        }
        final RoundedImageView filterOption = (RoundedImageView) convertView.findViewById(R.id.filter_option);
        setUpFilterCell(filterOption, position);

        // Keeps the latest view shown for each position so disableOptions and enableOptions can
        // reach it. A new position is appended, and a known one has its view replaced.
        if (position >= filterOptionsList.size()) {
            filterOptionsList.add(convertView);
        }
        else {
            filterOptionsList.set(position, convertView);
        }
        final View convertViewPointer = convertView;
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performFilterOnClick(filterOption, position, convertViewPointer);
                return;
            }
        });

        // Remembering the selected cell's view lets performFilterOnClick turn its border grey when
        // another cell is tapped.
        if (position == selectedPosition) {
            filterOption.setBorderColor(ContextCompat.getColor(context,R.color.orange_500));
            previousSelectedView = convertView;
        }
        else {
            filterOption.setBorderColor(ContextCompat.getColor(context,R.color.grey_700));
        }
        filterOption.setAdjustViewBounds(true);
        return convertView;
    }

    /**
     * Positions 0 to 4 map to top-to-bottom gradients running from near-black to white; any other
     * position gets two zero colors, which are fully transparent.
     */
    private void setUpFilterCell(RoundedImageView filterOption, int position) {
        int color1;
        int color2;
        switch (position) {
            case 0:
                color1 = ContextCompat.getColor(context,R.color.grey_900);
                color2 = ContextCompat.getColor(context,R.color.black);
                break;
            case 1:
                color1 = ContextCompat.getColor(context,R.color.grey_700);
                color2 = ContextCompat.getColor(context,R.color.grey_800);
                break;
            case 2:
                color1 = ContextCompat.getColor(context,R.color.grey_500);
                color2 = ContextCompat.getColor(context,R.color.grey_600);
                break;
            case 3:
                color1 = ContextCompat.getColor(context,R.color.grey_300);
                color2 = ContextCompat.getColor(context,R.color.grey_400);
                break;
            case 4:
                color1 = ContextCompat.getColor(context,R.color.white);
                color2 = ContextCompat.getColor(context,R.color.gray_200);
                break;
            default:
                color1 = 0;
                color2 = 0;
                break;
        }

        GradientDrawable gDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color1, color2});

        filterOption.setBackground(gDrawable);
    }

    /**
     * Only modes 0, 1 and 2 load a curve list; any other value leaves intesityPairs unchanged,
     * which means empty if nothing was loaded before.
     */
    private void getPairs(int mode){
        switch (mode) {
            case PHOTO_FILTER_POSITION:
                intesityPairs = ScannerUtils.photoCurvePoints();

                break;
            case BW_FILTER_POSITION:

                intesityPairs = ScannerUtils.bwCurvePoints();


                break;
            case COLOR_FILTER_POSITION:

                intesityPairs = ScannerUtils.defaultCurvePoints();


                break;

        }



    }

    private void performFilterOnClick(RoundedImageView filterOption, final int position, View convertView) {
        if (!disableControls) {
            context.setFilterProcessClicked(true);
            context.disableControls();
            disableControls = true;
            // Re-tapping the selected cell after the first tap applies nothing and only hands the
            // controls back to the activity.
            if (selectedPosition == position && !initial) {
                context.enableControls();
            }
            else {
                // In photo mode the position maps straight to a zoom factor, and no curve pair is
                // read.
                if (num_pressed == 0) {
                    context.changePhotoFilter(ScannerUtils.zoomFactorFor(position));
                } else {
                    final int i = position;

                    // Pairs are the selected filter's curve points, indexed by position, so the
                    // list needs at least NUM_OF_FILTERS entries.
                    Pair<Float, Float> pair = intesityPairs.get(position);
                   // Even outside photo mode, the activity's own selected filter decides the call:
                   // PHOTO still uses a zoom factor, and any other filter passes the pair's two
                   // values to changeImageFilter.
                   if (context.getSelectedFilter() == FilterActivity.Filters.PHOTO) {
                        context.changePhotoFilter(ScannerUtils.zoomFactorFor(i));
                    }
                    else {
                        context.changeImageFilter(pair.first, pair.second);
                    }
                }
                // Analytics counts settings from 1, so position 0 logs new_setting 1 and position
                // 4 logs 5.
                int newSetting = position + 1;
                Bundle params = new Bundle();
                params.putInt("new_setting", newSetting);

                AnalyticsLogger.logEvent("brightness_changed", params, context);

                    filterOption.setBorderColor(ContextCompat.getColor(context, R.color.orange_500));
                    // If no selected view has been recorded yet, this cell's view is only
                    // recorded. Otherwise the old cell turns grey, the selection moves here, and
                    // notifyDataSetChanged redraws the grid so the borders match selectedPosition.
                    if (previousSelectedView == null) {
                        previousSelectedView = convertView;
                    } else {
                        RoundedImageView prevImageView = previousSelectedView.findViewById(R.id.filter_option);
                        prevImageView.setBorderColor(ContextCompat.getColor(context, R.color.grey_700));
                        selectedPosition = position;
                        previousSelectedView = convertView;
                        notifyDataSetChanged();
                    }
                }
            initial = false;
        }
    }

    /**
     * PHOTO and any unmatched filter fall to the default branch, which sets photo mode and loads
     * the photo curve list.
     */
    public void setPositionPressed(FilterActivity.Filters selectedFilter) {
        switch (selectedFilter) {
            case COLOR:
                this.num_pressed = 1;
                getPairs(COLOR_FILTER_POSITION);
                break;
            case BW:
                this.num_pressed = 2;
                getPairs(BW_FILTER_POSITION);
                break;
            case PHOTO:
            default:
                this.num_pressed = 0;
                getPairs(PHOTO_FILTER_POSITION);
                break;
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !disableControls;
    }

    /**
     * Turns off clicks on each recorded cell view and sets the flag that makes
     * performFilterOnClick ignore taps; enableOptions reverses both.
     */
    public void disableOptions() {
        if (filterOptionsList != null) {
            for (int i = 0; i < filterOptionsList.size(); i++) {
                View currentView = filterOptionsList.get(i);
                currentView.setClickable(false);
                isEnabled(i);
            }
        }
        disableControls = true;
    }

    public void enableOptions() {
        if (filterOptionsList != null) {
            for (int i = 0; i < filterOptionsList.size(); i++) {
                View currentView = filterOptionsList.get(i);
                currentView.setClickable(true);
                isEnabled(i);
            }
        }
        disableControls = false;
    }
}
