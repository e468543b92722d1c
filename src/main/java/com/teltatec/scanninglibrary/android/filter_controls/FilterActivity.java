package com.teltatec.scanninglibrary.android.filter_controls;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.github.siyamed.shapeimageview.HexagonImageView;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.googlecode.fenladex.android.AdaptiveMap;
import com.googlecode.fenladex.android.Enhance;
import com.googlecode.fenladex.android.Pix;
import com.googlecode.fenladex.android.ReadFile;
import com.googlecode.fenladex.android.WriteFile;
import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.CornerSelectionActivity;
import com.teltatec.scanninglibrary.android.JotNotScannerApplication;
import com.teltatec.scanninglibrary.android.ScannerErrorHandler;
import com.teltatec.scanninglibrary.android.ScannerFileUtils;
import com.teltatec.scanninglibrary.android.ScannerIntentHelper;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocumentActivity;
import com.teltatec.scanninglibrary.android.document_controls.document_json_utils.DocumentPage;
import com.teltatec.scanninglibrary.android.eventtracking.JotNotException;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccountHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Semaphore;

import uk.co.senab.photoview.PhotoViewAttacher;

import unnamed.AnalyticsLogger;
import unnamed.BitmapFileUtils;
import unnamed.ScannerUtils;
import unnamed.ScanStorage;
import unnamed.AppUtils;

public class FilterActivity extends AppCompatActivity {

    /**
     * Intensity curve bounds for the COLOR and BW filters, where -1 means unset; when both are
     * negative, setFilterGridView fills them from entry 2 of the curve list, and getPixFromFilter
     * truncates them to ints.
     */
    private float currentLow = -1;
    private float currentHigh = -1;
    /**
     * Gamma for the PHOTO filter; the default is the value for brightness position 2, which
     * matches selectedBrightnessPosition, and onCreate reuses -1 as the marker for a missing saved
     * value.
     */
    private float photoGamma = ScannerUtils.zoomFactorFor(2);
    /**
     * Brightness grid position handed to the adapter constructor; onCreate resets it to 2 together
     * with the other saved values when any of them is missing.
     */
    private int selectedBrightnessPosition = 2;

    private RoundedImageView photoFilter;
    private HexagonImageView colorFilter;
    private HexagonImageView bwFilter;
    private GridView filterGridView;

    private ImageView checkView;
    private ProgressBar progressBar;
    private ImageView backArrow;
    private ImageView filterImageView;
    private FilterGridViewAdapter filterGridViewAdapter;

    private MTScanDocument currentDocument;
    private int currentPageIndex;

    /**
     * Source file used whenever currentPageBitmap is null: tempEnhanced.jpg in reprocessing mode,
     * tempDisplay.jpg when creating a PDF, and otherwise the working copy written by
     * resolveFileIntent.
     */
    private File croppedPageFile;
    /**
     * In reprocessing mode, filterHandler writes each filtered preview to this temp file instead
     * of to the document.
     */
    private File reprocessTempFile;

    private PhotoViewAttacher attacher;
    private boolean cameFromFax;

    /**
     * Temp copy of the bitmap handed over by CornerSelectionActivity, so resolveBitmapIntent can
     * reload the page after the static reference is gone.
     */
    private String filterBitmapTempName = "filterBitmap.jpg";
    /**
     * Latest filter output. Worker threads assign it, and the result handler on the UI thread
     * recycles it and replaces it with the bitmap decoded from the saved preview file.
     */
    private Bitmap filterBitmap;
    /**
     * In-memory source scaled to the view. When it is null, every filter run decodes the source
     * again from croppedPageFile and recycles it afterwards.
     */
    private Bitmap currentPageBitmap;
    /**
     * Read from the "reprocessing" intent extra; it decides whether previews and the final page go
     * into the document directly or through temp files.
     */
    private boolean reprocessingState;
    private DocumentPage reprocessPageData;
    /**
     * True when onCreate skipped all setup, so no view fields were assigned; onResume checks it
     * before touching checkView.
     */
    private boolean phoneInLandScape;
    private Filters selectedFilter;
    /**
     * When set, startDocumentIntent skips the document_created analytics event and still logs
     * pages_added.
     */
    private boolean addingPage;

    private final String TEMP_ORIGINAL_FILE_NAME = "temp_display";
    /**
     * Name of the temp preview in reprocessing mode; saveReprocessedImage copies it over the
     * document's Display file.
     */
    private final String TEMP_DISPLAY_FILE = "filterDisplayTemp.jpg";

    /**
     * Set at the end of initializeViews and cleared by the first filter result, so onResume does
     * not enable controls before the first preview exists.
     */
    private boolean initializing;
    /**
     * Set by any touch on a filter button or through setFilterProcessClicked, and cleared when a
     * filter result or failure arrives; processPage does nothing while it is true.
     */
    private boolean filterProcessClicked;
    /**
     * Set while processPage finalizes; a filter result that arrives in the meantime is saved but
     * not shown again.
     */
    private boolean finalizingPage;
    /**
     * Set by resolvePDFCreationIntent; saveReprocessedImage then leaves corners, paper size and
     * orientation unchanged.
     */
    private boolean creatingPdf;

    /**
     * Names the step that the retry dialog reruns; callMethodBasedOnProcess maps both PROCESS_PAGE
     * and SAVE_REPROCESSED_PAGE to processPage.
     */
    public enum FilterRecovery {
        CHANGE_FILTER,
        CHANGE_FILTER_PHOTO,
        PROCESS_PAGE,
        RESOLVE_INTENT,
        SAVE_REPROCESSED_PAGE
    }

    /**
     * Preferences store these as PHOTO 0, BW 1 and COLOR 2 through getFilterValue and
     * getPreferredFilter. That order differs from the declaration order, so ordinal() would not
     * match the stored values.
     */
    public enum Filters {
        PHOTO,
        COLOR,
        BW
    }

