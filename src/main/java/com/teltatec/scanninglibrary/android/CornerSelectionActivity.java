/*
 * Lets the user set the four corners of a page image, rotate it and choose a paper size, then
 * perspective-crops the full-resolution original and passes the result to the filter screen.
 * onCreate routes the launching intent to one of several import paths, and each ends by scaling a
 * bitmap into the image container, which also builds the crop layout from detected, stored or
 * full-image corners. Cropping runs on a worker thread through performCrop,
 * updateImageFromSizeSelection and cropBitmapHandler. Worker threads and main-thread handlers
 * share mutable fields, and originalSemaphore makes a resumed view wait for a pending write of the
 * rotated original.
 */
package com.teltatec.scanninglibrary.android;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.googlecode.fenladex.android.Enhance;
import com.googlecode.fenladex.android.Pix;
import com.googlecode.fenladex.android.Projective;
import com.googlecode.fenladex.android.Pta;
import com.googlecode.fenladex.android.PtaBasic;
import com.googlecode.fenladex.android.ReadFile;
import com.googlecode.fenladex.android.WriteFile;
import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.camera_controls.ScannerCamera2Activity;
import com.teltatec.scanninglibrary.android.camera_controls.ScannerCameraActivity;
import com.teltatec.scanninglibrary.android.crop_utils.CropCoordinator;
import com.teltatec.scanninglibrary.android.crop_utils.CropLayout;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocumentPageHelper;
import com.teltatec.scanninglibrary.android.document_controls.document_json_utils.DocumentPage;
import com.teltatec.scanninglibrary.android.eventtracking.JotNotException;
import com.teltatec.scanninglibrary.android.filter_controls.FilterActivity;
import com.teltatec.scanninglibrary.android.setting_controls.PageSizeControls;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.Semaphore;

import org.opencv.android.AsyncServiceHelper;
import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.StaticHelper;
import org.opencv.core.Core;

import unnamed.PaperSize;
import unnamed.PathBuilder;
import unnamed.AnalyticsLogger;
import unnamed.BitmapFileUtils;
import unnamed.ContourPoint;
import unnamed.ScannerUtils;
import unnamed.ScanStorage;
import unnamed.AppUtils;

/**
 * State here is shared between the UI thread, several short-lived worker threads and Handler
 * callbacks built at construction, so many fields are written on one thread and read on another
 * without locking.
 */
public class CornerSelectionActivity extends AppCompatActivity {

    // Image View State
    private PointF currentImageDimensions;
    /**
     * cornerToggle's tag holds the drawable resource id it currently shows, and
     * cornerToggleListener reads it to decide which set of corners to restore.
     */
    private ImageView imageview, cornerToggle;
    /**
     * Logical rotation of the page in degrees, kept within 0, 90, 180 and 270 by
     * setCurrentRotation; it drives the stored orientation quadrant, the rotation of the chosen
     * corners and the rewrite of the original file.
     */
    private int currentRotation;
    /**
     * Animation angle of the image view, which is not wrapped: three anticlockwise taps give -270,
     * so every animation turns exactly 90 degrees in the tapped direction, starting from
     * previousViewRotation.
     */
    private int currentViewRotation;
    private int previousViewRotation;
    /**
     * Scale the last rotation animation ended on; it becomes the next animation's starting scale
     * and sizes the full-image corners in setFullImageCorners.
     */
    private float previousRotationScale = 1.0f;