    /**
     * Posted to filterImageView so it runs after layout, when image_container has a real size to
     * scale into; the Handler built inside moves the work one more message later on the main
     * looper.
     */
    private Runnable imageViewPostRunnable = new Runnable() {
        @Override
        public void run() {
            new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {

                    if (currentPageBitmap == null) {
                        Bitmap bitmap = BitmapFileUtils.readBitmap(croppedPageFile);
                        currentPageBitmap = scaleImageToFitView(bitmap);
                        // Only the decoded full-size bitmap is recycled, and only when scaling
                        // returned a different object; if the scaler returned the same instance,
                        // that instance is now the live source. A failed decode gives null for
                        // both, so nothing is recycled.
                        if (bitmap != currentPageBitmap) {
                            bitmap.recycle();
                        }
                    } else {
                        // An existing in-memory source, such as the handed-over bitmap, is scaled
                        // again and the old reference is dropped without recycling.
                        Bitmap bitmap = scaleImageToFitView(currentPageBitmap);
                        currentPageBitmap = null;
                        currentPageBitmap = bitmap;
                    }

                    // The first preview uses whichever filter setFilterGridView chose from
                    // preferences, with restored or default curve values.
                    if (selectedFilter != Filters.PHOTO) {
                        changeImageFilter(currentLow, currentHigh);
                    } else {
                        changePhotoFilter(photoGamma);
                    }

                    return false;
                }
            }).sendEmptyMessage(0);
        }
    };

    /**
     * Highlights the arrow on touch down and restores the colour and goes back on touch up;
     * returning true keeps the whole gesture with this view.
     */
    private View.OnTouchListener backArrowTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    v.setBackgroundColor(ContextCompat.getColor(FilterActivity.this, R.color.blue_500));
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    v.setBackgroundColor(ContextCompat.getColor(FilterActivity.this, R.color.grey_800));
                    onBackPressed();
                    break;
                }
            }
            return true;
        }
    };

    /**
     * filterProcessClicked is set on every event, including touch down, so the confirm button is
     * ignored from the first touch until the filter result clears the flag.
     */
    private View.OnTouchListener colorTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            filterProcessClicked = true;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    v.setBackgroundColor(ContextCompat.getColor(FilterActivity.this, R.color.blue_500));
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    v.setBackgroundColor(ContextCompat.getColor(FilterActivity.this, R.color.grey_800));
                    selectedFilter = Filters.COLOR;
                    // handleBWOrColorClick picks the curve list from selectedFilter, so the filter
                    // must be assigned before this call.
                    handleBWOrColorClick();
                    break;
                }
            }
            return true;
        }
    };

    private View.OnTouchListener bwTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            filterProcessClicked = true;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    v.setBackgroundColor(ContextCompat.getColor(FilterActivity.this, R.color.blue_500));
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    v.setBackgroundColor(ContextCompat.getColor(FilterActivity.this, R.color.grey_800));
                    selectedFilter = Filters.BW;
                    handleBWOrColorClick();
                    break;
                }
            }
            return true;
        }
    };

    private View.OnTouchListener photoTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            filterProcessClicked = true;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    v.setBackgroundColor(ContextCompat.getColor(FilterActivity.this, R.color.blue_500));
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    v.setBackgroundColor(ContextCompat.getColor(FilterActivity.this, R.color.grey_800));
                    photoButtonClicked();
                    break;
                }
            }
            return true;
        }
    };

    /**
     * Confirm button; processPage ignores the tap while a filter change is still pending.
     */
    private View.OnTouchListener checkTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    view.setBackgroundColor(ContextCompat.getColor(FilterActivity.this, R.color.blue_500));
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    view.setBackgroundColor(ContextCompat.getColor(FilterActivity.this, R.color.grey_800));
                    processPage();
                    break;
                }
            }
            return true;
        }
    };

    /**
     * Built on the UI thread, so its callback runs there. Worker threads send a FilterRecovery
     * through callRecoverHandler to hide the spinner, enable controls and offer a retry.
     */
    private Handler bitmapRecoveryHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            FilterRecovery filterRecovery = (FilterRecovery) message.obj;
            progressBar.setVisibility(View.GONE);
            enableControls();
            showRecoveryDialog(filterRecovery);
            return false;
        }
    });

    /**
     * Runs on the UI thread after a worker has stored a new filterBitmap. A message with arg1 -1
     * shows an error; applyImageFilter sends plain Message.obtain() messages with arg1 0, which
     * take the save path.
     */
    private Handler filterHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            disableControls();
            // Created inside handleMessage on the UI thread, so the worker's reply with the saved
            // file is handled on the UI thread.
            final Handler resultHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    File tempFile = (File) message.obj;
                    // The raw filter output has been written to disk by now, so it is recycled,
                    // and the view shows a bitmap decoded from the saved file.
                    if (filterBitmap != null && !filterBitmap.isRecycled()) {
                        filterBitmap.recycle();
                    }
                    if (!finalizingPage) {
                        filterBitmap = BitmapFileUtils.loadBitmap(tempFile, true,
                                FilterActivity.this);
                        filterImageView.setImageBitmap(filterBitmap);
                        attacher.update();
                    }
                    progressBar.setVisibility(View.GONE);
                    initializing = false;
                    enableControls();
                    filterProcessClicked = false;
                    // Updates the filter borders only after the result is on screen, so the
                    // highlighted filter matches the preview.
                    setFilterSelectionState();
                    return false;
                }
            });
            if (message.arg1 != -1) {
                new Thread() {
                    @Override
                    public void run() {
                        File tempDisplay;
                        //Only Save if within document
                        if (!reprocessingState) {
                            // Outside reprocessing, the preview goes into the document's Display
                            // slot under the ScannerFileUtils lock, the same lock
                            // saveEnhancedImage takes. In reprocessing, only a temp file is
                            // written and the document is untouched until saveReprocessedImage.
                            ScannerFileUtils.acquireLock();
                            if (filterBitmap != null && !filterBitmap.isRecycled()) {
                                currentDocument.setImageForPage("Display", filterBitmap, currentPageIndex,
                                        BitmapFileUtils.getCompressionQuality(FilterActivity.this), FilterActivity.this);
                            }
                            ScannerFileUtils.fileLock.release();
                            tempDisplay = currentDocument.getPageFromIndex("Display", currentPageIndex);
                        } else {
                            // The returned file becomes both the reprocessing preview and the file
                            // the result handler decodes.
                            reprocessTempFile = BitmapFileUtils.saveBitmap(
                                    ScanStorage.getInstance().getTempDir(), filterBitmap, TEMP_DISPLAY_FILE,
                                    BitmapFileUtils.getCompressionQuality(FilterActivity.this), FilterActivity.this);
                            tempDisplay = reprocessTempFile;
                        }
                        Message message = Message.obtain();
                        message.obj = tempDisplay;
                        resultHandler.sendMessage(message);
                    }
                }.start();
            } else {
                // Reports a background-normalization error instead of saving; messages sent in
                // this class never take this branch.
                ScannerErrorHandler errorHandler = new ScannerErrorHandler(FilterActivity.this);
                errorHandler.showError(ScannerErrorHandler.Errors.BACKGROUND_MORPH);
            }
            return false;
        }
    });

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_mtscan_filter);

        Semaphore semaphore = ScannerFileUtils.writeLock;

        // isInMultiWindowMode exists only from API 24, so older devices count as never in
        // multi-window.
        boolean isMultiWindowMode;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            isMultiWindowMode = false;
        } else {
            isMultiWindowMode = isInMultiWindowMode();
        }
        int orientation = getResources().getConfiguration().orientation;
        // A phone (not a tablet) in landscape and outside multi-window skips all setup. Because of
        // short-circuit evaluation, the isTablet flag of ScannerIntentHelper is assigned only when
        // the orientation is landscape.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE &&
                !(ScannerIntentHelper.isTablet =
                        getResources().getBoolean(R.bool.isTablet)) &&
                !isMultiWindowMode) {
            // No views are looked up and no intent is resolved on this path, so view fields stay
            // null and onResume must check this flag first.
            phoneInLandScape = true;
        } else {
            if (bundle != null) {
                // A missing key reads as -1, and if any of the four values is -1 all four return
                // to their defaults together, so a partial restore never mixes saved and default
                // values. For example, a bundle saved while the adapter was null has no
                // selectedPosition, so every value resets.
                currentLow = bundle.getFloat("currentLow", -1);
                currentHigh = bundle.getFloat("currentHigh", -1);
                photoGamma = bundle.getFloat("photoGamma", -1);
                selectedBrightnessPosition = bundle.getInt("selectedPosition", -1);
                if (currentLow == -1 || currentHigh == -1 || photoGamma == -1 || selectedBrightnessPosition == -1) {
                    photoGamma = ScannerUtils.zoomFactorFor(2);
                    currentLow = -1;
                    currentHigh = -1;
                    selectedBrightnessPosition = 2;
                }
            }

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }

            // True only under one specific fax package name. In that case only the BW filter is
            // used and the result goes back to the caller instead of opening the document screen.
            cameFromFax = getPackageName().equals("com.teltatec.jotnotfax.android");

            // initializeViews reads cameFromFax and the restored curve values, so both must be set
            // before it runs; resolveIntent needs the views that initializeViews creates.
            initializeViews();
            resolveIntent();
        }
    }

    /**
     * Set the fields/containers with the correct data retrieved from xml defined values.
     * This method also set touch listeners for views that are clickable
     *
     */
    private void initializeViews() {

        // The grid and its adapter must exist before disableControls runs at the end of this
        // method.
        setFilterGridView();

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        backArrow = (ImageView) findViewById(R.id.back_arrow);
        checkView = (ImageView) findViewById(R.id.check_view);

        backArrow.setOnTouchListener(backArrowTouchListener);
        boolean rtl = getResources().getBoolean(R.bool.is_right_to_left);
        // In right-to-left layouts the back control shows a forward arrow tinted orange.
        if (rtl) {
            Drawable backArrowDrawable = ContextCompat.getDrawable(FilterActivity.this, R.drawable.ic_forward_arrow);
            DrawableCompat.setTint(backArrowDrawable, ContextCompat.getColor(FilterActivity.this, R.color.orange_500));
            backArrow.setImageDrawable(backArrowDrawable);
        }
        checkView.setOnTouchListener(checkTouchListener);

        photoFilter = (RoundedImageView) findViewById(R.id.photo_selection);
        colorFilter = (HexagonImageView) findViewById(R.id.color_selection);
        bwFilter = (HexagonImageView) findViewById(R.id.black_white_selection);

        View blackWhiteContainer = findViewById(R.id.black_white_selection_container);
        blackWhiteContainer.setOnTouchListener(bwTouchListener);
        // Color and photo get touch listeners only outside fax mode. In fax mode all three filter
        // buttons are hidden and the footer weight sum drops to 2.
        if (!cameFromFax) {

            View colorContainer = findViewById(R.id.color_selection_container);
            colorContainer.setOnTouchListener(colorTouchListener);

            View photoContainer = findViewById(R.id.photo_selection_container);
            photoContainer.setOnTouchListener(photoTouchListener);
        } else {

            LinearLayout footer = (LinearLayout) findViewById(R.id.footer);
            footer.setWeightSum(2);

            blackWhiteContainer.setVisibility(View.GONE);

            View colorContainer = findViewById(R.id.color_selection_container);
            colorContainer.setVisibility(View.GONE);

            View photoContainer = findViewById(R.id.photo_selection_container);
            photoContainer.setVisibility(View.GONE);
        }

        // Controls stay disabled until the first filter result, and initializing stops onResume
        // from enabling them earlier.
        disableControls();

        initializing = true;
    }

    /**
     * Disables all touch listeners
     */
    public void disableControls() {

        // Also resets the confirm button's background, so a pressed highlight does not stay on
        // while controls are disabled.
        checkView.setEnabled(false);
        checkView.setBackgroundColor(ContextCompat.getColor(FilterActivity.this, R.color.grey_800));
        filterGridView.setEnabled(false);
        filterGridViewAdapter.disableOptions();
        backArrow.setEnabled(false);
        findViewById(R.id.black_white_selection_container).setEnabled(false);
        findViewById(R.id.color_selection_container).setEnabled(false);
        findViewById(R.id.photo_selection_container).setEnabled(false);
    }

    /**
     * Enables all touch listeners
     */
    public void enableControls() {

        filterGridView.setEnabled(true);
        filterGridViewAdapter.enableOptions();
        backArrow.setEnabled(true);
        checkView.setEnabled(true);
        findViewById(R.id.black_white_selection_container).setEnabled(true);
        findViewById(R.id.color_selection_container).setEnabled(true);
        findViewById(R.id.photo_selection_container).setEnabled(true);
    }

    /**
     * Sets the grid view in the activity with the possible filter options
     */
    private void setFilterGridView() {

        filterGridView = (GridView) findViewById(R.id.filter_grid_view);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Five equal columns, each a fifth of the screen width; for example, 1080 px gives 216 px
        // columns.
        float columnWidth = (float) (displayMetrics.widthPixels / 5.0);
        filterGridView.setNumColumns(5);
        filterGridView.setColumnWidth((int) columnWidth);

        //Set the filter that the user has selected previously
        int filterIndex = getSharedPreferences("preferences", MODE_PRIVATE).
                getInt("filter", 0);
        // The saved "filter" preference defaults to 0 (PHOTO); fax mode ignores it and uses BW.
        if (!cameFromFax) {
            selectedFilter = getPreferredFilter(filterIndex);
        } else {
            selectedFilter = Filters.BW;
        }

        // Only when nothing was restored: entry 2 of the filter's curve list matches the default
        // brightness position 2.
        if (currentLow < 0 && currentHigh < 0) {
            currentLow = ScannerUtils.curvesForFilter(selectedFilter).get(2).first;
            currentHigh = ScannerUtils.curvesForFilter(selectedFilter).get(2).second;
        }

        // The adapter gets the stored preference index, not selectedFilter, so in fax mode it can
        // differ from the BW filter in use.
        filterGridViewAdapter = new FilterGridViewAdapter(this, filterIndex, selectedBrightnessPosition);

        filterGridView.setAdapter(filterGridViewAdapter);
    }

    /**
     * Returns the Filter for the index stored in preferences.
     *
     * @param filterIndex stored index of the filter enhancement.
     * @return Filter corresponding to the int passed in.
     */
    private Filters getPreferredFilter(int filterIndex) {
        // Any stored value other than 0 or 1 maps to COLOR.
        if (filterIndex == 0) {
            return Filters.PHOTO;
        } else if (filterIndex == 1) {
            return Filters.BW;
        }
        else {
            return Filters.COLOR;
        }
    }

    public Filters getSelectedFilter() {
        return selectedFilter;
    }

    /**
     * Sets the selection of the filters on the footer view
     * Active filter will have the accent colored border
     */
    private void setFilterSelectionState() {

        // Only the chosen filter's view is disabled here; the other two keep their current enabled
        // state and only get the grey border.
        switch (selectedFilter) {
            case PHOTO: {
                photoFilter.setEnabled(false);
                photoFilter.setBorderColor(ContextCompat.getColor(FilterActivity.this, R.color.mtscan_accentColor));
                colorFilter.setBorderColor(ContextCompat.getColor(FilterActivity.this, R.color.grey_800));
                bwFilter.setBorderColor(ContextCompat.getColor(FilterActivity.this, R.color.grey_800));
                break;
            }
            case COLOR: {
                colorFilter.setEnabled(false);
                colorFilter.setBorderColor(ContextCompat.getColor(FilterActivity.this, R.color.mtscan_accentColor));
                photoFilter.setBorderColor(ContextCompat.getColor(FilterActivity.this, R.color.grey_800));
                bwFilter.setBorderColor(ContextCompat.getColor(FilterActivity.this, R.color.grey_800));
                break;
            }
            case BW: {
                bwFilter.setEnabled(false);
                bwFilter.setBorderColor(ContextCompat.getColor(FilterActivity.this, R.color.mtscan_accentColor));
                photoFilter.setBorderColor(ContextCompat.getColor(FilterActivity.this, R.color.grey_800));
                colorFilter.setBorderColor(ContextCompat.getColor(FilterActivity.this, R.color.grey_800));
                break;
            }
        }
    }

    public void setCurrentLow(float low) {
        currentLow = low;
    }

    public void setCurrentHigh(float high) {
        currentHigh = high;
    }

    /**
     * Fits the bitmap inside image_container minus the page padding on each side. The padding is
     * truncated before doubling, so a container of 1000x1500 with 16.5 padding gives 968x1468. It
     * also shows the result and refreshes the zoom attacher, so it needs resolveIntent to have
     * created both, and it returns null for a null or recycled input.
     */
    private Bitmap scaleImageToFitView(Bitmap scaledDown) {
        if (scaledDown != null && !scaledDown.isRecycled()) {
            LinearLayout container = (LinearLayout) findViewById(R.id.image_container);
            float stroke = getResources().getDimension(R.dimen.document_page_padding);
            scaledDown = BitmapFileUtils.scaleBitmap(
                    scaledDown, container.getWidth() - (int) stroke * 2, container.getHeight() - (int) stroke * 2);
            filterImageView.setImageBitmap(scaledDown);
            attacher.update();
            return scaledDown;
        }
        return null;
    }

    public void reloadActivity() {

        // Outside reprocessing, the Display file path is fetched again after the reload, unless no
        // source file has been set yet.
        currentDocument.reload();
        if (!reprocessingState) {
            if (croppedPageFile != null) {
                croppedPageFile = currentDocument.getPageImageFile("Display",
                        currentPageIndex);
            }
        }
    }

    /**
     * Resolve the intents and reload all activity data based on bundle sent on
     * intent intended for this FilterActivity.
     */
    private void resolveIntent() {

        // The handed-over bitmap is checked first, then PDF creation, then the file path; each
        // loader returns false when the page could not be loaded.
        Intent intentExtras = getIntent();
        currentDocument = ScannerIntentHelper.getDocumentFromIntent(intentExtras);
        currentPageIndex = intentExtras.getIntExtra("pageIndex", 0);
        reprocessingState = intentExtras.getBooleanExtra("reprocessing", false);
        if (reprocessingState) {
            Bundle extras = intentExtras.getExtras();
            // The page data of the reprocessed page, used later by saveReprocessedImage to write
            // corners, paper size and orientation.
            reprocessPageData = (DocumentPage) extras.get("reprocessing_data");
        }
        addingPage = intentExtras.getBooleanExtra("adding_page", false);

        boolean scaleImageToViewSize = false;

        if (intentExtras.hasExtra("image_bitmap")) {
            scaleImageToViewSize = resolveBitmapIntent();
        } else if (intentExtras.hasExtra("creating_pdf")) {
            scaleImageToViewSize = resolvePDFCreationIntent();
        } else {
            scaleImageToViewSize = resolveFileIntent(intentExtras);
        }

        // The image view and attacher are created after loading, and scaleImageToFitView needs
        // both, so the runnable is posted only afterwards.
        filterImageView = (ImageView) findViewById(R.id.filter_image_view);

        //Show the debug size information on long press
        filterImageView.setOnLongClickListener(debugLongClick);

        //Attach zoom support to the image view
        attacher = new PhotoViewAttacher(filterImageView);

        // When loading failed, no preview is scheduled; the retry dialog reruns this whole method
        // and creates a new attacher.
        if (scaleImageToViewSize)
            filterImageView.post(imageViewPostRunnable);
    }

    private boolean resolvePDFCreationIntent() {

        // Rebuilds the page's enhanced image and copies it twice: tempDisplay.jpg becomes the
        // preview source, and tempEnhanced.jpg is what saveEnhancedImage filters when
        // reprocessingState is set.
        creatingPdf = true;
        currentDocument.recreateEnhancedImage(currentPageIndex, BitmapFileUtils.getCompressionQuality(this), this);
        croppedPageFile = new File(ScanStorage.getInstance().getTempDir(), "tempDisplay.jpg");
        ScannerFileUtils.copyFile(currentDocument.getPageFromIndex("Enhanced", currentPageIndex), croppedPageFile);

        File tempFile = new File(ScanStorage.getInstance().getTempDir(), "tempEnhanced.jpg");
        ScannerFileUtils.copyFile(currentDocument.getPageFromIndex("Enhanced", currentPageIndex), tempFile);

        // The preview source and the reprocessing temp file are the same file on this path.
        reprocessTempFile = croppedPageFile;
        return true;
    }

    private boolean resolveFileIntent(Intent intentExtras) {

        //Load back the saved cropped bitmap
        if (reprocessingState) {
            // The reprocessing source is the temp tempEnhanced.jpg; it is not decoded here but
            // first read when the view is laid out.
            croppedPageFile = new File(ScanStorage.getInstance().getTempDir(), "tempEnhanced.jpg");
            reprocessTempFile = croppedPageFile;
            Bundle extras = intentExtras.getExtras();
            reprocessPageData = (DocumentPage) extras.get("reprocessing_data");
        } else {
            croppedPageFile = currentDocument.getPageImageFile("Display",
                    currentPageIndex);
            // Decodes the document's Display image, writes it back as a working copy in the
            // documents directory and releases the bitmap; from then on, croppedPageFile points to
            // that copy.
            Bitmap bitmap = BitmapFileUtils.loadBitmap(croppedPageFile, true, this);
            if (bitmap == null) {
                // On a failed decode, a retry dialog for RESOLVE_INTENT is shown, a non-fatal
                // event is recorded, and false is returned so no preview is scheduled.
                showRecoveryDialog(FilterRecovery.RESOLVE_INTENT);
                FirebaseCrashlytics.getInstance().recordException(new JotNotException(getString(R.string.bitmap_intent_exception)));
                AnalyticsLogger.logEvent("non_fatal_event_occurred", null, this);
                return false;
            }

            //Save a working copy of the page to storage and release the bitmap.
            croppedPageFile = BitmapFileUtils.saveBitmap(ScanStorage.getInstance().getDocumentsDir(), bitmap,
                    TEMP_ORIGINAL_FILE_NAME, BitmapFileUtils.getCompressionQuality(this), this);
            bitmap.recycle();
        }
        return true;
    }

    private boolean resolveBitmapIntent() {
        //If bitmap is not null, load the bitmap into memory
        Bitmap mPageEnhancer = CornerSelectionActivity.currentPageBitmap;
        // Takes the bitmap from the static field of CornerSelectionActivity and clears that field,
        // so only this screen uses it; a background copy is saved for the case where the process
        // is restarted.
        if (mPageEnhancer != null) {
            currentPageBitmap = mPageEnhancer;
            CornerSelectionActivity.currentPageBitmap = null;
            saveTempBitmap(mPageEnhancer);
        } else {
            //Otherwise load the copy saved earlier from storage
            File filterTempFile = new File(ScanStorage.getInstance().getTempDir(), filterBitmapTempName);
            // Without a handed-over bitmap, the copy saved by an earlier run is decoded from the
            // temp directory.
            currentPageBitmap = BitmapFileUtils.loadBitmap(filterTempFile, true, this);
            if (currentPageBitmap == null) {
                showRecoveryDialog(FilterRecovery.RESOLVE_INTENT);
                FirebaseCrashlytics.getInstance().recordException(new JotNotException(getString(R.string.bitmap_intent_exception)));
                AnalyticsLogger.logEvent("non_fatal_event_occurred", null, this);
                return false;
            }
        }
        return true;
    }

    /**
     * Stores the bitmap in the temp directory to read back on if termination of process has occurred.
     *
     * @param bitmap bitmap to store
     */
    private void saveTempBitmap(Bitmap bitmap) {
        // Writes on a worker thread at a fixed quality of 80, while other saves in this class use
        // getCompressionQuality.
        final Bitmap finalCurrentBitmap = bitmap;
        new Thread() {
            @Override
            public void run() {
                File filterTempFile = new File(ScanStorage.getInstance().getTempDir(), filterBitmapTempName);
                BitmapFileUtils.saveBitmap(filterTempFile.getParentFile(),
                        finalCurrentBitmap, filterTempFile.getName(), 80, FilterActivity.this);
            }
        }.start();
    }

    private void deleteTempThread() {
        new Thread() {
            @Override
            public void run() {
                // Called at the end of saveEnhancedImage, after the temp files read there have
                // been used.
                ScannerFileUtils.deleteInternalDirectory();
            }
        }.start();
    }

    /**
     * Returns the index stored in preferences for the given filter.
     *
     * @param selectedFilter Filter that corresponds to selection.
     * @return index of the filter.
     */
    private int getFilterValue(Filters selectedFilter) {
        // The inverse of getPreferredFilter, so a stored value maps back to the same filter.
        if (selectedFilter == Filters.PHOTO) {
            return 0;
        } else if (selectedFilter == Filters.BW) {
            return 1;
        }
        else {
            return 2;
        }
    }

    /**
     * Store the filter chosen based on selection so when opening the app again,
     * the filter selected will be the last one used.
     */
    private void storeCurrentFilter() {

        // apply() writes the preference asynchronously. It is called on back, on every onStop and
        // on confirm.
        SharedPreferences preferencesEditor = getSharedPreferences("preferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferencesEditor.edit();
        editor.putInt("filter", getFilterValue(selectedFilter));
        editor.apply();
    }

    /**
     * Pass all the data collected from the previous activities to the DocumentActivity.
     */
    private void processPage() {

        // Confirm is ignored while a filter change is pending. finalizingPage makes a result that
        // arrives later skip redisplay.
        if (!filterProcessClicked) {
            finalizingPage = true;
            boolean continueIntent = true;
            disableControls();
            if (!reprocessingState) {
                // Outside reprocessing, the document and its file get a new modified time, and
                // confirming the first page (index 0) increments scanned_documents, for example
                // from 4 to 5.
                currentDocument.setModifiedDate(new Date());
                currentDocument.getDocumentFile().setLastModified(new Date().getTime());
                if (currentPageIndex == 0) {
                    SharedPreferences preferencesEditor = getSharedPreferences(
                            "preferences", Context.MODE_PRIVATE);
                    int numScannedDocs = preferencesEditor.getInt("scanned_documents", 0);
                    preferencesEditor.edit().putInt("scanned_documents", numScannedDocs + 1).apply();
                }
            } else {
                // In reprocessing, the page is committed first; on failure a retry dialog is
                // already showing and this method returns early.
                continueIntent = saveReprocessedImage();
            }
            // Releases the source, either recycling the in-memory bitmap or deleting the file
            // copy. This runs before continueIntent is checked, so it also happens when saving
            // failed.
            if (currentPageBitmap != null) {
                currentPageBitmap.recycle();
            } else {
                if (croppedPageFile != null) {
                    croppedPageFile.delete();
                }
            }
            if (continueIntent) {
                startDocumentIntent();
            } else {
                finalizingPage = false;
                return;
            }
        }
    }

    /**
     * Retries the process that failed.
     *
     * @param filterRecovery Process to be called when dialog prompts retry.
     */
    private void callMethodBasedOnProcess(FilterRecovery filterRecovery) {
        // Retry dispatch for the recovery dialog; both page steps rerun processPage, which starts
        // again from the filterProcessClicked check.
        switch (filterRecovery) {
            case CHANGE_FILTER: {
                changeImageFilter(currentLow, currentHigh);
                break;
            }
            case CHANGE_FILTER_PHOTO: {
                photoButtonClicked();
                break;
            }
            case PROCESS_PAGE: {
                processPage();
                break;
            }
            case RESOLVE_INTENT: {
                resolveIntent();
                break;
            }
            case SAVE_REPROCESSED_PAGE: {
                processPage();
                break;
            }
        }
    }

    /**
     * Saves the reprocessed page into the current document.
     */
    private boolean saveReprocessedImage() {
        Context context = this;

        Semaphore filesLock = ScannerFileUtils.writeLock;

        try {
            // tempOriginal.jpg is decoded while holding writeLock; an interrupt while waiting is
            // logged as a non-fatal event, and loading goes ahead.
            ScannerFileUtils.writeLock.acquire();
        } catch (InterruptedException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            AnalyticsLogger.logEvent("non_fatal_event_occurred", null, this);
        }
        File bitmapTempFile = new File(ScanStorage.getInstance().getTempDir(), "tempOriginal.jpg");
        Bitmap originalBitmap = BitmapFileUtils.loadBitmap(bitmapTempFile, true, context);
        ScannerFileUtils.writeLock.release();

        if (originalBitmap != null) {
            // The reloaded original replaces the page's Original image, and the existing Preview
            // file is deleted.
            currentDocument.setImageForPage("Original", originalBitmap, currentPageIndex, BitmapFileUtils.getCompressionQuality(this), this);
            originalBitmap.recycle();

            File previewFile = currentDocument.getPageFromIndex("Preview", currentPageIndex);
            if (previewFile != null)
                previewFile.delete();

            // When creating a PDF, only images change. Otherwise corners, paper size and
            // orientation come from reprocessPageData, where Integer.parseInt throws
            // NumberFormatException for a non-numeric orientation.
            if(creatingPdf) {
                //Don't change anything but enhanced image
            } else {
                currentDocument.setCorners(reprocessPageData.getCornersAsArrayList(), currentPageIndex);
                currentDocument.setPaperSize(reprocessPageData.getPaperSizeAsPageSize(), "inches", currentPageIndex);
                currentDocument.setEnhancedOrientation(Integer.parseInt(reprocessPageData.getEnhancedOrientation()), currentPageIndex);
            }

            currentDocument.setModifiedDate(new Date());

            // The old Display file is deleted, then the temp preview written by filterHandler is
            // copied to its path.
            File displayFile = currentDocument.getPageFromIndex("Display", currentPageIndex);
            if (displayFile != null) {
                displayFile.delete();
            }

            File tempDisplayFile = new File(ScanStorage.getInstance().getTempDir(), TEMP_DISPLAY_FILE);
            ScannerFileUtils.copyFile(tempDisplayFile, displayFile);
            return true;
        } else {
            // Without an original bitmap nothing is written, and the dialog retries through
            // processPage.
            showRecoveryDialog(FilterRecovery.SAVE_REPROCESSED_PAGE);
            return false;
        }
    }

    public void setFilterProcessClicked(boolean clicked) {
        filterProcessClicked = clicked;
    }

    /**
     * Shows a dialog that lets the user retry the failed process.
     *
     * @param failedProcess process to retry
     */
    private void showRecoveryDialog(final FilterRecovery failedProcess) {

        // The dialog cannot be dismissed by tapping outside, so the user must choose. Retry reruns
        // the failed step, cancel enables controls again, and nothing is shown once the activity
        // is finishing.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.image_filter_error));

        builder.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callMethodBasedOnProcess(failedProcess);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                enableControls();
            }
        });

        builder.setCancelable(false);

        if (!isFinishing())
            builder.show();
    }

    /**
     * Shows the debug size text kept by CornerSelectionActivity, if any; returning false leaves
     * the long click unconsumed.
     */
    private View.OnLongClickListener debugLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (CornerSelectionActivity.debugSizeString != null) {
                Toast.makeText(FilterActivity.this, CornerSelectionActivity.debugSizeString, Toast.LENGTH_LONG).show();
            }
            return false;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        //Add items to the action bar
        getMenuInflater().inflate(R.menu.menu_mtscan_filter_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    /**
     * Return the user to the MTScanDocumentActivity, called when the back pressed.
     * Used so the last filter they chose is remembered so it may be the default
     * selection the next time the filter screen is accessed.
     */
    @Override
    public void onBackPressed() {
        // Outside fax mode, the filter choice is saved and RESULT_OK returned. In fax mode the
        // caller gets RESULT_CANCELED, though onStop still stores the filter.
        if (!cameFromFax) {
            storeCurrentFilter();
            setResult(RESULT_OK);
            finish();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Called when the PHOTO enhancement item is clicked. The filter is applied to the
     * image and displayed in the ImageView.
     * <p>
     * Sets the description of filter in Analytics reporting and then changes the filter
     * to change the selected bitmap.
     */
    private void photoButtonClicked() {

        //Don't allow filters or control to respond.
        disableControls();

        // Analytics records the lowercase filter name. The gamma comes from the current grid
        // position through zoomFactorFor, and the adapter is updated after the work starts.
        selectedFilter = Filters.PHOTO;
        String filterTitle = selectedFilter.name().toLowerCase();
        Bundle bundle = new Bundle();
        bundle.putString("new_filter", filterTitle);
        AnalyticsLogger.logEvent("filter_changed", bundle, this);
        photoGamma = ScannerUtils.zoomFactorFor(filterGridViewAdapter.getSelectedPosition());
        changePhotoFilter(photoGamma);
        filterGridViewAdapter.setPositionPressed(selectedFilter);
    }

    /**
     * Spawns a thread to execute the filter manipulation on the current bitmap.
     *
     * @param highZoom Value to be used in changing the gamma transformation.
     */
    public void changePhotoFilter(final float highZoom) {

        // Shows the spinner on the UI thread; photoGamma is assigned on the worker just before
        // filtering, so applyFilterToBitmap reads the passed value.
        progressBar.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                photoGamma = highZoom;
                applyImageFilter(true);
            }
        }.start();
    }

    /**
     * Spawns the thread to execute the filter changing based on the options set in the
     * grid view.
     *
     * @param low  zCurve pointer selected from the grid view.
     * @param high zCurve pointer selected from the grid view.
     */
    public void changeImageFilter(final float low, final float high) {

        // Curve values are stored on the UI thread before the worker starts, so the worker and
        // onSaveInstanceState see the same pair.
        currentLow = low;
        currentHigh = high;
        progressBar.setVisibility(View.VISIBLE);

        new Thread() {
            @Override
            public void run() {
                applyImageFilter(false);
            }
        }.start();
    }

    private void applyImageFilter(boolean isPhoto) {
        // Runs on a worker thread; the recovery step depends on which kind of filter ran.
        FilterRecovery filterRecovery = isPhoto ? FilterRecovery.CHANGE_FILTER_PHOTO : FilterRecovery.CHANGE_FILTER;
        // When there is no in-memory source, the file is decoded for this run only and recycled
        // below, so each run starts from the unfiltered page.
        Bitmap currentBitmap = currentPageBitmap != null ? currentPageBitmap :
                BitmapFileUtils.loadBitmap(croppedPageFile, true, FilterActivity.this);
        filterBitmap = applyFilterToBitmap(currentBitmap, isPhoto);

        if (currentPageBitmap == null && currentBitmap != null && !currentBitmap.isRecycled()) {
            currentBitmap.recycle();
        }
        // On success, filterHandler saves and shows the result. On failure, the pending flag is
        // cleared so confirm works again, and the retry dialog is raised on the UI thread.
        if (filterBitmap != null) {
            Message message = Message.obtain();
            filterHandler.sendMessage(message);
        } else {
            //Communicate to the Handler to stop controls from disabling
            filterProcessClicked = false;
            callRecoverHandler(filterRecovery);
        }
    }

    /**
     * Converts the bitmap to a Pix and back, and returns null after logging when any step fails or
     * runs out of memory. PHOTO passes photoGamma with the range 0 to 255 to Enhance.c, and COLOR
     * and BW go through getPixFromFilter. The input bitmap is never recycled here; callers do
     * that.
     */
    private Bitmap applyFilterToBitmap(Bitmap bitmap, boolean isPhoto) {
        if (bitmap != null) {
            Pix pixToBeChanged = null;
            try {
                pixToBeChanged = ReadFile.readBitmap(bitmap);
            } catch (OutOfMemoryError e) {
                //handled below
            }
            if (pixToBeChanged != null) {
                Pix pix;
                if (isPhoto) {
                    float zoom = photoGamma;
                    int minDim = Math.min(pixToBeChanged.getWidth(), pixToBeChanged.getHeight());
                    try {
                        pix = Enhance.c(null, pixToBeChanged, null, zoom, 0, 255);
                    } catch (OutOfMemoryError e) {
                        pix = null;
                        String errorMessage = ScannerUtils.describeGammaFilter(pixToBeChanged.getWidth(), pixToBeChanged.getHeight(),
                                "Photo", 0, 255, zoom, this);
                        FirebaseCrashlytics.getInstance().recordException(new JotNotException(errorMessage));
                        AnalyticsLogger.logEvent("non_fatal_event_occurred", null, this);
                    }
                } else {
                    pix = getPixFromFilter(pixToBeChanged, selectedFilter, currentLow, currentHigh);
                }
                if (pix != null) {
                    // The source Pix is freed only when the result is a distinct native object, so
                    // a result that shares the same native pix is not freed early.
                    if (pix != pixToBeChanged && pix.getNativePix() != pixToBeChanged.getNativePix())
                        pixToBeChanged.recycle();
                    try {
                        // The flag passed to WriteFile.a is true only for the BW filter.
                        bitmap = WriteFile.a(pix, selectedFilter == Filters.BW);
                        pix.recycle();
                        if (bitmap != null) {
                            return bitmap;
                        } else {
                            FirebaseCrashlytics.getInstance().recordException(new JotNotException(getString(R.string.pix_write_bitmap)));
                            AnalyticsLogger.logEvent("non_fatal_event_occurred", null, this);
                            return null;
                        }
                    } catch (OutOfMemoryError e) {
                        FirebaseCrashlytics.getInstance().recordException(new JotNotException(getString(R.string.pix_write_bitmap)));
                        AnalyticsLogger.logEvent("non_fatal_event_occurred", null, this);
                    }
                } else {
                    // A null result from the filter step still frees the source Pix before null is
                    // returned.
                    pixToBeChanged.recycle();
                }
            } else {
                FirebaseCrashlytics.getInstance().recordException(new JotNotException(getString(R.string.pix_read_bitmap)));
                AnalyticsLogger.logEvent("non_fatal_event_occurred", null, this);
            }
        }
        return null;
    }

    /**
     * Normalizes the background of the image and applies the low/high intensity curve
     * for the COLOR and BW filters. Returns null for any other filter or on failure.
     */
    private Pix getPixFromFilter(Pix pixToBeChanged, Filters filter, float low, float high) {
        // PHOTO, or any other filter, falls through and returns null.
        Pix pix = null;
        switch (filter) {
            case COLOR: {
                int minDim = Math.min(pixToBeChanged.getWidth(), pixToBeChanged.getHeight());
                // Tile size is twice the shorter side divided by 100, truncated, plus 1, so it is
                // always odd: a 1234x1800 page gives 12*2+1 = 25, and a side under 100 gives 1.
                int tileSize = (int) (minDim / 100.0) * 2 + 1;
                Pix normalized;
                try {
                    normalized = AdaptiveMap.a(pixToBeChanged, 3, tileSize, 255);
                    if (normalized == null) {
                        return pix;
                    }
                } catch (OutOfMemoryError e) {
                    String errorMessage = ScannerUtils.describeBackgroundNorm(pixToBeChanged.getWidth(), pixToBeChanged.getHeight(),
                            tileSize, this);
                    FirebaseCrashlytics.getInstance().recordException(new JotNotException(errorMessage));
                    AnalyticsLogger.logEvent("non_fatal_event_occurred", null, this);
                    return pix;
                }
                try {
                    // Gamma is fixed at 1.0 here, and the curve bounds are truncated to ints, so
                    // 42.7 becomes 42.
                    pix = Enhance.c(null, normalized, null, 1.0f, (int) low, (int) high);
                } catch (OutOfMemoryError e) {
                    String errorMessage = ScannerUtils.describeGammaFilter(pixToBeChanged.getWidth(), pixToBeChanged.getHeight(),
                            "Color", low, high, 1.0f, this);
                    FirebaseCrashlytics.getInstance().recordException(new JotNotException(errorMessage));
                    AnalyticsLogger.logEvent("non_fatal_event_occurred", null, this);
                }
                // The intermediate Pix is freed whether or not the curve step succeeded; a failed
                // step leaves pix null.
                normalized.recycle();
                break;
            }
            case BW: {
                int minDim = Math.min(pixToBeChanged.getWidth(), pixToBeChanged.getHeight());
                // Same odd tile size as in the COLOR branch.
                int tileSize = (int) (minDim / 100.0) * 2 + 1;
                Pix normalized;
                try {
                    normalized = AdaptiveMap.a(pixToBeChanged, 3, tileSize, 255);
                    if (normalized == null) {
                        return pix;
                    }
                } catch (OutOfMemoryError e) {
                    String errorMessage = ScannerUtils.describeBackgroundNorm(pixToBeChanged.getWidth(), pixToBeChanged.getHeight(),
                            tileSize, this);
                    FirebaseCrashlytics.getInstance().recordException(new JotNotException(errorMessage));
                    AnalyticsLogger.logEvent("non_fatal_event_occurred", null, this);
                    return pix;
                }
                try {
                    pix = Enhance.c(null, normalized, null, 1.0f, (int) low, (int) high);
                } catch (OutOfMemoryError e) {
                    String errorMessage = ScannerUtils.describeGammaFilter(normalized.getWidth(), normalized.getHeight(),
                            "BW", low, high, 1.0f, this);
                    FirebaseCrashlytics.getInstance().recordException(new JotNotException(errorMessage));
                    AnalyticsLogger.logEvent("non_fatal_event_occurred", null, this);
                    // Returning here skips normalized.recycle(), so the intermediate is not freed on
                    // this path, unlike the COLOR branch.
                    return pix;
                }
                normalized.recycle();
                break;
            }
        }
        return pix;
    }

    /**
     * Called when the COLOR/BW enhancement item is clicked. The filter is applied to the
     * image using the selected low and high intensity values and displayed in the ImageView.
     * <p>
     * Sets the description of filter in Analytics reporting and then changes the filter
     * to change the selected bitmap.
     */
    private void handleBWOrColorClick() {

        //Don't allow filters or controls to respond.
        disableControls();

        // The grid position indexes the curve list of the newly chosen filter, so it must be
        // within that list's size; position 2 takes the third pair.
        int selectedFilterPosition = filterGridViewAdapter.getSelectedPosition();

        ArrayList<Pair<Float, Float>> intensityPairs;
        intensityPairs = getIntensityPairs();
        currentLow = intensityPairs.get(selectedFilterPosition).first;
        currentHigh = intensityPairs.get(selectedFilterPosition).second;
        String filterTitle = selectedFilter.name().toLowerCase();
        Bundle bundle = new Bundle();
        bundle.putString("new_filter", filterTitle);
        AnalyticsLogger.logEvent("filter_changed", bundle, this);
        changeImageFilter(currentLow, currentHigh);
        filterGridViewAdapter.setPositionPressed(selectedFilter);
    }

    /**
     * Returns the High and Low CurvePairs used for filter manipulation based on the filter
     * selected.
     *
     * @return Pair of curves.
     */
    private ArrayList<Pair<Float, Float>> getIntensityPairs() {

        ArrayList<Pair<Float, Float>> curvePairs;
        // PHOTO and any unmatched value fall back to the photo curve points.
        switch (selectedFilter) {
            case PHOTO:
                curvePairs = ScannerUtils.photoCurvePoints();
                break;
            case COLOR:
                curvePairs = ScannerUtils.defaultCurvePoints();
                break;
            case BW:
                curvePairs = ScannerUtils.bwCurvePoints();
                break;
            default:
                curvePairs = ScannerUtils.photoCurvePoints();
        }
        return curvePairs;
    }

    /**
     * Used from worker threads so that the dialog and view changes happen on the UI thread.
     */
    private void callRecoverHandler(FilterRecovery recovery) {

        Message message = Message.obtain();
        message.obj = recovery;
        bitmapRecoveryHandler.sendMessage(message);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Password results are handled first; any other OK result is passed on to this activity's
        // caller, and the activity finishes.
        if (ScannerIntentHelper.handlePasswordResult(this, requestCode, resultCode)) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Uploads the current document to the user's cloud storage account on a background thread.
     */
    private void launchCloudUploadThread() {
        new Thread() {
            @Override
            public void run() {
                // Uploads with the application context, so the thread does not depend on this
                // activity.
                CloudAccountHelper.getInstance(getApplicationContext()).
                        uploadFile(getApplicationContext(), currentDocument);
            }
        }.start();
    }

    private void saveEnhancedImage() {

        new Thread() {
            @Override
            public void run() {
                // Runs on a worker thread under the ScannerFileUtils lock. It reapplies the
                // selected filter to the full enhanced image, either the document's Enhanced page
                // or tempEnhanced.jpg when reprocessing, and writes the result into the Enhanced
                // slot.
                ScannerFileUtils.acquireLock();
                Bitmap bitmap;
                if (!reprocessingState) {
                    File file = currentDocument.getPageFromIndex("Enhanced", currentPageIndex);
                    bitmap = BitmapFileUtils.loadBitmap(file, true, FilterActivity.this);
                } else {
                    File tempUnenhanced = new File(ScanStorage.getInstance().getTempDir(), "tempEnhanced.jpg");
                    bitmap = BitmapFileUtils.loadBitmap(tempUnenhanced, true, FilterActivity.this);
                }
                boolean isPhoto = selectedFilter == Filters.PHOTO;
                if (isPhoto) {
                    // For PHOTO, the gamma is read again from the grid position, so the saved
                    // image uses the brightness currently selected.
                    photoGamma = ScannerUtils.zoomFactorFor(filterGridViewAdapter.getSelectedPosition());
                }
                Bitmap newFilterBitmap = applyFilterToBitmap(bitmap, isPhoto);
                // The source is recycled only when it is not the returned result.
                if (bitmap != null && bitmap != newFilterBitmap && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                // A failed filter leaves the Enhanced page unchanged and shows no dialog; the lock
                // is released and the temp directory deleted either way.
                if (newFilterBitmap != null) {
                    currentDocument.setImageForPage("Enhanced",
                            newFilterBitmap, currentPageIndex,
                            BitmapFileUtils.getCompressionQuality(FilterActivity.this), FilterActivity.this);
                    newFilterBitmap.recycle();
                }
                ScannerFileUtils.fileLock.release();
                deleteTempThread();
            }
        }.start();
    }

    private void startDocumentIntent() {

        //Save the selected filter in Preferences.
        storeCurrentFilter();

        Intent documentIntent;
        //Build the intent that carries the updated MTScanDocument and the index of the page.
        if (!cameFromFax) {
            // Outside fax mode the document screen opens with CLEAR_TOP, so an existing instance
            // in the task comes to the top and the activities above it close. In fax mode a bare
            // intent is returned as the result.
            documentIntent = new Intent(this, MTScanDocumentActivity.class);
            documentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            documentIntent = new Intent();
        }

        ScannerIntentHelper.putDocumentExtra(documentIntent, currentDocument);
        // References to the preview are dropped before the full-resolution filter pass starts.
        filterImageView.setImageBitmap(null);
        if (filterBitmap != null && !filterBitmap.isRecycled()) {
            filterBitmap = null;
        }


        // The background save is not awaited: the next screen or result is sent while it may still
        // be running.
        saveEnhancedImage();

        // scanned_times counts every confirm, including reprocessing.
        SharedPreferences scanCountPreferencesEditor = getSharedPreferences("preferences",
                Context.MODE_PRIVATE);
        int numTimeScanned = scanCountPreferencesEditor.getInt("scanned_times", 0);
        scanCountPreferencesEditor.edit().putInt("scanned_times", numTimeScanned + 1).apply();
        if (!reprocessingState) {
            //Analytics
            if (!addingPage && !JotNotScannerApplication.isDebug) {
                // Analytics are sent only for new pages and non-debug builds, and document_created
                // only when the page is not being added to an existing document.
                Bundle bundle = new Bundle();
                bundle.putInt("value", 1);
                AnalyticsLogger.logEvent("document_created", bundle, this);
            }
            if (!JotNotScannerApplication.isDebug) {
                Bundle bundle = new Bundle();
                bundle.putInt("value", 1);
                AnalyticsLogger.logEvent("pages_added", bundle, this);
            }
        }

        documentIntent.putExtra("updated_index", currentPageIndex);

        // In fax mode, the shared fax flag is set and the document goes back as RESULT_OK.
        // Otherwise the document screen is started, and this activity is not finished here.
        if (cameFromFax) {
            ScannerIntentHelper.isFaxMode = true;
            documentIntent.putExtra("from_fax", true);
            documentIntent.putExtra("document_request", true);
            setResult(RESULT_OK, documentIntent);
            finish();
        } else {
            documentIntent.putExtra("from_filter", true);
            startActivity(documentIntent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        //Restore controls if they were left disabled, e.g. after an error pop-up was cancelled
        if (!phoneInLandScape && !checkView.isEnabled() && !initializing) {
            // Controls are enabled only when views exist, the confirm button shows they are
            // disabled, and the first preview has finished, for example after a cancelled error
            // dialog.
            enableControls();
        }
    }

    //Override onSaveInstanceState so that the selected filter values are retained.
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Skipped when no document was loaded, such as on the phone-landscape path, so onCreate
        // falls back to defaults. Without an adapter, selectedPosition is missing, which also
        // makes the restore use defaults for all four values.
        if (currentDocument != null) {
            savedInstanceState.putFloat("currentLow", currentLow);
            savedInstanceState.putFloat("currentHigh", currentHigh);
            savedInstanceState.putFloat("photoGamma", photoGamma);

            if (filterGridViewAdapter != null) {
                savedInstanceState.putInt("selectedPosition", filterGridViewAdapter.getSelectedPosition());
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the filter choice every time the activity stops, in fax mode as well.
        storeCurrentFilter();
    }
}