    // Handlers
    private Handler bitmapErrorHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // msg.obj must be a BitmapProcesses value, because the retry dialog replays the step
            // it names; imageViewBitmapRunnable, getCroppedBitmap and rotateImage post here.
            BitmapProcesses processes = (BitmapProcesses) msg.obj;
            // The handler is built while the activity is constructed on the main thread, so this
            // UI work runs on the main looper even when a worker thread sent the message.
            progressBar.setVisibility(View.GONE);
            enableButtons();
            // cropCoordinator is still null when the failure happened before any crop layout was
            // built.
            if (cropCoordinator != null) cropCoordinator.setCropEnabled(true);
            showBitmapRecoveryDialog(processes);
            return false;
        }
    });

    // Runnables
    private Runnable imageViewBitmapRunnable = new Runnable() {
        @Override
        public void run() {
            // While paused, the bitmap is left untouched; onResume rebuilds the view through
            // recreateImageViewAfterResume instead.
            if (!offScreen) {
                // The runnable is posted to the image view so it runs after layout; before that,
                // the container size used for scaling is zero.
                scaledForImageView = scaleBitmapToImageView(currentPageBitmap, true);
                if (scaledForImageView != null) {
                    // The camera bitmap is saved as the page's Original on a worker thread, and it
                    // is recycled after saving only when scaling produced a separate copy;
                    // otherwise the same object is now on screen.
                    Bitmap originalBitmap = currentPageBitmap;
                    storeBitmapInDocumentThread("Original", originalBitmap, originalBitmap != scaledForImageView);
                    // From here on currentPageBitmap is the screen-sized copy; the full-resolution
                    // pixels exist only in the saved Original file.
                    currentPageBitmap = scaledForImageView;
                    currentImageDimensions = new PointF(scaledForImageView.getWidth(), scaledForImageView.getHeight());
                } else {
                    // The failure goes through bitmapErrorHandler with SET_VIEW_WITH_BITMAP, so
                    // Retry runs setImageViewFromBitmap again with currentPageBitmap.
                    Message errorMessage = new Message();
                    errorMessage.obj = BitmapProcesses.SET_VIEW_WITH_BITMAP;
                    FirebaseCrashlytics.getInstance().recordException(new JotNotException(getString(R.string.set_bitmap_corner)));
                    AnalyticsLogger.logEvent("non_fatal_event_occurred", null, CornerSelectionActivity.this);
                    bitmapErrorHandler.sendMessage(errorMessage);
                }
            }
        }
    };

    private Runnable newImageUriRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs after the import thread has written the original into the document and set
            // originalBitmapFile; a null file or a paused activity skips the work.
            if (originalBitmapFile != null && !offScreen) {
                scaledForImageView = BitmapFileUtils.readBitmap(originalBitmapFile);
                if (scaledForImageView != null) {
                    Bitmap scaledBitmap = scaleBitmapToImageView(scaledForImageView, true);
                    // If scaling fails, the full-size bitmap is freed before the retry dialog, so
                    // a retry starts again from the file.
                    if (scaledBitmap == null) {
                        scaledForImageView.recycle();
                        scaledForImageView = null;
                        showBitmapRecoveryDialog(BitmapProcesses.SET_VIEW_WITH_URI);
                        return;
                    }
                    // When scaling returns a new bitmap, the full-size decode is freed and only
                    // the displayed copy is kept; when the bitmap already fitted, the same object
                    // is reused and must not be recycled.
                    if (scaledBitmap != scaledForImageView) {
                        scaledForImageView.recycle();
                        scaledForImageView = scaledBitmap;
                    }
                    currentImageDimensions = new PointF(scaledForImageView.getWidth(), scaledForImageView.getHeight());
                    progressBar.setVisibility(View.GONE);
                    enableButtons();
                    // Clearing newImageUri lets onResume hide the progress bar and re-enable the
                    // buttons again.
                    newImageUri = false;
                } else {
                    showBitmapRecoveryDialog(BitmapProcesses.SET_VIEW_WITH_URI);
                    FirebaseCrashlytics.getInstance().recordException(new JotNotException(getString(R.string.set_uri_corner)));
                    AnalyticsLogger.logEvent("non_fatal_event_occurred", null, CornerSelectionActivity.this);
                }
            }
        }
    };

    private Runnable reprocessedFileImageRunnable = new Runnable() {
        @Override
        public void run() {
            // A null currentPageBitmap here means setUpReprocessedImage could not load the page;
            // Retry calls setImageView, which goes back to setUpReprocessedImage while
            // reprocessingState is set.
            if (currentPageBitmap != null && !offScreen) {
                scaledForImageView = scaleBitmapToImageView(currentPageBitmap, true);
                if (scaledForImageView != null) {
                    Bitmap scaledBitmap = scaledForImageView;
                    Bitmap pageBitmap = currentPageBitmap;
                    // The loaded original is replaced by its scaled copy and recycled; the crop
                    // later reads full resolution from the temporary original file instead.
                    if (scaledBitmap != pageBitmap) {
                        pageBitmap.recycle();
                        currentPageBitmap = scaledForImageView;
                    }
                    currentImageDimensions = new PointF(scaledForImageView.getWidth(), scaledForImageView.getHeight());
                } else {
                    showBitmapRecoveryDialog(BitmapProcesses.SET_VIEW_WITH_URI);
                    FirebaseCrashlytics.getInstance().recordException(new JotNotException(getString(R.string.reprocessed_bitmap_failed)));
                    AnalyticsLogger.logEvent("non_fatal_event_occurred", null, CornerSelectionActivity.this);
                }
            } else {
                showBitmapRecoveryDialog(BitmapProcesses.SET_VIEW_WITH_URI);
                FirebaseCrashlytics.getInstance().recordException(new JotNotException(getString(R.string.reprocessed_bitmap_failed)));
                AnalyticsLogger.logEvent("non_fatal_event_occurred", null, CornerSelectionActivity.this);
            }
        }
    };

    // Bitmaps and Files
    private Bitmap scaledForImageView;
    /**
     * File the crop reads full-resolution pixels from: the page's Original in the document, or the
     * temporary tempOriginal.jpg while reprocessing; when null, getCroppedBitmap chooses one of
     * the two.
     */
    private File originalBitmapFile;

    // Booleans
    private boolean offScreen;
    /**
     * Set when the user taps the forward arrow before the original is saved; originalBitmapHandler
     * then starts the crop as soon as the save finishes.
     */
    private boolean waitingForOriginal;
    // Add document state
    private boolean addingPageState;
    /**
     * Page of currentDocument that every read and write here targets; each import path sets it
     * before the image is loaded.
     */
    private int currentPageIndex = 0;
    /**
     * True when contourCorners holds usable corners, from detection or from the document; the
     * corner toggle only switches between detected and full-image corners when it is set.
     */
    private boolean didDetectContour;
    /**
     * Corners in pixels of the displayed image once setContourCorners has converted them from
     * fractions.
     */
    private ArrayList<PointF> contourCorners;

    // Preferences
    private MTScanDocumentPageHelper.PageSize currentSize = MTScanDocumentPageHelper.PageSize.LETTER;

    // Progress Bar and Buttons
    private ProgressBar progressBar;
    private ImageView rotateLeft, rotateRight, backArrow, frontArrow;
    private TextView pageSizeView;

    // Controls
    private CropCoordinator cropCoordinator;
    private PageSizeControls pageSizeControls;
    private ScannerErrorHandler scannerErrorHandler;

    // Corners
    private ArrayList<PointF> originalDetectedPoints = new ArrayList<>();

    // Document
    private MTScanDocument currentDocument;
    /**
     * Corner, size and orientation settings gathered while reprocessing; these go to the filter
     * screen in this object instead of being written into the document.
     */
    private DocumentPage reprocessedPageData;
    /**
     * Gate for the forward arrow outside reprocessing: cropping needs the original on disk, and
     * this becomes true when that save completes.
     */
    private boolean originalSaved;
    /**
     * Set when a document came back from saved state, so the import paths do not add a second page
     * for the same capture.
     */
    private boolean documentWasSaved;

    // Semaphores
    private Semaphore originalSemaphore = new Semaphore(1);

    // Checks
    private boolean cameFromFax;
    /**
     * True while a URI import is running; onResume then leaves the progress bar visible and the
     * buttons disabled.
     */
    private boolean newImageUri;
    /**
     * Reprocessing an existing page: images come from the page's Original, results go to temporary
     * files and reprocessedPageData, and corners are taken from the document instead of being
     * detected.
     */
    private boolean reprocessingState;
    private boolean recreatedCrop;

    // Extras
    private Uri importFileUri;

    // Temp Vars
    private boolean launchingFilterActivity;
    private boolean setDocPoints;
    private boolean phoneInLandscape;
    /**
     * True while the storage permission request is pending, so onResume does not try to rebuild a
     * view that was never loaded.
     */
    private boolean acquiringPermission;

    /**
     * An OK result with this code is the only OK result that neither finishes this activity nor
     * changes its state in onActivityResult.
     */
    private final int ACTIVITY_REQUEST_CODE = 3333;
    /**
     * Permission request code; onRequestPermissionsResult acts only on results carrying it.
     */
    private final int FILE_URI_REQUEST_CODE = 4;

    /**
     * Description of the last computed paper size, written by updateImageFromSizeSelection.
     */
    public static String debugSizeString;
    private CropLayout cropLayout;

    /**
     * Being static, this field is shared by every instance and outlives a recreated activity; it
     * holds in turn the displayed bitmap, the cropped result and the size-adjusted bitmap that is
     * stored.
     */
    public static Bitmap currentPageBitmap;

    /**
     * OpenCV Loading
     */

    private boolean openCVInitialized;
    /**
     * SUCCESS sets openCVInitialized, which decides whether setCropLayout runs corner detection.
     * Each other status either finishes directly or shows a non-cancelable dialog whose only
     * button finishes the activity.
     */
    private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this){
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS: {
                    openCVInitialized = true;
                } break;
                case LoaderCallbackInterface.INCOMPATIBLE_MANAGER_VERSION: {
                    Log.d("OpenCVLoader/BaseLoaderCallback", "OpenCV Manager Service is uncompatible with this app!");

                    // mAppContext is the activity passed to the BaseLoaderCallback constructor, so
                    // the dialog attaches to this screen.
                    AlertDialog mOpenCVErrorDialog = new AlertDialog.Builder(mAppContext).create();
                    mOpenCVErrorDialog.setTitle("OpenCV Manager");
                    mOpenCVErrorDialog.setMessage("OpenCV Manager service is incompatible with this app. Try to update it via Google Play.");
                    mOpenCVErrorDialog.setCancelable(false);
                    mOpenCVErrorDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });

                    mOpenCVErrorDialog.show();
                } break;
                case LoaderCallbackInterface.MARKET_ERROR: {
                    Log.e("OpenCVLoader/BaseLoaderCallback", "Package installation failed!");

                    AlertDialog mOpenCVErrorDialog = new AlertDialog.Builder(mAppContext).create();
                    mOpenCVErrorDialog.setTitle("OpenCV Manager");
                    mOpenCVErrorDialog.setMessage("Package installation failed!");
                    mOpenCVErrorDialog.setCancelable(false);
                    mOpenCVErrorDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });

                    mOpenCVErrorDialog.show();
                } break;
                case LoaderCallbackInterface.INSTALL_CANCELED: {
                    Log.d("OpenCVLoader/BaseLoaderCallback", "OpenCV library instalation was canceled by user");
                    // A cancelled install finishes without a dialog.
                    finish();
                } break;
                default:
                {
                    Log.e("OpenCVLoader/BaseLoaderCallback", "OpenCV loading failed!");

                    AlertDialog mOpenCVErrorDialog = new AlertDialog.Builder(mAppContext).create();
                    mOpenCVErrorDialog.setTitle("OpenCV error");
                    mOpenCVErrorDialog.setMessage("OpenCV was not initialised correctly. Application will be shut down");
                    mOpenCVErrorDialog.setCancelable(false);
                    mOpenCVErrorDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });

                    mOpenCVErrorDialog.show();
                } break;
            }
        }
    };

    /**
     * Activity creation methods
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set before the early returns so the window still has content in fax mode
        // or in phone landscape.
        setContentView(R.layout.activity_mtscan_corner_selection);

        // In fax mode no views, handlers or document are set up; onResume returns early for the
        // same flag.
        if(ScannerIntentHelper.isFaxMode) {
            return;
        }

        // isInMultiWindowMode exists only from API 24, and the version check short-circuits before
        // the call on older devices.
        boolean isInMultiWindowMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode();
        // The assignment inside the condition records the tablet flag as a side effect, and it
        // runs only when the screen is landscape. A phone in landscape outside multi-window
        // returns with every view field null, and onResume skips its work for that case.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !(ScannerIntentHelper.isTablet = getResources().getBoolean(R.bool.isTablet)) && !isInMultiWindowMode) {
            phoneInLandscape = true;
            return;
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();

        imageview = (ImageView) findViewById(R.id.image_preview);

        // A document restored here makes createDocumentIfNeeded mark documentWasSaved instead of
        // creating a new directory.
        if (savedInstanceState != null && savedInstanceState.containsKey("document")) {
            currentDocument = savedInstanceState.getParcelable("document");
        }

        /*
                    Error Handlers for activity
         */

        scannerErrorHandler = new ScannerErrorHandler(this);

        /*
                Check for type of import, process accordingly
         */

        cameFromFax = getPackageName().equals("com.teltatec.jotnotfax.android");

        // Views come first because resolveIntent uses progressBar and imageview. When OpenCV loads
        // directly it is ready before the posted scaling builds the crop layout; if it goes
        // through the manager service and is not ready yet, the layout falls back to full-image
        // corners.
        initializeViews();
        initializeOpenCV();
        resolveIntent();
    }

    private void initializeViews() {
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        rotateLeft = (ImageView) findViewById(R.id.rotate_left);
        rotateRight = (ImageView) findViewById(R.id.rotate_right);
        backArrow = (ImageView) findViewById(R.id.back_arrow);
        frontArrow = (ImageView) findViewById(R.id.front_arrow);
        rotateLeft.setOnTouchListener(rotatedLeftTouchListener);
        rotateRight.setOnTouchListener(rotatedRightTouchListener);
        backArrow.setOnTouchListener(backArrowTouchListener);
        frontArrow.setOnTouchListener(frontArrowTouchListener);
        // In right-to-left layouts the forward button uses the back-arrow drawable.
        if (getResources().getBoolean(R.bool.is_right_to_left)) frontArrow.setImageResource(R.drawable.ic_mtscan_back_arrow);
        if (JotNotScannerApplication.isTestBuild()) {
            frontArrow.setAnimation(null);
        }
        cornerToggle = (ImageView) findViewById(R.id.crop_toggle);
        cornerToggle.setOnClickListener(cornerToggleListener);
        // The container forwards clicks to the same listener, which enlarges the touch target.
        findViewById(R.id.crop_toggle_container).setOnClickListener(cornerToggleListener);
        // The initial tag matches the crop icon, which cornerToggleListener treats as the
        // detected-corners state.
        cornerToggle.setTag(R.drawable.ic_mtscan_crop);
        if (JotNotScannerApplication.isDebug) {
            // Only debug builds get the long press that shows or hides the contour debug image.
            cornerToggle.setOnLongClickListener(contourTestListener);
        }
        // Page size setup reads cameFromFax, which onCreate sets before calling this method.
        setPageSizeControls();
    }

    // Load the OpenCV libraries directly, falling back to the OpenCV Manager service
    private void initializeOpenCV() {
        Log.d("OpenCV/StaticHelper", "Trying to get library list");

        String libs;
        try {
            // The info library supplies a semicolon-separated list of libraries to load; if it
            // cannot be loaded the list is empty and a single library is loaded instead.
            System.loadLibrary("opencv_info");
            libs = StaticHelper.getLibraryList();
        } catch(UnsatisfiedLinkError e1) {
            Log.e("OpenCV/StaticHelper", "OpenCV error: Cannot load info library for OpenCV");
            libs = "";
        }

        Log.d("OpenCV/StaticHelper", "Library list: \"" + libs + "\"");
        Log.d("OpenCV/StaticHelper", "First attempt to load libs");
        Log.d("OpenCV/StaticHelper", "Trying to init OpenCV libs");

        boolean result;
        // Each listed library is loaded, and the results are combined with AND, so one failure
        // makes the whole attempt fail: "a;b" loads true only if both loads succeed.
        if((null != libs) && (libs.length() != 0)) {
            Log.d("OpenCV/StaticHelper", "Trying to load libs by dependency list");
            StringTokenizer splitter = new StringTokenizer(libs, ";");
            result = true;
            while (splitter.hasMoreTokens()) {
                result &= StaticHelper.loadLibrary(splitter.nextToken());
            }
        } else {
            result = StaticHelper.loadLibrary("opencv_java3");
        }

        int initOpenCVLibs_status;
        if (result) {
            Log.d("OpenCV/StaticHelper", "First attempt to load libs is OK");
            String str = System.getProperty("line.separator");
            String[] buildInfoLines = Core.getBuildInformation().split(str);

            for (String buildInfo : buildInfoLines) {
                Log.i("OpenCV/StaticHelper", buildInfo);
            }
            initOpenCVLibs_status = 1;
        } else {
            Log.d("OpenCV/StaticHelper", "First attempt to load libs fails");
            initOpenCVLibs_status = 0;
        }

        // When the direct load fails, the activity binds to the OpenCV manager service. If binding
        // fails, it unbinds and asks for the service to be installed, and the outcome comes back
        // through mLoaderCallback.
        if(initOpenCVLibs_status == 0) {
            AsyncServiceHelper helper = new AsyncServiceHelper("3.1.0", this, mLoaderCallback);

            Intent intent = new Intent("org.opencv.engine.BIND");
            intent.setPackage("org.opencv.engine");
            if(!bindService(intent, helper.mServiceConnection, Context.BIND_AUTO_CREATE)) {
                unbindService(helper.mServiceConnection);
                AsyncServiceHelper.InstallService(this, mLoaderCallback);
            }
        } else {
            // The direct-load path reports success synchronously, so openCVInitialized is already
            // true when resolveIntent runs.
            this.mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
    }

    private void resolveIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // The document is prepared first because most branches below call currentDocument.addPage.
        createDocumentIfNeeded(intent);

        // resolveIntent also runs again after storage permission is granted, so the flag is
        // recomputed here.
        cameFromFax = getPackageName().equals("com.teltatec.jotnotfax.android");

        /*
                Check for type of import, process accordingly
         */

        if (intent.getBooleanExtra("cropped", false)) {
            // Uses the last page's saved Original as the image to show.
            if (recreatedCrop) {
                currentPageIndex = currentDocument.getNumberOfPages() - 1;
                importFileUri = Uri.fromFile(currentDocument.getPageFromIndex("Original", currentPageIndex));
                setImageView(importFileUri);
            } else {
                handleCameraCroppedIntent(intent);
            }
        } else if (intent.getBooleanExtra("pdf_reprocess", false)) {
            handlePDFReprocessingIntent(intent);
        } else if (Intent.ACTION_VIEW.equals(action) || (Intent.ACTION_SEND.equals(action) && type != null)) {
            handleActionIntent(intent, action);
            AnalyticsLogger.logEvent("photo_added", null, this);
            AnalyticsLogger.logEvent("photo_added_import", null, this);
        } else if (intent.getBooleanExtra("add_page", false)) {
            handleAddPageIntent(intent);
        } else if (intent.getBooleanExtra("fromMain", false)) {
            handleFromCameraIntent(intent);
        } else if (intent.getBooleanExtra("reprocessing", false)) {
            handleReprocessedIntent(intent);
        } else if (intent.getBooleanExtra("fax_image", false)) {
            // A restored document already has the page, so another one is added only on a first
            // launch.
            if (!documentWasSaved) {
                currentDocument.addPage();
            }
            importFileUri = Uri.parse(intent.getStringExtra("image_uri"));
            setImageView(importFileUri);
        }
    }

    private void createDocumentIfNeeded(Intent intent) {
        // Add-page and reprocessing intents bring their own document, so no directory is created
        // for them.
        if(!intent.getBooleanExtra("add_page", false) && !intent.getBooleanExtra("reprocessing", false)) {
            try {
                // A non-null document here came from saved state. onRequestPermissionsResult sets
                // it to null before calling resolveIntent, so after a permission grant a fresh
                // directory is created.
                if(currentDocument != null) {
                    documentWasSaved = true;
                } else {
                    initializeDocumentDirectory();
                }
            } catch (IOException e) {
                // On an IOException, currentDocument stays null.
                FirebaseCrashlytics.getInstance().recordException(e);
                AnalyticsLogger.logEvent("non_fatal_event_occurred", null, this);
            }
        }
    }

    private void handleActionIntent(Intent intent, String action) {
        currentDocument.addPage();
        // ACTION_SEND carries the image in EXTRA_STREAM, while ACTION_VIEW carries it as the
        // intent data.
        if (Intent.ACTION_SEND.equals(action)) {
            importFileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        } else {
            importFileUri = intent.getData();
        }
        setImageView(importFileUri);
    }

    private void handleAddPageIntent(Intent intent) {
        // On a fresh launch, the index is the page count before addPage, so it names the new page:
        // a 3-page document gives index 3 and then has 4 pages. A restored document already holds
        // that page, so the index is count minus one.
        if(currentDocument == null) {
            currentDocument = ScannerIntentHelper.getDocumentFromIntent(intent);
            addingPageState = true;
            currentPageIndex = currentDocument.getNumberOfPages();
            currentDocument.addPage();
        } else {
            addingPageState = true;
            currentPageIndex = currentDocument.getNumberOfPages() - 1;
        }
        // reload is true, so the camera bitmap is fetched again instead of reusing
        // currentPageBitmap.
        prepareImageViewFromIntent(intent, true);
    }

    private void handleCameraCroppedIntent(Intent intent) {
        // Extract the original file which the user selected and the bitmap they cropped.

        originalBitmapFile = new File(Uri.parse(intent.getStringExtra("original_uri")).getPath());
        // image_uri is the bitmap already cropped, and original_uri is the uncropped source that
        // later reprocessing can return to.
        currentPageBitmap = BitmapFileUtils.loadBitmap(new File(Uri.parse(intent.getStringExtra("image_uri")).getPath()), true, this);
        // From the camera, the original is copied into a new page of this activity's document and
        // originalBitmapFile then points at that copy; otherwise the document and its last page
        // come from the intent.
        if (intent.hasExtra("fromMain")) {
            currentDocument.addPage();
            currentPageIndex = currentDocument.getNumberOfPages() - 1;
            Bitmap bitmap = BitmapFileUtils.loadBitmap(originalBitmapFile, true, this);
            currentDocument.setImageForPage("Original", bitmap, currentPageIndex, BitmapFileUtils.getCompressionQuality(this), this);
            // The loaded original is recycled once it has been written into the page.
            bitmap.recycle();
            originalBitmapFile = currentDocument.getPageFromIndex("Original", currentPageIndex);
        } else {
            currentDocument = ScannerIntentHelper.getDocumentFromIntent(intent);
            currentPageIndex = currentDocument.getNumberOfPages() - 1;
        }

        // The corners chosen earlier come with the intent, so this path skips the corner screen
        // entirely.
        ArrayList<PointF> corners = intent.getParcelableArrayListExtra("points");
        setupCroppedDocument(corners);
    }

    private void setupCroppedDocument(ArrayList<PointF> corners) {
        if(!reprocessingState) {
            // orderCorners returns the corners as top left, top right, bottom right, bottom left,
            // the order the document stores.
            ArrayList<PointF> orderedCorners = ScannerUtils.orderCorners(corners);
            currentDocument.setCorners(orderedCorners, currentPageIndex);
            currentDocument.setEnhancedOrientation(ScannerUtils.rotationToQuadrant(currentRotation), currentPageIndex);
            PaperSize sizeDimensions = ScannerUtils.pageDimensions(currentSize);
            currentSize.ordinal();
            currentDocument.setPaperSize(sizeDimensions, "inches", currentPageIndex);
        } else {
            // While reprocessing, settings go into a fresh DocumentPage instead of the document.
            reprocessedPageData = new DocumentPage();
            reprocessedPageData.setPaperSize(ScannerUtils.pageDimensions(currentSize));
            reprocessedPageData.setEnhancedOrientation(ScannerUtils.rotationToQuadrant(currentRotation));
        }
        // This resizes the cropped bitmap to the paper's aspect ratio and posts to
        // cropBitmapHandler, which stores it and opens the filter screen.
        updateImageFromSizeSelection();
    }

    public void reloadActivity() {
        // originalBitmapFile is cleared so the next crop picks the file again in getCroppedBitmap.
        currentDocument.reload();
        originalBitmapFile = null;
    }

    private void handleFromCameraIntent(Intent intent) {
        if(!documentWasSaved) currentDocument.addPage();
        prepareImageViewFromIntent(intent, true);
    }

    private void handleReprocessedIntent(Intent intent) {
        currentDocument = ScannerIntentHelper.getDocumentFromIntent(intent);
        // Without a pageIndex extra, the first page is reprocessed.
        currentPageIndex = intent.getIntExtra("pageIndex", 0);
        // The flag must be set before setImageView so that it routes to setUpReprocessedImage.
        reprocessingState = true;
        File file = currentDocument.getPageFromIndex("Original", currentPageIndex);
        importFileUri = Uri.fromFile(file);
        setImageView(importFileUri);
    }

    /**
     * Goes straight to the filter screen for the page without showing corners; the copy to the
     * temporary original runs on a worker thread and is not awaited.
     */
    private void handlePDFReprocessingIntent(Intent intent) {
        currentDocument = ScannerIntentHelper.getDocumentFromIntent(intent);
        currentPageIndex = intent.getIntExtra("pageIndex", 0);
        reprocessingState = true;
        copyReprocessedFile((Handler) null);
        File file = currentDocument.getPageFromIndex("Original", currentPageIndex);
        if(importFileUri != null) {
            importFileUri = Uri.fromFile(file);
        }
        Intent filterIntent = new Intent(this, FilterActivity.class);
        ScannerIntentHelper.putDocumentExtra(filterIntent, currentDocument);
        filterIntent.putExtra("reprocessing", true);
        filterIntent.putExtra("pageIndex", currentPageIndex);
        filterIntent.putExtra("creating_pdf", true);
        // With fax, the filter runs with request code 8877, whose OK result makes onActivityResult
        // finish this activity and pass the data on.
        if(cameFromFax) {
            filterIntent.putExtra("from_fax", true);
            startActivityForResult(filterIntent, 8877);
        } else {
            startActivity(filterIntent);
        }
    }

    private void initializeDocumentDirectory() throws IOException {
        // Tries names until one is free: when the name is taken, nextDocumentName gives the next
        // candidate and the loop repeats.
        boolean regularJotnot = !cameFromFax;
        String baseName = AppUtils.defaultFileName(this);
        boolean createdFile = false;
        File documentsDir = ScanStorage.getInstance().getDocumentsDir();
        File documentDir = null;
        while(!createdFile) {
            String name;
            // The ".jotnot" suffix is added only when the name does not already end with it.
            if (baseName.endsWith(".jotnot")) {
                name = baseName;
            } else {
                name = PathBuilder.withSuffix(baseName, ".jotnot");
            }

            // The fax variant checks for an existing directory itself, while the regular variant
            // asks ScannerFileUtils.documentExists by name.
            if(!regularJotnot) {
                documentDir = new File(documentsDir, name);
                if (documentDir.exists()) {
                    baseName = BitmapFileUtils.nextDocumentName(baseName);
                    continue;
                } else {
                    documentDir.mkdir();
                }
            } else {
                if (ScannerFileUtils.documentExists(name)) {
                    baseName = BitmapFileUtils.nextDocumentName(baseName);
                    continue;
                } else {
                    documentDir = new File(documentsDir, name);
                    documentDir.mkdir();
                }
            }
            createdFile = true;
        }
        // The new document is stamped with the current time as its modified date.
        currentDocument = new MTScanDocument(documentDir, true);
        currentDocument.setModifiedDate(new Date());
    }

    /**
     * Image methods
     */

    private void setImageView(Uri imageUri) {
        // Fresh imports decode and save the URI on a worker thread; reprocessing loads the page's
        // stored Original instead.
        if(!reprocessingState) {
            setNewImageFromUri(imageUri);
        } else {
            setUpReprocessedImage();
        }
    }

    private void prepareImageViewFromIntent(Intent intent, boolean reload) {
        // Camera images arrive as a static bitmap held by the camera activity, chosen by
        // bitmap_camera1; other sources pass a file URI.
        if (intent.getBooleanExtra("is_camera", false)) {
            // When reload is false, as on a retry, a usable currentPageBitmap is kept instead of
            // being fetched again.
            if(reload || currentPageBitmap == null || currentPageBitmap.isRecycled()) {
                if(intent.getBooleanExtra("bitmap_camera1", false)) {
                    currentPageBitmap = ScannerCameraActivity.imageBitmap;
                } else {
                    currentPageBitmap = ScannerCamera2Activity.imageBitmap;
                }
                // If the camera's static bitmap is gone or recycled, the Original already saved
                // for this page is read from disk.
                if(currentPageBitmap == null || currentPageBitmap.isRecycled()) {
                    getIntentBitmapFromFile();
                }
            }
            setImageViewFromBitmap(currentPageBitmap);
        } else {
            importFileUri = Uri.parse(intent.getStringExtra("image_uri"));
            setImageView(importFileUri);
        }
    }

    private void setImageViewFromBitmap(Bitmap importBitmap) {
        // While reprocessing, a copy is written as the temporary original that the crop reads.
        if(reprocessingState){
            storeReprocessedBitmapThread(importBitmap);
        }
        currentPageBitmap = importBitmap;
        // Posted so that scaling runs after the image container has been measured.
        imageview.post(imageViewBitmapRunnable);
    }

    private void getIntentBitmapFromFile() {
        // Loads the page's Original and applies its EXIF rotation; if it cannot be loaded, the
        // failure is reported and the retry dialog replays the intent handling.
        File bitmapFile = currentDocument.getPageImageFile("Original", currentPageIndex);
        currentPageBitmap = BitmapFileUtils.loadBitmap(bitmapFile, true, this);
        if(currentPageBitmap != null) {
            Bitmap rotated = rotateBitmapWithExif(currentPageBitmap, bitmapFile);
            if(rotated != null && rotated != currentPageBitmap) {
                currentPageBitmap.recycle();
                currentPageBitmap = rotated;
            }
        } else {
            FirebaseCrashlytics.getInstance().recordException(new JotNotException(getString(R.string.camera_bitmap_null)));
            AnalyticsLogger.logEvent("non_fatal_event_occurred", null, this);
            showBitmapRecoveryDialog(BitmapProcesses.INTENT_HANDLE);
        }
    }

    // Returns the bitmap rotated by its EXIF orientation, or null if no rotation is needed
    private Bitmap rotateBitmapWithExif(Bitmap bitmap, File bitmapFile) {
        try {
            // An orientation of 0 is treated as no rotation. A null return, also given on
            // IOException, tells callers to keep the bitmap they passed in.
            int exifOrientation = BitmapFileUtils.readExifOrientation(bitmapFile.getPath());
            if (exifOrientation != 0) {
                return BitmapFileUtils.applyExifOrientation(bitmap, exifOrientation);
            }
            return null;
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            AnalyticsLogger.logEvent("non_fatal_event_occurred", null, this);
            return null;
        }
    }

    private void setNewImageFromUri(Uri imageUri) {
        // The screen stays locked with a spinner until the import thread reports back through
        // resultHandler.
        progressBar.setVisibility(View.VISIBLE);
        newImageUri = true;
        disableButtons();

        // When the permission is not granted yet, the method stops here;
        // onRequestPermissionsResult calls resolveIntent again once it is granted.
        if (MTScanPermissionsHandler.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                this, FILE_URI_REQUEST_CODE)) {
            acquiringPermission = false;
        } else {
            acquiringPermission = true;
            return;
        }

        // Runs on the main thread: arg1 below zero shows an import error whose callback finishes
        // the activity, and any other value posts newImageUriRunnable to display the saved
        // original.
        final Handler resultHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.arg1 < 0) {
                    newImageUri = false;
                    scannerErrorHandler.showErrorWithCallback(ScannerErrorHandler.Errors.IMAGE_IMPORT_FAILED, new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            finish();
                            return false;
                        }
                    }));
                } else {
                    imageview.post(newImageUriRunnable);
                }
                return false;
            }
        });

        new Thread() {
            @Override
            public void run() {
                // Resolves the URI to a file on this worker thread so that decoding and saving
                // stay off the UI thread.
                File bitmapFile = BitmapFileUtils.resolveUriToFile(CornerSelectionActivity.this, imageUri);
                if (bitmapFile != null) {
                    FileInputStream fis;
                    try {
                        fis = new FileInputStream(bitmapFile);
                    } catch (IOException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        AnalyticsLogger.logEvent("non_fatal_event_occurred", null, CornerSelectionActivity.this);
                        Message errorMessage = Message.obtain();
                        errorMessage.arg1 = -1;
                        resultHandler.sendMessage(errorMessage);
                        return;
                    }
                    Bitmap originalBitmap = BitmapFactory.decodeStream(fis);
                    // The decoded image is turned upright using EXIF before saving, so the stored
                    // Original and later crops share one orientation.
                    Bitmap saveBitmap = rotateBitmapWithExif(originalBitmap, bitmapFile);
                    if (saveBitmap == null) saveBitmap = originalBitmap;
                    currentDocument.setImageForPage("Original", saveBitmap, currentPageIndex, BitmapFileUtils.getCompressionQuality(CornerSelectionActivity.this), CornerSelectionActivity.this);
                    // Once this is set, a tap on the forward arrow crops immediately instead of
                    // waiting.
                    originalSaved = true;
                    originalBitmapFile = currentDocument.getPageImageFile("Original", currentPageIndex);
                    // The resolved file is deleted once its pixels are stored in the document.
                    ScannerFileUtils.deleteRecursively(bitmapFile);
                    Message successMessage = Message.obtain();
                    successMessage.arg1 = 1;
                    resultHandler.sendMessage(successMessage);
                } else {
                    Message errorMessage = Message.obtain();
                    errorMessage.arg1 = -1;
                    resultHandler.sendMessage(errorMessage);
                }
            }
        }.start();
    }

    /**
     *      Scale Bitmap To Fit The Image Container
     *
     * @param fileBitmap - Bitmap of image from selected path
     * @param setDimensions - Whether to set up the crop layout for the scaled bitmap
     * @return scaledImage - Bitmap scaled to fit the ImageView
     */

    private Bitmap scaleBitmapToImageView(Bitmap fileBitmap, boolean setDimensions) {
        // The container's size is the bound for scaling, which is why callers post this work until
        // after layout.
        FrameLayout imageContainer = (FrameLayout) findViewById(R.id.image_container);
        int maxHeight = imageContainer.getHeight();
        int maxWidth = imageContainer.getWidth();
        Bitmap scaledBitmap = BitmapFileUtils.scaleBitmap(fileBitmap, maxWidth, maxHeight);
        if(scaledBitmap != null) {
            // Clearing the animation drops the fill-after rotation and scale, so a newly set
            // bitmap appears upright.
            imageview.clearAnimation();
            imageview.invalidate();
            imageview.setImageBitmap(scaledBitmap);
            // Passing setDimensions true also rebuilds the crop layout and its corners for the new
            // bitmap size.
            if(setDimensions) setCropLayout(scaledBitmap);
        }
        return scaledBitmap;
    }

    private void setUpReprocessedImage() {
        File reprocessFile = currentDocument.getPageFromIndex("Original", currentPageIndex);
        // Loads the stored Original and applies its EXIF rotation before anything is displayed.
        currentPageBitmap = BitmapFileUtils.loadBitmap(reprocessFile, true, this);
        Bitmap rotationBitmap = rotateBitmapWithExif(currentPageBitmap, reprocessFile);
        // An EXIF-rotated bitmap is written as the temporary original so the crop reads upright
        // pixels; otherwise the stored file is copied there unchanged on a worker thread.
        if(rotationBitmap != null) {
            if(currentPageBitmap != rotationBitmap) {
                currentPageBitmap.recycle();
                currentPageBitmap = rotationBitmap;
            }
            copyReprocessedFile(currentPageBitmap);
        } else {
            copyReprocessedFile((Handler) null);
        }
        // Posted so that scaling to the container runs after layout.
        imageview.post(reprocessedFileImageRunnable);
    }

    private void setCropLayout(Bitmap scaledBitmap) {
        // The default corners cover the whole scaled image in pixels, clockwise from the top left.
        int scaleHeight = scaledBitmap.getHeight();
        int scaleWidth = scaledBitmap.getWidth();

        ArrayList<PointF> defaultCorners = new ArrayList<>();
        defaultCorners.add(new PointF(0, 0));
        defaultCorners.add(new PointF(scaleWidth, 0));
        defaultCorners.add(new PointF(scaleWidth, scaleHeight));
        defaultCorners.add(new PointF(0, scaleHeight));

        cropLayout = (CropLayout) findViewById(R.id.crop_layout);

        /*
                When reprocessing or restoring document points, use the corners stored
                in the document. Otherwise detect the corners if OpenCV is available.
         */

        if(!reprocessingState && !setDocPoints) {
            if(openCVInitialized) {
                setCropLayoutPoints(scaledBitmap, defaultCorners);
            } else {
                didDetectContour = false;
                cropLayout.setImageDimensions(scaledBitmap.getWidth(), scaledBitmap.getHeight());
                cropLayout.setPoints(defaultCorners, false);
            }
        } else {
            setCropLayoutPointsFromDocument(scaledBitmap, defaultCorners);
        }
        // Each call sizes the crop layout to the bitmap and builds a new CropCoordinator.
        setDisplayedLayouts(scaledBitmap);
    }

    // Use the detected contour if it has four valid corners, otherwise the full image
    private void setCropLayoutPoints(Bitmap scaledBitmap, ArrayList<PointF> defaultCorners) {
        // getContourPoints returns ordered corners as fractions of the image, or null when
        // detection found nothing.
        ArrayList<PointF> detectedCorners = getContourPoints(scaledBitmap);
        if (detectedCorners != null) {
            // Detection counts only with exactly four corners, none of them null; anything else
            // falls back to the full image.
            boolean validCorners = detectedCorners.size() == 4;
            if (validCorners) {
                for (PointF corner : detectedCorners) {
                    if (corner == null) {
                        validCorners = false;
                        break;
                    }
                }
            }
            if (validCorners) {
                contourCorners = detectedCorners;
                // setPoints is given the fractions and its returned points become the baseline for
                // logEdgeDistance; setContourCorners then turns the same list into pixels in
                // place, so (0.1, 0.2) on an 800x600 image becomes (80, 120).
                copyPointsToOriginal(cropLayout.setPoints(detectedCorners, scaledBitmap));
                didDetectContour = true;
                setContourCorners(scaledBitmap.getWidth(), scaledBitmap.getHeight());
                AnalyticsLogger.logEvent("edges_detected", null, this);
            } else {
                didDetectContour = false;
                cropLayout.setPoints(defaultCorners, false);
                copyPointsToOriginal(defaultCorners);
            }
        } else {
            didDetectContour = false;
            cropLayout.setPoints(defaultCorners, false);
            copyPointsToOriginal(defaultCorners);
        }
    }

    /**
     * Disables every control touched by bitmap work; enableButtons is its exact inverse.
     */
    private void disableButtons() {
        rotateLeft.setEnabled(false);
        rotateRight.setEnabled(false);
        backArrow.setEnabled(false);
        frontArrow.setEnabled(false);
        cornerToggle.setEnabled(false);
    }

    private void enableButtons() {
        rotateLeft.setEnabled(true);
        rotateRight.setEnabled(true);
        backArrow.setEnabled(true);
        frontArrow.setEnabled(true);
        cornerToggle.setEnabled(true);
    }

    private void adjustPageSizeText(final String labelForSize) {
        // After each layout pass the label shrinks by 1sp until it fits, and the listener then
        // removes itself; a 16sp label that is too wide becomes 15sp and is measured again on the
        // next pass.
        pageSizeView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                float measuredWidth = pageSizeView.getPaint().measureText(labelForSize);
                float availableWidth = pageSizeView.getWidth();
                if(measuredWidth > availableWidth) {
                    // getTextSize is in pixels, so dividing by scaledDensity gives the size in sp
                    // that setTextSize expects.
                    float currentSize = pageSizeView.getTextSize()/getResources().getDisplayMetrics().scaledDensity;
                    pageSizeView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, currentSize - 1);
                    pageSizeView.setText(labelForSize);
                } else {
                    pageSizeView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    /*
        Image Processing Methods
     */

    private void resizeBitmapFromPageAspect(float aspectRatio) {
        // Always reports to cropBitmapHandler: arg1 1 means the resized bitmap is ready to store,
        // and -1 means an OutOfMemoryError stopped the resize.
        final Message msg = Message.obtain();
        msg.arg1 = 1;
        try {
            // resizeToAspect may return the same bitmap, and only a different result replaces and
            // frees the old one.
            Bitmap newBitmap = BitmapFileUtils.resizeToAspect(currentPageBitmap, aspectRatio);
            if(currentPageBitmap != newBitmap) {
                if (currentPageBitmap != null) currentPageBitmap.recycle();
                currentPageBitmap = newBitmap;
            }
        } catch (OutOfMemoryError err) {
            FirebaseCrashlytics.getInstance().recordException(err);
            AnalyticsLogger.logEvent("non_fatal_event_occurred", null, this);
            msg.arg1 = -1;
        }
        cropBitmapHandler.sendMessage(msg);
    }

    private float getImageViewScale() {
        // Returns the factor that fits currentImageDimensions inside the container. With a
        // 1000x800 container, a 1200x600 image gives 1000/1200, about 0.83; 500x400 gives 800/400
        // = 2; 600x200 would be 2400 wide at 800/200 = 4, so it falls back to 1000/600, about
        // 1.67.
        FrameLayout imageLayout = (FrameLayout) findViewById(R.id.image_container);
        int layoutWidth = imageLayout.getWidth();
        int layoutHeight = imageLayout.getHeight();

        /*
            If the image is at least as wide as the layout, fit the image to the layout width.
         */

        if(currentImageDimensions.x >= layoutWidth) {
            return (float) layoutWidth / currentImageDimensions.x;
        } else {

            /*
                Otherwise fit the image to the layout height. If this ratio creates an image
                that is wider than the layout then we need to go with the width ratio.
             */

            float ratio = (float) layoutHeight/currentImageDimensions.y;

            // Width we want
            float maxWidth = layoutWidth;
            // Our currently calculated width
            float currentWidth = ratio*currentImageDimensions.x;

            if(currentWidth > maxWidth) {
                return (float) layoutWidth / currentImageDimensions.x;
            } else {
                return ratio;
            }
        }
    }

    private boolean performCrop(Bitmap originalBitmap) {
        // The full-resolution bitmap is first turned upright using the EXIF data of
        // originalBitmapFile.
        originalBitmap = adjustOriginalBitmap(originalBitmap);

        float scale = getImageViewScale();

        // Get Original Edge Position
        // corners ordered top left, top right, bottom right, bottom left
        ArrayList<PointF> corners = cropLayout.getCorners(true);

        // Rotate selected corners

        rotateSelectedCorners(corners);

        // This method runs on a worker thread and takes its Context from the crop coordinator for
        // strings and logging.
        Context context = cropCoordinator.context;

        // Pass Corners To Bitmap Cropper begin Cropping

        Pix pix, pixResize;
        Bitmap croppedBitmap;

        PointF topLeft = new PointF(corners.get(0).x, corners.get(0).y);
        PointF topRight = new PointF(corners.get(1).x, corners.get(1).y);
        PointF bottomRight = new PointF(corners.get(2).x, corners.get(2).y);
        PointF bottomLeft = new PointF(corners.get(3).x, corners.get(3).y);

        try {
            // An OutOfMemoryError leaves pix null, which is reported and ends in a failed crop.
            pix = ReadFile.readBitmap(originalBitmap);
        } catch (OutOfMemoryError e) {
            pix = null;
        }

        if(pix != null) {
            int pixWidth = pix.getWidth();
            int pixHeight = pix.getHeight();

            float scaledWidth = (float)pixWidth;
            float scaledHeight = (float)pixHeight;

            // The fractions become pixel positions in the original: x 0.25 on a 2000-pixel-wide
            // pix becomes 500.
            topLeft.x *= scaledWidth;
            topLeft.y *= scaledHeight;

            topRight.x *= scaledWidth;
            topRight.y *= scaledHeight;

            bottomRight.x *= scaledWidth;
            bottomRight.y *= scaledHeight;

            bottomLeft.x *= scaledWidth;
            bottomLeft.y *= scaledHeight;

            float pointTopDistance = (float) ScannerFileUtils.distance(topLeft, topRight);
            float pointBottomDistance = (float) ScannerFileUtils.distance(bottomRight, bottomLeft);
            float pointLeftDistance = (float) ScannerFileUtils.distance(topLeft, bottomLeft);
            float pointRightDistance = (float) ScannerFileUtils.distance(topRight, bottomRight);

            // Get the largest distances from each side

            float longXDistance = Math.max(pointTopDistance, pointBottomDistance);
            float longYDistance = Math.max(pointLeftDistance, pointRightDistance);

            // Calculate how much we need to resize the bitmap to preserve the data in the layout

            int cropWidth = (int) longXDistance;
            // dw and dh are how far the output exceeds the source pix in each direction; a
            // 1200-wide crop from a 1000-wide pix gives dw 200.
            int dw = cropWidth - pix.getWidth();
            int cropHeight = (int) longYDistance;
            int dh = cropHeight - pix.getHeight();

            try {
                // Only when the output is larger in some direction is pix replaced by Enhance.a
                // called with those excess amounts; an OutOfMemoryError keeps the earlier pix.
                if (dw > 0 && dh > 0) pix = Enhance.a(pix, 0, dw, 0, dh);
                else if (dw > 0) pix = Enhance.a(pix, 0, dw, 0, 0);
                else if (dh > 0) pix = Enhance.a(pix, 0, 0, 0, dh);
            } catch (OutOfMemoryError e) {
                // Keep the unpadded pix
            }
            // Four source and destination points are paired in top left, top right, bottom right,
            // bottom left order; the destination corners are (0,0), (W,0), (W,H) and (0,H), with W
            // and H the longest sides.
            Pta source = new Pta(4);
            Pta destination = new Pta(4);

            PtaBasic.a(source, topLeft.x, topLeft.y);
            PtaBasic.a(destination, 0, 0);

            PtaBasic.a(source, topRight.x, topRight.y);
            PtaBasic.a(destination, longXDistance, 0);

            PtaBasic.a(source, bottomRight.x, bottomRight.y);
            PtaBasic.a(destination, longXDistance, longYDistance);

            PtaBasic.a(source, bottomLeft.x, bottomLeft.y);
            PtaBasic.a(destination, 0, longYDistance);

            // Rect.contains excludes the right and bottom edges, so the rectangle is one pixel
            // larger: on a 1000-wide pix, x = 1000 counts as inside and 1001 does not.
            int pixWidthBorder = pix.getWidth() + 1;
            int pixHeightBorder = pix.getHeight() + 1;

            Rect pixRect = new Rect(0, 0, pixWidthBorder, pixHeightBorder);

            // Check if any of the points are outside the rect
            // If all of them are inside pass in true

            boolean isInside = true;

            if(!pixRect.contains((int)topLeft.x, (int)topLeft.y)) isInside = false;
            if(!pixRect.contains((int) topRight.x, (int) topRight.y)) isInside = false;
            if(!pixRect.contains((int) bottomRight.x, (int) bottomRight.y)) isInside = false;
            if(!pixRect.contains((int) bottomLeft.x, (int) bottomLeft.y)) isInside = false;

            Pix pixTransform;
            try {
                pixTransform = Projective.a(pix, destination, source, -256, cropWidth, cropHeight, isInside);
            } catch (OutOfMemoryError e) {
                pixTransform = null;
            }

            if(pixTransform == null) {

                // The failure report carries the pix and crop sizes.
                String errMsg = context.getString(R.string.pix_projective_color) + " pix width: " + pix.getWidth() + " pix height: " + pix.getHeight() + " crop width: " + cropWidth + " crop height: " + cropHeight;
                FirebaseCrashlytics.getInstance().recordException(new JotNotException(errMsg));
                AnalyticsLogger.logEvent("non_fatal_event_occurred", null, context);
                pix.recycle();
                croppedBitmap = null;

            } else {

                // The source is recycled only when the transform returned a different native
                // object, so one shared object is never freed twice.
                if(pix.getNativePix() != pixTransform.getNativePix()) {
                    pix.recycle();
                }

                destination.b();
                source.b();

                try {
                    pixResize = Enhance.b(pixTransform, cropWidth, cropHeight);
                } catch (OutOfMemoryError e) {
                    pixResize = null;
                }

                if (pixResize != null) {

                    // The same rule applies to the resized result.
                    if (pixResize.getNativePix() != pixTransform.getNativePix()) {
                        pixTransform.recycle();
                    }

                    try {
                        croppedBitmap = WriteFile.a(pixResize, false);
                    } catch (OutOfMemoryError e) {
                        croppedBitmap = null;
                    }

                    pixResize.recycle();

                    if (croppedBitmap == null) {
                        FirebaseCrashlytics.getInstance().recordException(new JotNotException(context.getString(R.string.pix_write_bitmap)));
                        AnalyticsLogger.logEvent("non_fatal_event_occurred", null, context);
                    }

                } else {
                    String errMsg = context.getString(R.string.pix_crop) + " pix width: " + pixTransform.getWidth() + " pix height: " + pixTransform.getHeight() + " crop width: " + cropWidth + " crop height: " + cropHeight;
                    FirebaseCrashlytics.getInstance().recordException(new JotNotException(errMsg));
                    AnalyticsLogger.logEvent("non_fatal_event_occurred", null, context);
                    croppedBitmap = null;
                }
            }
        } else {
            FirebaseCrashlytics.getInstance().recordException(new JotNotException(context.getString(R.string.pix_read_bitmap)));
            AnalyticsLogger.logEvent("non_fatal_event_occurred", null, context);
            croppedBitmap = null;
        }

        // currentPageBitmap becomes the crop result and is null when any step failed.
        currentPageBitmap = croppedBitmap;

        // The full-resolution input is freed unless it is itself the result.
        if(croppedBitmap != originalBitmap && originalBitmap != null) {
            originalBitmap.recycle();
        }

        boolean success;
        if(currentPageBitmap != null){
            // Store the layout corners as fractions of the displayed image size
            float scaledImageWidth = currentImageDimensions.x * scale;
            float scaledImageHeight = currentImageDimensions.y * scale;
            ArrayList<PointF> layoutPoints = cropCoordinator.cropLayout.getPoints();
            ArrayList<PointF> scaledPercents = new ArrayList<>();
            for (PointF point : layoutPoints) {
                scaledPercents.add(new PointF(point.x / scaledImageWidth, point.y / scaledImageHeight));
            }
            addDocumentValues(scaledPercents);
            // Only a rotated page needs its original file rewritten, and
            // launchOriginalBitmapThread holds originalSemaphore until that write is done.
            if(currentRotation != 0) {
                launchOriginalBitmapThread();
            }
            // This resizes the crop to the paper's aspect ratio and hands it to cropBitmapHandler,
            // which stores it and opens the filter screen.
            updateImageFromSizeSelection();

            ArrayList<PointF> unscaledCorners = cropLayout.getCorners(false);
            logEdgeDistance(unscaledCorners);

            success = true;
        } else {
            success = false;
        }
        return success;
    }

    private void logEdgeDistance(ArrayList<PointF> unscaledCorners) {
        // Sums how far each final corner lies from its detected position: if only one corner moved
        // by (3, 4), the value is 5. Nothing is logged unless both lists have four points, and
        // debug builds skip the event.
        if(originalDetectedPoints != null && originalDetectedPoints.size() == 4 && unscaledCorners.size() == 4) {
            double differenceSum = 0;
            for(int i = 0; i< originalDetectedPoints.size(); i++) {
                PointF originalEdge = originalDetectedPoints.get(i);
                PointF userEdge = unscaledCorners.get(i);
                double xDifference = originalEdge.x - userEdge.x;
                double yDifference = originalEdge.y - userEdge.y;
                double edgeDifference = Math.sqrt(yDifference * yDifference + xDifference * xDifference);
                differenceSum += edgeDifference;
            }
            if(!JotNotScannerApplication.isDebug) {
                Bundle bundle = new Bundle();
                bundle.putDouble("value", differenceSum);
                AnalyticsLogger.logEvent("photo_cropped_2", bundle, this);
            }
        }
    }

    private void launchOriginalBitmapThread() {
        try {
            // The permit is released by updatedOriginalHandler after the write.
            // recreateImageViewAfterResume takes the same permit, so a resume waits for the
            // rotated original.
            originalSemaphore.acquire();
        } catch (InterruptedException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            AnalyticsLogger.logEvent("non_fatal_event_occurred", null, this);
        }
        // The rotation is captured now because resetImageViewValues sets the field to zero when
        // the filter screen opens.
        final int rotation = currentRotation;
        new Thread() {
            @Override
            public void run() {
                if(!reprocessingState) {
                    // Outside reprocessing, the document's Original is loaded, rotated and saved
                    // back in place.
                    rotateDirectoryBitmaps("Original", rotation);
                } else {
                    File inputFile = originalBitmapFile;
                    int rotationValue = rotation;
                    Context context = CornerSelectionActivity.this;
                    Bitmap rotateBitmap;
                    try {
                        // While reprocessing, the temporary original is rewritten under
                        // ScannerFileUtils.writeLock: it is made upright with its EXIF data,
                        // rotated by the captured angle and saved over itself at quality 80.
                        ScannerFileUtils.writeLock.acquire();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    rotateBitmap = BitmapFileUtils.loadBitmap(inputFile, true, context);
                    Bitmap rotatedBackBitmap = ScannerFileUtils.rotateWithExif(rotateBitmap, inputFile);

                    if (rotatedBackBitmap != null) {
                        rotateBitmap.recycle();
                        rotateBitmap = rotatedBackBitmap;
                    }

                    if(rotateBitmap != null) {
                        Bitmap rotatedBitmap = BitmapFileUtils.rotateBitmap(rotateBitmap, rotationValue);
                        if (rotateBitmap != rotatedBitmap) rotateBitmap.recycle();
                        BitmapFileUtils.saveBitmap(inputFile.getParentFile(), rotatedBitmap, inputFile.getName(), 80, context);
                        rotatedBitmap.recycle();
                    }
                    ScannerFileUtils.writeLock.release();
                }
                // The release message is sent even when no bitmap could be loaded, so the permit
                // is never held forever.
                updatedOriginalHandler.sendEmptyMessage(0);
            }
        }.start();
    }

    private void getCroppedBitmap() {
        // Locks the screen; errors unlock it through bitmapErrorHandler, and a successful crop
        // leaves for the filter screen.
        progressBar.setVisibility(View.VISIBLE);
        cropCoordinator.setCropEnabled(false);
        disableButtons();
        new Thread() {
            @Override
            public void run() {
                // When no file was set, the page's Original is used, or the temporary original
                // while reprocessing.
                if(originalBitmapFile == null){
                    if(!reprocessingState) {
                        originalBitmapFile = currentDocument.getPageImageFile("Original", currentPageIndex);
                    } else {
                        originalBitmapFile = new File(ScanStorage.getInstance().getTempDir(), "tempOriginal.jpg");
                    }
                }
                Bitmap inputBitmap = BitmapFileUtils.loadBitmap(originalBitmapFile, true, CornerSelectionActivity.this);
                // A failed load skips the crop, and either failure is offered for retry as
                // CROPPING.
                boolean success = inputBitmap != null && performCrop(inputBitmap);
                if(!success) {
                    Message errorMessage = new Message();
                    errorMessage.obj = BitmapProcesses.CROPPING;
                    bitmapErrorHandler.sendMessage(errorMessage);
                }
            }
        }.start();
    }

    private void addDocumentValues(ArrayList<PointF> scaledCornerPoints) {
        // Outside reprocessing the corners, orientation quadrant and paper size go into the
        // document page; while reprocessing they go into a new reprocessedPageData.
        if(!reprocessingState) {
            currentDocument.setCorners(scaledCornerPoints, currentPageIndex);
            currentDocument.setEnhancedOrientation(ScannerUtils.rotationToQuadrant(currentRotation), currentPageIndex);
            PaperSize sizeDimensions = ScannerUtils.pageDimensions(currentSize);
            currentSize.ordinal();
            currentDocument.setPaperSize(sizeDimensions, "inches", currentPageIndex);
        } else {
            reprocessedPageData = new DocumentPage();
            reprocessedPageData.setCorners(scaledCornerPoints);
            PaperSize sizeDimensions = ScannerUtils.pageDimensions(currentSize);
            reprocessedPageData.setPaperSize(sizeDimensions);
            reprocessedPageData.setEnhancedOrientation(ScannerUtils.rotationToQuadrant(currentRotation));
        }
    }

    private void setContourCorners(int previewWidth, int previewHeight) {
        // Converts contourCorners from fractions to pixels in place, so it must run only once on a
        // list of fractions.
        for(PointF point : contourCorners) {
            point.x *= previewWidth;
            point.y *= previewHeight;
        }
    }

    /*
        Rotate Image Methods
     */

    private void rotateSelectedCorners(ArrayList<PointF> corners) {
        // currentRotation is 0 to 270, so it gives 0 to 3 clockwise quarter turns; at 0 the loop
        // does not run.
        int numberOfQuadrants = currentRotation/90;
        for(int i = 0; i < numberOfQuadrants; i++) {
            rotateUnscaledPoints(corners, currentRotation > 0);
        }
    }

    private void rotateUnscaledPoints(ArrayList<PointF> aspectPoints, boolean isClockwise) {
        // Points are fractions of the image. A clockwise turn maps (0.2, 0.1) to (0.1, 0.8); an
        // anticlockwise turn maps it to (0.9, 0.2).
        for(PointF point : aspectPoints) {
            float unscaledX = point.x;
            float unscaledY = point.y;
            if(isClockwise) {
                /*
                    When rotating clockwise, the y-axis becomes the x-axis while
                    the x-axis becomes the negative y-axis.
                 */
                point.x = unscaledY;
                point.y = 1 - unscaledX;
            } else {
                /*
                    When rotating anti-clockwise, the y-axis becomes the negative x-axis while
                    the x-axis becomes the y-axis
                 */
                point.x = 1 - unscaledY;
                point.y = unscaledX;
            }
        }
    }

    private void rotateImage(final boolean clockwise) {
        // Cropping and buttons stay disabled until the rotation animation ends or the retry dialog
        // is answered.
        if(cropCoordinator != null) {
            cropCoordinator.setCropEnabled(false);
        }

        disableButtons();
        new Thread() {
            @Override
            public void run() {
                // Without a displayed bitmap, nothing changes and the error carries the direction,
                // so Retry repeats the same turn.
                if(scaledForImageView != null) {
                    currentRotation = setCurrentRotation(currentRotation, false, clockwise);
                    currentViewRotation = setCurrentRotation(currentViewRotation, true, clockwise);
                    // A quarter turn swaps width and height, which getImageViewScale then uses to
                    // fit the rotated view.
                    currentImageDimensions = new PointF(currentImageDimensions.y, currentImageDimensions.x);

                    Message successMessage = Message.obtain();
                    // arg1 tells rotateHandler the direction: 1 for clockwise, 0 for
                    // anticlockwise.
                    if(clockwise) {
                        successMessage.arg1 = 1;
                    } else {
                        successMessage.arg1 = 0;
                    }
                    rotateHandler.sendMessage(successMessage);
                } else {
                    Message errorMessage = Message.obtain();
                    if(clockwise) {
                        errorMessage.obj = BitmapProcesses.ROTATING_RIGHT;
                    } else {
                        errorMessage.obj = BitmapProcesses.ROTATING_LEFT;
                    }
                    bitmapErrorHandler.sendMessage(errorMessage);
                }
            }
        }.start();
    }

    private int setCurrentRotation(int rotation, boolean isView, boolean clockwise) {
        // The logical rotation wraps, so 0 turned anticlockwise gives 270 and 270 turned clockwise
        // gives 0. The view rotation keeps counting, so 270 turned clockwise becomes 360 and the
        // animation does not spin back.
        if(!isView) {
            if(rotation == 0 && !clockwise) {
                return 270;
            } else if(rotation == 270 && clockwise) {
                return 0;
            } else if(!clockwise) {
                return rotation - 90;
            } else {
                return rotation + 90;
            }
        } else {
            /*
                The view rotation can be calculated by rotating clockwise and anti-clockwise
                relative to the original 0 degree position
             */
            if(!clockwise) {
                return rotation - 90;
            } else {
                return rotation + 90;
            }
        }
    }

    /*
            Handler Methods
     */

    private AnimationSet createImageViewAnimation(float scale) {
        // Animates from the previous angle and scale to the new ones, then stores the new values
        // as the start of the next animation.
        float fromDegree = previousViewRotation;
        float toDegree = currentViewRotation;
        RotateAnimation imageRotation = new RotateAnimation(fromDegree, toDegree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        previousViewRotation = currentViewRotation;
        float fromX = previousRotationScale;
        float fromY = previousRotationScale;
        float toX = scale;
        float toY = scale;
        ScaleAnimation scaleAnimation = new ScaleAnimation(fromX, toX, fromY, toY, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        previousRotationScale = scale;
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(scaleAnimation);
        set.addAnimation(imageRotation);
        set.setDuration(300);

        // fillAfter keeps the final rotation and scale on the view, because the displayed bitmap
        // itself is never rotated.
        set.setFillAfter(true);
        set.setFillEnabled(true);

        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Controls come back only after the animation has finished.
                cropCoordinator.setCropEnabled(true);
                enableButtons();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        return set;
    }

    // Copy the page's original image to a temporary file
    private void copyReprocessedFile(final Handler finishHandler) {
        // Copies the page's Original to tempOriginal.jpg on a worker thread and points
        // originalBitmapFile at it; finishHandler, when given, is signalled after the copy, or
        // immediately if starting the thread throws.
        try {
            new Thread() {
                @Override
                public void run() {
                    File originalInputFile = currentDocument.getPageFromIndex("Original", currentPageIndex);
                    File tempOriginalFile = new File(ScanStorage.getInstance().getTempDir(), "tempOriginal.jpg");
                    ScannerFileUtils.copyFile(originalInputFile, tempOriginalFile);
                    originalBitmapFile = tempOriginalFile;
                    if(finishHandler != null) finishHandler.sendEmptyMessage(0);
                }
            }.start();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            AnalyticsLogger.logEvent("non_fatal_event_occurred", null, this);
            if(finishHandler != null) finishHandler.sendEmptyMessage(0);
        }
    }

    private void copyReprocessedFile(Bitmap copiedBitmap) {
        // Writes the bitmap synchronously on the calling thread as the temporary original.
        File tempOriginalFile = new File(ScanStorage.getInstance().getTempDir(), "tempOriginal.jpg");
        BitmapFileUtils.saveBitmap(ScanStorage.getInstance().getTempDir(), copiedBitmap, "tempOriginal.jpg", BitmapFileUtils.getCompressionQuality(this), this);
        originalBitmapFile = tempOriginalFile;
    }

    private void resetImageViewValues() {
        // Runs when the filter screen opens, so a return starts upright; by then any rotation is
        // already written into the original file.
        currentRotation = 0;
        currentViewRotation = 0;
        previousViewRotation = 0;
        previousRotationScale = 1.0f;
    }

    private void setDisplayedLayouts(Bitmap scaledBitmap) {

        // The crop layout is the bitmap plus padding on each side: a 600x800 bitmap with 16 pixels
        // of padding gives 632x832, centred in its parent.
        int padding = (int) getResources().getDimension(R.dimen.imagePadding);
        cropLayout.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(scaledBitmap.getWidth() + (2 * padding), scaledBitmap.getHeight() + (2 * padding));
        // -1 is RelativeLayout.TRUE, which turns the centring rule on.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

        cropLayout.setImageDimensions(scaledBitmap.getWidth(), scaledBitmap.getHeight());
        cropLayout.setLayoutParams(layoutParams);
        cropLayout.invalidate();

        RelativeLayout previewContainer = (RelativeLayout) findViewById(R.id.preview_container);
        // A new coordinator is built for each new bitmap size.
        cropCoordinator = new CropCoordinator(cropLayout, previewContainer, this, scaledBitmap.getWidth(), scaledBitmap.getHeight());
    }

    private void setCropLayoutPointsFromDocument(Bitmap scaledBitmap, ArrayList<PointF> defaultCorners) {
        // The stored corners are fractions written by addDocumentValues; without them the full
        // image is used.
        ArrayList<PointF> previousCorners = currentDocument.getPageCorners(currentPageIndex);
        cropLayout.setImageDimensions(scaledBitmap.getWidth(), scaledBitmap.getHeight());
        if(previousCorners == null) {
            cropLayout.setPoints(defaultCorners, false);
            didDetectContour = false;
            copyPointsToOriginal(defaultCorners);
        } else {
            // After setPoints, the same list is converted to pixels in place, and the baseline
            // copy is taken from the converted values.
            cropLayout.setPoints(previousCorners, scaledBitmap);
            contourCorners = previousCorners;
            didDetectContour = true;
            setContourCorners(scaledBitmap.getWidth(), scaledBitmap.getHeight());
            copyPointsToOriginal(contourCorners);
        }
    }

    private ArrayList<PointF> getContourPoints(Bitmap scaledBitmap) {

        /*
                Using OpenCV to detect document corners
         */

        List<ContourPoint> detectedCornerPoints;
        // Debug builds pass contourTestHandler so detection can post its contour image for
        // display.
        if(JotNotScannerApplication.isDebug) {
            detectedCornerPoints = ScannerUtils.detectDocumentCorners(scaledBitmap, contourTestHandler);
        } else {
            detectedCornerPoints = ScannerUtils.detectDocumentCorners(scaledBitmap, null);
        }
        ArrayList<PointF> percentagePoints = new ArrayList<>();
        if (detectedCornerPoints != null) {
            for (ContourPoint matPoint : detectedCornerPoints) {
                // Detected coordinates are multiplied by 8 and divided by the bitmap size: (50,
                // 30) on an 800x600 bitmap gives (400, 240), then (0.5, 0.4).
                float cornerWidth = ((float) matPoint.x)*8;
                float cornerHeight = ((float) matPoint.y)*8;

                /*
                The detected points are larger than the bitmap scale that we pass into the ImageView.
                Here we are converting those points to a percentage value based off the bitmap scale.
                 */

                float unscaledWidth = cornerWidth/(float)scaledBitmap.getWidth();
                float unscaledHeight = cornerHeight/(float)scaledBitmap.getHeight();

                /*
                    There is no guarantee that the order of the corner points is sequential.
                    The order rectangle points is Top Left, Top Right, Bottom Right and finally Bottom Left.
                 */

                percentagePoints.add(new PointF(unscaledWidth, unscaledHeight));
            }
            // A null detection returns null, and the caller then falls back to the full image.
            return ScannerUtils.orderCorners(percentagePoints);
        } else {
            return null;
        }
    }

    private void setPageSizeControls() {
        pageSizeControls = new PageSizeControls(this);
        pageSizeView = (TextView) findViewById(R.id.page_size);
        // Only the non-fax variant lets the user open the page size dialog.
        if(!cameFromFax) pageSizeView.setOnTouchListener(pageSizeTouchListener);
        String pageSizeLabel = pageSizeControls.savedPageSizeLabel(cameFromFax);
        pageSizeView.setText(pageSizeLabel);
        // The saved label decides currentSize, which is used when the crop happens.
        currentSize = pageSizeControls.pageSizeForLabel(pageSizeLabel);

        ScannerIntentHelper.isTablet = getResources().getBoolean(R.bool.isTablet);
        // On phones, a label that does not fit is shrunk by adjustPageSizeText.
        if(!ScannerIntentHelper.isTablet) adjustPageSizeText(pageSizeLabel);
    }

    // Crop The Image To The Size Selected By The User

    private void updateImageFromSizeSelection() {

        /*
                Calculate the ratio between the bitmap width and height.
         */

        float bitmapHeight = currentPageBitmap.getHeight();
        float bitmapWidth = currentPageBitmap.getWidth();

        float aspectRatio = bitmapWidth/bitmapHeight;

        /*
                If the aspect ratio is greater than 1, the page is landscape.
                Check against that option here.
         */

        PaperSize sizeDimensions;
        // AUTO derives a size from the ratio through ScannerUtils.setPaperSizeForRatio; while
        // reprocessing, the result is also kept in reprocessedPageData.
        if(currentSize == MTScanDocumentPageHelper.PageSize.AUTO) {
            sizeDimensions = ScannerUtils.setPaperSizeForRatio(currentDocument, currentPageIndex, aspectRatio);
            if(reprocessingState) {
                reprocessedPageData.setPaperSize(sizeDimensions);
            }
        } else if(currentSize == MTScanDocumentPageHelper.PageSize.RECEIPT_NARROW ||
                currentSize == MTScanDocumentPageHelper.PageSize.RECEIPT_WIDE) {
            // Receipts keep their width and take their length from the bitmap
            boolean sizedByRatio = aspectRatio > 1;
            if(!reprocessingState) {
                sizeDimensions = currentDocument.getPageSize(currentPageIndex);

                // Receipts keep their stored width and take the other side from the image: with
                // width 3 and ratio 2 the page becomes 6 by 3; with ratio 0.5 it becomes 3 by 6.
                if(sizedByRatio) {
                    float heightDimension = sizeDimensions.width;
                    sizeDimensions.width = heightDimension * aspectRatio;
                    sizeDimensions.height = heightDimension;
                } else {
                    sizeDimensions.height = sizeDimensions.width / aspectRatio;
                }

                currentDocument.setPaperSize(sizeDimensions, "inches", currentPageIndex);
            } else {
                // While reprocessing, a narrow receipt starts from its standard size with the
                // height set to 5, and a wide receipt is sized from the ratio as above.
                if (currentSize == MTScanDocumentPageHelper.PageSize.RECEIPT_NARROW) {
                    sizeDimensions = ScannerUtils.pageDimensions(currentSize);
                    sizeDimensions.height = 5.0f;
                    ScannerUtils.swapDimensions(sizeDimensions, sizedByRatio);
                } else {
                    sizeDimensions = ScannerUtils.pageDimensions(MTScanDocumentPageHelper.PageSize.RECEIPT_WIDE);
                    if (sizedByRatio) {
                        float heightDimension = sizeDimensions.width;
                        sizeDimensions.width = heightDimension * aspectRatio;
                        sizeDimensions.height = heightDimension;
                    } else {
                        sizeDimensions.height = sizeDimensions.width / aspectRatio;
                    }
                }
                reprocessedPageData.setPaperSize(sizeDimensions);
            }

        } else {
            boolean sizedByRatio = aspectRatio > 1;

            // Fixed sizes are swapped for landscape crops: 8.5 by 11 with a ratio of 1.3 becomes
            // 11 by 8.5.
            sizeDimensions = ScannerUtils.pageDimensions(currentSize);

            // Landscape pages swap the page width and height
            if(sizedByRatio) {
                float oldWidth = sizeDimensions.width;
                sizeDimensions.width = sizeDimensions.height;
                sizeDimensions.height = oldWidth;
            }
        }

        // When the crop layout's checkIfWidthLongest returns true, the size is made to have width
        // at least equal to height.
        if(cropLayout != null && cropLayout.checkIfWidthLongest()) {
            if (sizeDimensions.width < sizeDimensions.height) {
                float oldWidth = sizeDimensions.width;
                sizeDimensions.width = sizeDimensions.height;
                sizeDimensions.height = oldWidth;
            }
        }

        // The bitmap is then resized to the paper's own ratio; 11 by 8.5 gives about 1.294.
        aspectRatio = sizeDimensions.width/sizeDimensions.height;
        debugSizeString = currentSize.name() + ": width(in): " + sizeDimensions.width + " height(in): " + sizeDimensions.height;
        resizeBitmapFromPageAspect(aspectRatio);
    }

    private void showDiscardDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.delete_page_message));
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                discardCurrentPage();
                finish();
            }
        });

        // The dialog is not shown on a finishing activity.
        if(!isFinishing()) {
            builder.show();
        }
    }

    private void discardCurrentPage() {
        if(scaledForImageView != null) scaledForImageView.recycle();
        if(currentPageBitmap != null && !currentPageBitmap.isRecycled()) currentPageBitmap.recycle();
        // When adding a page, only that page is removed; otherwise the document's whole file is
        // deleted.
        if(addingPageState) {
            originalBitmapFile = null;
            if(currentDocument != null) currentDocument.removePageAtIndex(currentPageIndex);
        } else {
            originalBitmapFile = null;
            if(currentDocument != null) ScannerFileUtils.deleteRecursively(currentDocument.getDocumentFile());
        }
        // The view is cleared before it is hidden so it never draws one of the bitmaps recycled
        // above.
        if(imageview != null) {
            imageview.setImageBitmap(null);
            imageview.setImageDrawable(null);
            imageview.setVisibility(View.GONE);
        }
        if(cropLayout != null) cropLayout.setVisibility(View.GONE);
    }

    private void showBitmapRecoveryDialog(BitmapProcesses process) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        // Reprocessing failures get their own message; every other step shares the generic one.
        if(process == BitmapProcesses.REPROCESSING_PAGE) {
            builder.setMessage(getString(R.string.reprocessing_page_retry_error));
        } else {
            builder.setMessage(getString(R.string.retrieve_bitmap_error));
        }
        builder.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Retry replays the step named by the enum; IMPORTING and any unlisted value just
                // close the dialog.
                switch (process) {
                    case ROTATING_LEFT:
                        rotateImage(false);
                        break;
                    case ROTATING_RIGHT:
                        rotateImage(true);
                        break;
                    case CROPPING:
                        getCroppedBitmap();
                        break;
                    case ACTIVITY_RESUMED:
                        recreateImageViewAfterResume();
                        break;
                    case INTENT_HANDLE:
                        prepareImageViewFromIntent(getIntent(), false);
                        break;
                    case SET_VIEW_WITH_BITMAP:
                        setImageViewFromBitmap(currentPageBitmap);
                        break;
                    case SET_VIEW_WITH_URI:
                        setImageView(importFileUri);
                        break;
                    case REPROCESSING_PAGE:
                        recreateImageViewAfterResume();
                        break;
                    default:
                        break;
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel leaves only the back arrow enabled, so the user can still leave the
                // screen.
                disableButtons();
                backArrow.setEnabled(true);
                dialog.dismiss();
            }
        });
        // The dialog cannot be dismissed without choosing Retry or Cancel.
        builder.setCancelable(false);

        if(!isFinishing()) {
            builder.show();
        }
    }

    /*
            Copy Corner Points So They Wont Shift When Users Take Action
     */

    private void copyPointsToOriginal(ArrayList<PointF> sourcePoints) {
        // Deep copies the points, so later in-place conversion or rotation of the source list
        // leaves the baseline used by logEdgeDistance unchanged.
        originalDetectedPoints = new ArrayList<>();
        for(PointF pointF : sourcePoints) {
            originalDetectedPoints.add(new PointF(pointF.x, pointF.y));
        }
    }

    private Bitmap adjustOriginalBitmap(Bitmap inputBitmap) {
        // Applies the EXIF rotation of originalBitmapFile and frees the input only when a new
        // bitmap replaced it.
        Bitmap rotatedBitmap = rotateBitmapWithExif(inputBitmap, originalBitmapFile);
        if(rotatedBitmap != null && inputBitmap != rotatedBitmap) {
            inputBitmap.recycle();
            inputBitmap = rotatedBitmap;
        }
        return inputBitmap;
    }

    /*
            Saving Bitmap To Document
     */

    // Store the cropped bitmap to the document

    private void storeBitmapInDocument(final Bitmap bitmap) {
        new Thread() {
            @Override
            public void run() {
                // Outside reprocessing, the same bitmap is written as both the Enhanced and the
                // Display image of the page; while reprocessing it goes to tempEnhanced.jpg
                // instead.
                if (!reprocessingState) {
                    ScannerFileUtils.acquireLock();
                    currentDocument.setImageForPage("Enhanced", bitmap, currentPageIndex, BitmapFileUtils.getCompressionQuality(CornerSelectionActivity.this), CornerSelectionActivity.this);
                    currentDocument.setImageForPage("Display", bitmap, currentPageIndex, BitmapFileUtils.getCompressionQuality(CornerSelectionActivity.this), CornerSelectionActivity.this);
                    ScannerFileUtils.fileLock.release();
                } else {
                    BitmapFileUtils.saveBitmap(ScanStorage.getInstance().getTempDir(), bitmap, "tempEnhanced.jpg", BitmapFileUtils.getCompressionQuality(CornerSelectionActivity.this), CornerSelectionActivity.this);
                }
            }
        }.start();
    }

    // Store a bitmap in the given page directory, then notify that the original was saved

    private void storeBitmapInDocumentThread(final String subDirectoryName, final Bitmap bitmap, final boolean recycleAfterSave) {
        new Thread() {
            @Override
            public void run() {
                // recycleAfterSave is true only when the bitmap is no longer on screen; the save
                // is followed by a message to originalBitmapHandler.
                currentDocument.setImageForPage(subDirectoryName, bitmap, currentPageIndex, BitmapFileUtils.getCompressionQuality(CornerSelectionActivity.this), CornerSelectionActivity.this);
                if (recycleAfterSave) {
                    bitmap.recycle();
                }
                originalBitmapHandler.sendEmptyMessage(0);
            }
        }.start();
    }

    // Save the bitmap as the temporary original used while reprocessing

    private void storeReprocessedBitmapThread(final Bitmap bitmap) {
        new Thread() {
            @Override
            public void run() {
                // Saves the temporary original the reprocessing crop reads, without waiting or
                // signalling completion.
                BitmapFileUtils.saveBitmap(ScanStorage.getInstance().getTempDir(), bitmap, "tempOriginal.jpg", BitmapFileUtils.getCompressionQuality(CornerSelectionActivity.this), CornerSelectionActivity.this);
            }
        }.start();
    }

    /*
            Save the document state
     */

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The document travels in the saved state and is read back in onCreate under the same key.
        if(currentDocument != null) savedInstanceState.putParcelable("document", currentDocument);
        super.onSaveInstanceState(savedInstanceState);
    }

    // Hide the crop layout while off screen
    @Override
    public void onPause() {
        super.onPause();
        // offScreen makes the posted runnables skip their work and tells onResume to rebuild the
        // view.
        offScreen = true;

        if(cropLayout != null) cropLayout.setVisibility(View.GONE);

        // Rotation state is reset only when the pause comes from opening the filter screen.
        if (launchingFilterActivity) {
            resetImageViewValues();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fax mode never initialised the views, so nothing is resumed.
        if(ScannerIntentHelper.isFaxMode) {
            return;
        }

        launchingFilterActivity = false;

        if(imageview != null) {
            imageview.setVisibility(View.VISIBLE);
        }

        // A phone in landscape has no views, and a pending permission has no image yet, so both
        // skip the rebuild.
        if(!phoneInLandscape && !acquiringPermission) {

            // The rebuild is asynchronous and leaves offScreen set until it completes, so the
            // three checks below apply only to a resume without a prior pause.
            if (offScreen) {
                recreateImageViewAfterResume();
            }

            if (cropLayout != null && !offScreen) cropLayout.setVisibility(View.VISIBLE);
            if (cropCoordinator != null && !offScreen) cropCoordinator.setCropEnabled(true);
            if (progressBar != null && !offScreen && !newImageUri)
                progressBar.setVisibility(View.GONE);
            // Buttons stay disabled while a URI import is still running.
            if (!newImageUri) enableButtons();
        }
    }

    /**
     * Each value names the step the recovery dialog replays on Retry.
     */
    public enum BitmapProcesses {
        IMPORTING,
        ROTATING_RIGHT,
        ROTATING_LEFT,
        CROPPING,
        ACTIVITY_RESUMED,
        INTENT_HANDLE,
        SET_VIEW_WITH_BITMAP,
        SET_VIEW_WITH_URI,
        REPROCESSING_PAGE
    }

    /*
            Activity Result Methods
     */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Password results are handled first and end processing here.
        if (ScannerIntentHelper.handlePasswordResult(this, requestCode, resultCode)) {
            return;
        }

        if (resultCode == RESULT_OK) {
            // For request 1456, a closed or deleted document passes its result up and finishes;
            // otherwise the next page index is selected and the screen switches to adding pages.
            if (requestCode == 1456) {
                offScreen = false;
                /*
                    If the document was closed or deleted, pass the result on and finish.
                 */
                if (data.hasExtra("document_closed") || data.hasExtra("document_deleted")) {
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    currentPageIndex++;
                    addingPageState = true;
                }
            } else if (requestCode == 8877) {
                // Request 8877 is the fax filter; its OK result finishes this activity with the
                // same data.
                setResult(RESULT_OK, data);
                finish();
            } else {
                if (requestCode != ACTIVITY_REQUEST_CODE) {
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        } else {
            // Results other than OK go only to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /*
        ActionBar
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_mtscan_preview, menu);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Empty results, such as a cancelled request, count as a denial.
        boolean grantedPermission = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if(grantedPermission) {
            if(requestCode == FILE_URI_REQUEST_CODE) {
                AnalyticsLogger.logEvent("user_gave_storage_permission", null, this);
                // After initialising storage, the document is set to null so resolveIntent creates
                // a new directory and runs the import again.
                JotNotScannerApplication.get().initializeDocumentStorage();
                currentDocument = null;
                resolveIntent();
            }
        } else {
            if(requestCode == FILE_URI_REQUEST_CODE) {
                // On denial only the back arrow stays enabled; the error handler is created here
                // if onCreate did not create one.
                disableButtons();
                backArrow.setEnabled(true);
                if (scannerErrorHandler == null) scannerErrorHandler = new ScannerErrorHandler(this);
                scannerErrorHandler.showError(ScannerErrorHandler.Errors.PERMISSION_DENIED_ACQUIRING_IMAGE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // New captures ask before discarding; reprocessing frees its bitmaps and finishes without
        // touching the document.
        if(!reprocessingState) {
            showDiscardDialog();
        } else {
            if(scaledForImageView != null && !scaledForImageView.isRecycled()) scaledForImageView = null;
            if(currentPageBitmap != null && !currentPageBitmap.isRecycled()) {
                currentPageBitmap.recycle();
                currentPageBitmap = null;
            }
            if(imageview != null) imageview.setImageBitmap(null);
            finish();
        }
    }

    /**
     *      Recreate Image After Resume
     */

    private void recreateImageViewAfterResume() {

        // Runs on the main thread after the worker has taken originalSemaphore, so any
        // rotated-original write has finished before the view is checked.
        Handler finishedLoadHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // If the view still holds a live bitmap, it is just shown again with its crop
                // layout.
                BitmapDrawable drawable = (BitmapDrawable) imageview.getDrawable();
                Bitmap bitmap;
                if (drawable != null) {
                    bitmap = drawable.getBitmap();
                } else {
                    bitmap = null;
                }
                boolean bitmapValid = bitmap != null && !bitmap.isRecycled();
                if (bitmapValid) {
                    progressBar.setVisibility(View.GONE);
                    if(cropLayout != null) cropLayout.setVisibility(View.VISIBLE);
                    if(cropCoordinator != null) cropCoordinator.setCropEnabled(true);
                } else {
                    // Otherwise the view is rebuilt from originalBitmapFile when that file holds a
                    // readable image.
                    boolean validFile = originalBitmapFile != null && BitmapFileUtils.isValidImage(originalBitmapFile);
                    if(validFile) {
                        progressBar.setVisibility(View.GONE);
                        recreateImageViewBitmap();
                    } else {
                        // With neither bitmap nor file, the retry dialog opens; while
                        // reprocessing, the temporary original is copied again first and the
                        // dialog opens after the copy.
                        imageview.setImageBitmap(null);
                        if(!reprocessingState) {
                            progressBar.setVisibility(View.GONE);
                            showBitmapRecoveryDialog(BitmapProcesses.ACTIVITY_RESUMED);
                        } else {
                            Handler reprocessingErrorHandler = new Handler(new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    progressBar.setVisibility(View.GONE);
                                    showBitmapRecoveryDialog(BitmapProcesses.REPROCESSING_PAGE);
                                    return false;
                                }
                            });
                            copyReprocessedFile(reprocessingErrorHandler);
                        }
                    }
                }
                offScreen = false;
                // Returns the permit taken by the worker thread, so later rotations and resumes
                // can proceed.
                originalSemaphore.release();
                return false;
            }
        });

        progressBar.setVisibility(View.VISIBLE);

        new Thread() {
            @Override
            public void run() {
                try {
                    originalSemaphore.acquire();
                } catch (InterruptedException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    AnalyticsLogger.logEvent("non_fatal_event_occurred", null, CornerSelectionActivity.this);
                }
                finishedLoadHandler.sendEmptyMessage(0);
            }
        }.start();
    }

    private void recreateImageViewBitmap() {
        Bitmap originalBitmap = BitmapFileUtils.readBitmap(originalBitmapFile);
        // A null cropLayout means no layout was built yet, so setDocPoints makes setCropLayout use
        // the corners stored in the document; an existing layout keeps its current points.
        if(cropLayout == null) {
            setDocPoints = true;
            scaledForImageView = scaleBitmapToImageView(originalBitmap, true);
            setDocPoints = false;
        } else {
            cropLayout.setVisibility(View.VISIBLE);
            cropCoordinator.setCropEnabled(true);
            scaledForImageView = scaleBitmapToImageView(originalBitmap, false);
        }

        // A failed rescale opens the retry dialog; otherwise the full-size decode is freed unless
        // it is the bitmap now shown.
        if(scaledForImageView == null) {
           showBitmapRecoveryDialog(BitmapProcesses.ACTIVITY_RESUMED);
        } else {
            currentImageDimensions = new PointF(scaledForImageView.getWidth(), scaledForImageView.getHeight());
            if (originalBitmap != scaledForImageView && originalBitmap != null && !originalBitmap.isRecycled()) {
                originalBitmap.recycle();
            }
        }
    }

    /**
     *  Rotate The Document Bitmaps
     *
     *  This method should always be called in a non-ui thread
     *  @param subDirectoryName - The page image directory to rotate.
     *  @param rotation - The rotation in degrees.
     * */

    private void rotateDirectoryBitmaps(String subDirectoryName, int rotation) {
        // A zero rotation leaves the file untouched; otherwise the page image is loaded, rotated
        // and saved back into the same page slot.
        if(rotation == 0) return;
        Bitmap rotatedBitmap;
        File bitmapFile = currentDocument.getPageImageFile(subDirectoryName, currentPageIndex);
        Bitmap bitmap = BitmapFileUtils.loadBitmap(bitmapFile, true, this);
        if (bitmap != null) {
            rotatedBitmap = BitmapFileUtils.rotateBitmap(bitmap, rotation);
            if (rotatedBitmap != null) {

                if (rotatedBitmap != bitmap) {
                    bitmap.recycle();
                }

                // The source was recycled above only if rotation produced a new bitmap, and the
                // rotated one is freed after saving.
                currentDocument.setImageForPage(subDirectoryName, rotatedBitmap, currentPageIndex, BitmapFileUtils.getCompressionQuality(CornerSelectionActivity.this), CornerSelectionActivity.this);

                rotatedBitmap.recycle();
            }
        }
    }

    /*
             Set the rotate and next buttons to listen for user interaction
     */

    private View.OnTouchListener rotatedLeftTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The button is highlighted on press and acts on release; returning true keeps the
            // gesture, so ACTION_UP arrives here.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setBackgroundColor(ContextCompat.getColor(CornerSelectionActivity.this, R.color.blue_500));
                    break;
                case MotionEvent.ACTION_UP:
                    v.setBackgroundColor(ContextCompat.getColor(CornerSelectionActivity.this, R.color.grey_800));
                    rotateImage(false);
                    break;
            }

            return true;

        }
    };

    private View.OnTouchListener rotatedRightTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Same press handling as the left rotation, turning clockwise on release.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setBackgroundColor(ContextCompat.getColor(CornerSelectionActivity.this, R.color.blue_500));
                    break;
                case MotionEvent.ACTION_UP:
                    v.setBackgroundColor(ContextCompat.getColor(CornerSelectionActivity.this, R.color.grey_800));
                    rotateImage(true);
                    break;

            }

            return true;

        }
    };

    private View.OnTouchListener pageSizeTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The page size dialog returns the chosen label through labelHandler as msg.obj.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setBackgroundColor(ContextCompat.getColor(CornerSelectionActivity.this, R.color.blue_500));
                    break;
                case MotionEvent.ACTION_UP:
                    v.setBackgroundColor(ContextCompat.getColor(CornerSelectionActivity.this, R.color.grey_800));
                    Handler labelHandler = new Handler(new Handler.Callback() {

                        @Override
                        public boolean handleMessage(Message msg) {
                            String labelForSize = (String) msg.obj;
                            // Only currentSize changes here; the new size takes effect at the next
                            // crop.
                            currentSize = pageSizeControls.pageSizeForLabel(labelForSize);

                            // The text size is first reset from the dimension resource, converted
                            // from pixels to sp, so a label shrunk earlier can grow again.
                            float currentDensity = getResources().getDisplayMetrics().scaledDensity;
                            float newTextSize = getResources().getDimension(R.dimen.page_size_text);
                            float currentTextSize = newTextSize/currentDensity;
                            pageSizeView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, currentTextSize);
                            pageSizeView.setText(labelForSize);

                            if(!ScannerIntentHelper.checkIsTablet(CornerSelectionActivity.this)) adjustPageSizeText(labelForSize);

                            // The analytics event carries the enum name in lower case, so it does
                            // not depend on the language of the label.
                            String unLocalizedLabel = currentSize.name().toLowerCase();
                            Bundle eventBundle = new Bundle();
                            eventBundle.putString("new_page_size", unLocalizedLabel);
                            AnalyticsLogger.logEvent("page_size_changed", eventBundle, CornerSelectionActivity.this);

                            return false;
                        }
                    });
                    pageSizeControls.showPageSizeDialog(labelHandler, cameFromFax);
                    break;
            }

            return true;

        }
    };

    private View.OnTouchListener backArrowTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Releasing the back arrow behaves like the system back key.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setBackgroundColor(ContextCompat.getColor(CornerSelectionActivity.this, R.color.blue_500));
                    break;
                case MotionEvent.ACTION_UP:
                    v.setBackgroundColor(ContextCompat.getColor(CornerSelectionActivity.this, R.color.grey_800));
                    onBackPressed();
                    break;

            }

            return true;

        }
    };

    private View.OnTouchListener frontArrowTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setBackgroundColor(ContextCompat.getColor(CornerSelectionActivity.this, R.color.blue_500));
                    break;
                case MotionEvent.ACTION_UP:
                    v.setBackgroundColor(ContextCompat.getColor(CornerSelectionActivity.this, R.color.grey_800));
                    // Wait for the original image to be saved before cropping
                    if(!reprocessingState && !originalSaved) {
                        // originalBitmapHandler starts the crop when the save completes; the
                        // spinner shows meanwhile.
                        waitingForOriginal = true;
                        progressBar.setVisibility(View.VISIBLE);
                    } else {
                        getCroppedBitmap();
                    }
                    AnalyticsLogger.logEvent("process_tapped", null, CornerSelectionActivity.this);
                    break;
            }
            return true;
        }
    };

    private View.OnClickListener cornerToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The toggle does nothing until an image is displayed.
            if(scaledForImageView != null) {
                // With detected corners, the tag flips between the detected corners and the full
                // image; without detection, each tap resets to the full image.
                if(didDetectContour) {
                    int cornerTag = (Integer) cornerToggle.getTag();
                    if (cornerTag == R.drawable.ic_crop_off) {
                        cropLayout.setPoints(contourCorners, false);
                        cornerToggle.setImageResource(R.drawable.ic_mtscan_crop);
                        cornerToggle.setTag(R.drawable.ic_mtscan_crop);
                        cropLayout.invalidate();
                    } else {
                        setFullImageCorners(true);
                        cornerToggle.setImageResource(R.drawable.ic_crop_off);
                        cornerToggle.setTag(R.drawable.ic_crop_off);
                    }
                } else {
                    setFullImageCorners(false);
                    cropLayout.invalidate();
                }
            }
        }
    };

    private void setFullImageCorners(boolean showPreview) {
        int currentWidth, currentHeight;
        // Full-image corners are scaled by the last rotation scale so they match the view as
        // displayed: an 800x600 image at scale 1.25 gives corners out to (1000, 750).
        if(previousRotationScale != 0) {
            currentWidth = (int) (currentImageDimensions.x*previousRotationScale);
            currentHeight = (int) (currentImageDimensions.y*previousRotationScale);
        } else {
            currentWidth = (int) currentImageDimensions.x;
            currentHeight = (int) currentImageDimensions.y;
        }
        ArrayList<PointF> allCorners = new ArrayList<>();
        allCorners.add(new PointF(0.0f, 0.0f));
        allCorners.add(new PointF(currentWidth, 0.0f));
        allCorners.add(new PointF(currentWidth, currentHeight));
        allCorners.add(new PointF(0.0f, currentHeight));
        // When showPreview is true, the crop layout's image size is also reset to the scaled size.
        if(showPreview) cropLayout.setImageDimensions(currentWidth, currentHeight);
        cropLayout.setPoints(allCorners, true);
    }

    private ImageView.OnLongClickListener contourTestListener = new ImageView.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Debug only: shows or hides the contour image posted by contourTestHandler.
            ImageView contourView = (ImageView) findViewById(R.id.contour_image);
            if(contourView.isShown()) {
                contourView.setVisibility(View.GONE);
            } else {
                contourView.setVisibility(View.VISIBLE);
            }
            return false;
        }
    };

    /*
            Handlers
     */

    private Handler originalBitmapHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Marks the original as saved and runs the crop the user already asked for.
            originalSaved = true;
            if(waitingForOriginal) getCroppedBitmap();
            return false;
        }
    });

    // Releases the original image lock once the rotated original has been saved

    private Handler updatedOriginalHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            originalSemaphore.release();
            return false;
        }
    });

    private Handler rotateHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The scale is computed after rotateImage has swapped the dimensions, so it fits the
            // rotated image.
            final float scale = getImageViewScale();

            imageview.startAnimation(createImageViewAnimation(scale));

            progressBar.setVisibility(View.GONE);

            // Detected corners rotate too, so toggling back to them after a rotation still matches
            // the image.
            if(didDetectContour) {
                contourCorners = cropCoordinator.rotatePoints(contourCorners,
                        currentImageDimensions.x * scale, currentImageDimensions.y * scale, msg.arg1 == 1);
            }

            // The baseline corners and the live crop layout are rotated in the same direction as
            // the image.
            if (msg.arg1 == 1) {
                copyPointsToOriginal(cropCoordinator.rotatePoints(originalDetectedPoints,
                        currentImageDimensions.x * scale, currentImageDimensions.y * scale, true));
                cropCoordinator.applyRotation(currentImageDimensions.x * scale, currentImageDimensions.y * scale, true);
            } else {
                copyPointsToOriginal(cropCoordinator.rotatePoints(originalDetectedPoints,
                        currentImageDimensions.x * scale, currentImageDimensions.y * scale, false));
                cropCoordinator.applyRotation(currentImageDimensions.x * scale, currentImageDimensions.y * scale, false);
            }

            return false;
        }
    });

    private Handler cropBitmapHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // On success the cropped bitmap is stored and the filter screen opened; on failure an
            // out-of-memory error is shown and the controls come back.
            if(msg.arg1 == 1){
                storeBitmapInDocument(currentPageBitmap);
                launchFilterIntent();
            } else {
                // Notify user of an out of memory error
                new ScannerErrorHandler(CornerSelectionActivity.this).showError(ScannerErrorHandler.Errors.CROP_OUT_OF_MEMORY);

                progressBar.setVisibility(View.GONE);
                enableButtons();
            }
            return false;
        }
    });

    private void launchFilterIntent() {

        // The view is cleared before scaledForImageView is recycled below, so it never draws a
        // recycled bitmap.
        imageview.setImageBitmap(null);

        Intent filterIntent = new Intent(CornerSelectionActivity.this, FilterActivity.class);
        imageview.setVisibility(View.GONE);
        ScannerIntentHelper.putDocumentExtra(filterIntent, currentDocument);
        filterIntent.putExtra("pageIndex", currentPageIndex);

        // The camera activities' static bitmaps are dropped once the page has been cropped.
        ScannerCameraActivity.imageBitmap = null;
        // The Camera2 activity's field is cleared only on API 21 and above.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ScannerCamera2Activity.imageBitmap = null;
        }

        if(reprocessingState) {
            filterIntent.putExtra("reprocessing", true);
            filterIntent.putExtra("reprocessing_data", reprocessedPageData);
        }

        filterIntent.putExtra("image_bitmap", true);
        filterIntent.putExtra("adding_page", addingPageState);
        if (scaledForImageView != null) {
            scaledForImageView.recycle();
            scaledForImageView = null;
        }
        if(cropLayout != null) cropLayout.setVisibility(View.GONE);
        // Tells onPause to reset the rotation state as the filter screen opens.
        launchingFilterActivity = true;
        // Fax uses request code 8877, whose OK result finishes this activity; other results use
        // ACTIVITY_REQUEST_CODE and leave it open.
        if(cameFromFax) {
            filterIntent.putExtra("from_fax", true);
            startActivityForResult(filterIntent, 8877);
        } else {
            startActivityForResult(filterIntent, ACTIVITY_REQUEST_CODE);
        }
    }

    /*
        Debugging Contour Detection
     */

    private Handler contourTestHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Receives the debug contour bitmap from detection and shows it in the overlay image.
            Bitmap contourBitmap = (Bitmap) msg.obj;
            ImageView contourImage = (ImageView) findViewById(R.id.contour_image);
            contourImage.setImageBitmap(contourBitmap);
            return false;
        }
    });
}
