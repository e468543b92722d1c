/*
 * Displays the pages of a scanned document in a swipeable pager and lets the user turn a page by
 * quarter turns, reprocess it, delete it or the whole document, switch a page into OCR mode, and
 * share a page or the document. The document lives in a static field, taken from
 * MTScanDocumentActivity or rebuilt from a path saved in the instance state. A turn is first only
 * animated on screen and kept pending in currentPageRotation. It is written to the image files on
 * a background thread, under ScannerFileUtils' lock, when the user leaves the page, shares or goes
 * back. Handlers bring those threads' results back to the main thread to rebuild the PDF and
 * upload it, or to open the share choice. When cameFromFax is set, sharing and reprocessing end
 * the activity with a result instead of opening other screens.
 */
package com.teltatec.scanninglibrary.android.document_controls;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.CornerSelectionActivity;
import com.teltatec.scanninglibrary.android.JotNotScannerApplication;
import com.teltatec.scanninglibrary.android.MTScanTransferHandler;
import com.teltatec.scanninglibrary.android.ScannerErrorHandler;
import com.teltatec.scanninglibrary.android.ScannerFileUtils;
import com.teltatec.scanninglibrary.android.ScannerIntentHelper;
import com.teltatec.scanninglibrary.android.eventtracking.JotNotException;
import com.teltatec.scanninglibrary.android.scannershareutils.ScannerShareHelper;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccount;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccountFolderActivity;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccountHelper;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_file_picker_controls.CloudAccountFileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

import unnamed.AnalyticsLogger;
import unnamed.BitmapFileUtils;
import unnamed.PurchaseHelper;
import unnamed.ScanStorage;
import unnamed.AppUtils;

public class MTScanDocumentPagePreviewActivity extends AppCompatActivity {

    public static final int REQUEST_CODE = 3245;
    /**
     * Static so that background threads, the handlers and reloadDocument all work on one instance.
     * onCreate fills it from MTScanDocumentActivity or from the saved document path, and
     * reloadDocument writes a rebuilt copy back to MTScanDocumentActivity.
     */
    public static MTScanDocument currentDocument;
    /**
     * Alpha applied to the rotate and reprocess buttons while they are disabled and dimmed;
     * enableControls restores 1.0.
     */
    private final float DISABLED_ALPHA_VALUE = .4f;
    private boolean createdFromSavedInstance;
    private ScannerShareHelper scannerShareHelper;
    /**
     * Indices of pages the user chose to skip in the recovery dialog. shareDocument leaves them
     * out, and the list is emptied after a share or when a shared page is sent to reprocessing, so
     * every new share starts from the full document.
     */
    private ArrayList<Integer> skippedPagesList = new ArrayList<>();

    /**
     * currentViewRotation is the on-screen angle in degrees. It is not wrapped, so it can go below
     * 0 or above 360, which keeps each animation turning the short way from the stored angle.
     */
    private int currentPagePosition, currentViewRotation;
    /**
     * A turn of the shown page that has not yet been written to its files, kept in 0..270 by
     * setCurrentRotation; 0 means nothing is pending.
     */
    private int currentPageRotation;
    private int pageCount;
    private TextView pageCountView;
    private Toast showToast;
    private ProgressBar progressBar;
    private ViewPager documentViewPager;
    /**
     * Set by checkIfRotationDisabled when the page has no enhanced image; enableControls then
     * leaves both rotate buttons disabled and dimmed.
     */
    private boolean rotationDisabled;
    private DocumentPagePreviewAdapter previewAdapter;
    private ImageView rotate, rotateLeft, reprocess;

    /**
     * Records which share the user picked; dismissHandler resets it to NOT_SHARING, and it
     * survives recreation through the instance state.
     */
    public enum ShareType {
        NOT_SHARING, PAGE, DOCUMENT
    }

    private ShareType shareType = ShareType.NOT_SHARING;
    /**
     * Stays false until launchCanShareThread has obtained the file lock once. Until then the share
     * menu item shows a spinner and selecting share does nothing.
     */
    private boolean canShare;
    /**
     * Derived from the package name in onCreate, before initializeViews, so the action bar
     * styling, the menu and the reprocess and share paths can all read it.
     */
    private boolean cameFromFax;
    private boolean ocrOn = false;
    /**
     * Set by onBackPressed, which already clears the adapter's images, so onDestroy does not clear
     * them a second time.
     */
    private boolean backPressed;
    private PurchaseHelper purchaseHelper;
    private ClipboardManager clipboard;
    private TextView ocrButton;
    private String sourceString;

    /**
     * Consumes every touch event so that ACTION_UP arrives. Press highlights the button; release
     * restores its colour, disables the controls without dimming them, advances both rotations by
     * 90 degrees and posts to rotationHandler, which animates the page and re-enables the
     * controls.
     */
    private View.OnTouchListener rotateTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    v.setBackgroundColor(ContextCompat.getColor(MTScanDocumentPagePreviewActivity.this, R.color.blue_500));
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    v.setBackgroundColor(ContextCompat.getColor(MTScanDocumentPagePreviewActivity.this, R.color.grey_800));
                    disableControls(false);
                    // The pending page turn wraps: for example 270 becomes 0, meaning four right
                    // turns leave nothing to write.
                    currentPageRotation = setCurrentRotation(currentPageRotation, false, true);
                    // The view angle keeps growing: 270 becomes 360, so the animation from 270 to
                    // 360 still turns a quarter clockwise.
                    currentViewRotation = setCurrentRotation(currentViewRotation, true, true);
                    Message message = Message.obtain();
                    message.arg1 = 1;
                    rotationHandler.sendMessage(message);
                    break;
                }
            }
            return true;
        }
    };

    /**
     * Same flow as the right-turn listener but 90 degrees the other way. The view angle is based
     * on the angle the adapter stored for this page, which rotationHandler keeps up to date.
     */
    private View.OnTouchListener rotateLeftTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    v.setBackgroundColor(ContextCompat.getColor(MTScanDocumentPagePreviewActivity.this, R.color.blue_500));
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    v.setBackgroundColor(ContextCompat.getColor(MTScanDocumentPagePreviewActivity.this, R.color.grey_800));
                    disableControls(false);
                    currentPageRotation = setCurrentRotation(currentPageRotation, false, false);
                    // For example, a stored angle of 90 gives a new view angle of 0; a stored
                    // angle of 0 gives -90.
                    int rotation = previewAdapter.getRotation(currentPagePosition);
                    currentViewRotation = setCurrentRotation(rotation, true, false);
                    Message message = Message.obtain();
                    message.arg1 = 0;
                    rotationHandler.sendMessage(message);
                    break;
                }
            }
            return true;
        }
    };

    /**
     * On release, reprocessing is only offered when the page's original image still exists.
     * Otherwise an error is shown and a non-fatal event is recorded to Crashlytics and analytics.
     */
    private View.OnTouchListener reprocessTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    v.setBackgroundColor(ContextCompat.getColor(MTScanDocumentPagePreviewActivity.this, R.color.blue_500));
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    v.setBackgroundColor(ContextCompat.getColor(MTScanDocumentPagePreviewActivity.this, R.color.grey_800));
                    if (currentDocument.checkIfOriginalPageAvailable(currentPagePosition)) {
                        // Normally the corner selection screen is opened for this page. In the fax
                        // flow the activity instead finishes with fax_reprocess and the page
                        // index, leaving reprocessing to the caller.
                        if (!cameFromFax) {
                            launchReprocessIntent();
                        } else {
                            Intent data = new Intent();
                            data.putExtra("fax_reprocess", true);
                            data.putExtra("page_selected", currentPagePosition);
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    } else {
                        ScannerErrorHandler errorHandler = new ScannerErrorHandler(MTScanDocumentPagePreviewActivity.this);
                        errorHandler.showError(ScannerErrorHandler.Errors.REPROCESS_PAGE);
                        FirebaseCrashlytics.getInstance().recordException(new JotNotException(getString(R.string.reprocess_original_exception)));
                        AnalyticsLogger.logEvent("non_fatal_event_occurred", null, MTScanDocumentPagePreviewActivity.this);
                    }
                    break;
                }
            }
            return true;
        }
    };

    /**
     * Runs on the main thread after a rotate button is released. It finds the shown page by the
     * position tag the adapter gives it, computes the scale that fits the image at its new angle,
     * and animates rotation and scale together from the values the adapter stored last time to the
     * new ones. It then stores the new values, so the next turn or a return to this page starts
     * from them.
     */
    private Handler rotationHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Only the image view is animated; the bitmap itself is changed later by
            // launchRotateBitmapThread.
            int itemIndex = documentViewPager.getCurrentItem();
            final View fullView = documentViewPager.findViewWithTag(itemIndex);
            PhotoView currentView = documentViewPager.findViewWithTag(itemIndex).findViewById(R.id.document_page_image_view);
            // The scale is measured against the whole page view, with the image's sides swapped
            // for a quarter turn (see getBitmapScale).
            float scale = getBitmapScale(fullView, currentView);
            float startingScale;
            // A page that has never been animated, or has a stored scale of 0, starts from scale
            // 1, meaning unscaled.
            if (previewAdapter.zoomScales.containsKey(currentPagePosition)) {
                startingScale = previewAdapter.zoomScales.get(currentPagePosition);
            } else {
                startingScale = 0;
            }
            if (startingScale == 0)
                startingScale = 1;
            int startingRotation = previewAdapter.getRotation(currentPagePosition);
            // Both animations pivot on the centre of the image view (0.5 of its own size on each
            // axis).
            RotateAnimation rotateAnimation = new RotateAnimation(startingRotation, currentViewRotation, RotateAnimation.RELATIVE_TO_SELF, .5f, RotateAnimation.RELATIVE_TO_SELF, .5f);
            // The new angle and scale are stored before the animation starts, so a quick second
            // turn reads the end values of this one.
            previewAdapter.rotations.put(currentPagePosition, currentViewRotation);
            ScaleAnimation scaleAnimation = new ScaleAnimation(startingScale, scale, startingScale, scale, RotateAnimation.RELATIVE_TO_SELF, .5f, RotateAnimation.RELATIVE_TO_SELF, .5f);
            previewAdapter.zoomScales.put(currentPagePosition, scale);
            AnimationSet set = new AnimationSet(true);
            set.addAnimation(scaleAnimation);
            set.addAnimation(rotateAnimation);
            set.setDuration(300);
            // fillAfter keeps the final rotation and scale on screen after the 300 ms, since the
            // view's real transform is not changed.
            set.setFillAfter(true);
            set.setFillEnabled(true);
            currentView.startAnimation(set);
            // Controls were disabled by the touch listener and are re-enabled here, subject to
            // rotationDisabled.
            progressBar.setVisibility(View.GONE);
            enableControls();
            return false;
        }
    });

    /**
     * Passed to ScannerShareHelper; it handles no message in this class and returns false.
     */
    private Handler pdfHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    });

    /** Once a turned page is written, the PDF is rebuilt and the cloud copy updated. */
    private Handler updatePDFHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Uses the application context, which stays valid after this activity finishes, as it
            // does right after onBackPressed starts the write.
            currentDocument.savePDF(JotNotScannerApplication.get());
            CloudAccountHelper accountHelper = CloudAccountHelper.getInstance(MTScanDocumentPagePreviewActivity.this);
            accountHelper.uploadDocument(currentDocument, false);
            return false;
        }
    });

    private ViewPager.OnPageChangeListener viewPagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        // Also resets the zoom of the page being left, refreshes the page counter, reloads the
        // rotation state for the new page, and turns OCR mode off.
        @Override
        public void onPageSelected(int position) {
            // A rotation that is still pending belongs to the page being left, so it is written to
            // disk in the background using currentPagePosition before that field moves to the new
            // page; the PDF follows it.
            if (currentPageRotation != 0) {
                launchRotateBitmapThread(currentPagePosition, currentPageRotation, updatePDFHandler);
                currentPageRotation = 0;
            }
            // For PhotoViewAttacher, update() with zooming off resets the image's matrix. Zooming
            // is then turned back on, except for pages the adapter marked as failed, which stay
            // non-zoomable.
            PhotoViewAttacher attacher = previewAdapter.getAttacher(currentPagePosition);
            if (attacher != null) {
                attacher.setZoomable(false);
                attacher.update();
                if (!previewAdapter.failedPages.contains(currentPagePosition)) {
                    attacher.setZoomable(true);
                    attacher.update();
                }
            }
            // A toast left over from the previous page (corrupted page or no enhanced image) is
            // cancelled so it does not describe the new one.
            if (showToast != null) {
                showToast.cancel();
                showToast = null;
            }
            // Positions are 0-based, the indicator 1-based: position 2 of 5 pages shows 3 and 5.
            pageCountView.setText(String.format(getString(R.string.page_indicator), position + 1, pageCount));
            currentPagePosition = position;
            currentPageRotation = 0;
            // The view angle restarts from what the adapter stored for this page, so a page turned
            // earlier animates onward from its current look.
            int startingRotation = previewAdapter.getRotation(currentPagePosition);
            currentViewRotation = startingRotation;
            // A failed page keeps its controls disabled and dimmed. Other pages are re-enabled and
            // then checked for an enhanced image.
            if (previewAdapter.failedPages.contains(currentPagePosition)) {
                handleCorruptedPage();
            } else {
                checkIfRotationDisabled(true);
            }
            // OCR mode applies to one page only, so any page change turns it off and restores the
            // controls.
            resetOCRView();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Sent by the rotate thread started from the share menu item once the pending turn is on disk.
     * It opens the share choice unless the activity is already finishing.
     */
    private Handler shareHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (!isFinishing()) {
                progressBar.setVisibility(View.GONE);
                showShareOptionDialog();
            }
            return false;
        }
    });

    /**
     * ScannerShareHelper sends the purchase source in msg.obj. It is kept in sourceString so
     * postUpgradeHandler can log the purchase with it.
     */
    private Handler initializeUpgradeHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            sourceString = (String) msg.obj;
            purchaseHelper = new PurchaseHelper();
            purchaseHelper.launchPurchase(MTScanDocumentPagePreviewActivity.this, sourceString, postUpgradeHandler);
            return false;
        }
    });

    /**
     * PurchaseHelper reports through this handler. arg1 == 1 is treated as a completed upgrade:
     * the purchase is logged, the share helper is refreshed, the OCR upgrade banner is hidden, and
     * clipboard replacement stops.
     */
    private Handler postUpgradeHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.arg1 == 1) {
                AnalyticsLogger.logEventWithSource("upgrade_to_pro_purchased", sourceString, MTScanDocumentPagePreviewActivity.this);
                if (scannerShareHelper != null) {
                    scannerShareHelper.onResume();
                }
                if (ocrOn) {
                    findViewById(R.id.pro_upgrade_ocr_header).setVisibility(View.GONE);
                }
                if (clipboard != null) {
                    clipboard.removePrimaryClipChangedListener(clipBoardListener);
                }

            }
            return false;
        }
    });

    /**
     * Sent by ScannerShareHelper when its share UI is dismissed.
     */
    private Handler dismissHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            shareType = ShareType.NOT_SHARING;
            return false;
        }
    });
    /**
     * Toggles OCR mode on the adapter for the current page. While OCR mode is on, rotate and
     * reprocess are disabled and dimmed. For users who have not upgraded, an upgrade banner is
     * shown and copied text is watched.
     */
    private View.OnClickListener ocrListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ocrOn = !ocrOn;
            previewAdapter.setOcrMode(ocrOn, currentPagePosition);
            if (ocrOn) {
                disableControls(true);
                ocrButton.setBackgroundResource(R.drawable.ocr_button_selected_background);
                if (!JotNotScannerApplication.didUserUpgraded()) {
                    findViewById(R.id.pro_upgrade_ocr_header).setVisibility(View.VISIBLE);
                    findViewById(R.id.pro_upgrade_ocr_header).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            purchaseHelper = new PurchaseHelper();
                            purchaseHelper.launchPurchase(MTScanDocumentPagePreviewActivity.this, "ocr_page_upgrade_event", postUpgradeHandler);
                        }
                    });
                    // The clipboard listener is only registered here; postUpgradeHandler removes
                    // it after a purchase.
                    clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        clipboard.addPrimaryClipChangedListener(clipBoardListener);
                    }
                }
            } else {
                findViewById(R.id.pro_upgrade_ocr_header).setVisibility(View.GONE);
                enableControls();
                ocrButton.setBackgroundColor(ContextCompat.getColor(MTScanDocumentPagePreviewActivity.this, R.color.grey_800));
            }
        }
    };
    // For non-upgraded users, any copied text is replaced with the OCR upgrade message
    private ClipboardManager.OnPrimaryClipChangedListener clipBoardListener = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {
            // Any clip whose first item text differs from the upgrade message is replaced with
            // that message.
            String myUpgradeString = getString(R.string.ocr_upgrade_text);
            if (clipboard != null) {
                ClipData primaryClip = clipboard.getPrimaryClip();
                // An absent clip or a first item without text counts as an empty string, which
                // also gets replaced.
                String itemString = "";
                if (primaryClip != null) {
                    ClipData.Item item = primaryClip.getItemAt(0);
                    if (item != null && item.getText() != null) {
                        itemString = item.getText().toString();
                    }
                }
                // Setting the clip fires this listener again. The equality check stops that second
                // call from setting it once more.
                if (!itemString.equals(myUpgradeString) && !JotNotScannerApplication.didUserUpgraded()) {
                    ClipData clip = ClipData.newPlainText("ocr", myUpgradeString);
                    clipboard.setPrimaryClip(clip);
                }
            }
        }
    };


    /**
     * The three buttons are always disabled. They are dimmed only when showProgressBar is true:
     * the rotate listeners pass false, so the buttons stay at full opacity during the short
     * animation, while OCR mode and failed pages pass true.
     */
    public void disableControls(boolean showProgressBar) {
        reprocess.setEnabled(false);
        rotate.setEnabled(false);
        rotateLeft.setEnabled(false);
        if (showProgressBar) {
            reprocess.setAlpha(DISABLED_ALPHA_VALUE);
            rotate.setAlpha(DISABLED_ALPHA_VALUE);
            rotateLeft.setAlpha(DISABLED_ALPHA_VALUE);
        }
    }

    /**
     * Reprocess is always restored. The rotate buttons are restored only when the page has an
     * enhanced image, and otherwise keep the dim look set by checkIfRotationDisabled.
     */
    private void enableControls() {
        reprocess.setEnabled(true);
        if (!rotationDisabled) {
            rotate.setEnabled(true);
            rotateLeft.setEnabled(true);
            rotate.setAlpha(1.0f);
            rotateLeft.setAlpha(1.0f);
        }
        reprocess.setAlpha(1.0f);
    }

    private float getBitmapScale(View view, PhotoView currentView) {
        float bitmapWidth, bitmapHeight;
        // A quarter turn swaps the image's width and height
        if (((currentViewRotation / 90) % 2) != 0) {
            // The check works for negative angles too: -90 / 90 = -1, and -1 % 2 = -1, which is
            // not 0, so the sides are swapped.
            bitmapWidth = currentView.getHeight();
            bitmapHeight = currentView.getWidth();
        } else {
            bitmapWidth = currentView.getWidth();
            bitmapHeight = currentView.getHeight();
        }
        // The target size is the page view that holds the image, not the image view itself.
        return getNewScale((float) view.getWidth(), (float) view.getHeight(), bitmapWidth, bitmapHeight);
    }

    /**
     * Fits the image inside the container minus padding on both sides, measured by width when the
     * image is at least as wide as the space, otherwise by height.
     */
    private float getNewScale(float totalWidth, float totalHeight, float bitmapWidth, float bitmapHeight) {
        // For example, container 1080x1920 with 16 px padding leaves 1048x1888. An image of
        // 1600x1000 is wider than 1048, so the scale is 1048/1600 = 0.655. An image of 800x1200 is
        // narrower, so the scale is 1888/1200 ≈ 1.573.
        float padding = 2 * getResources().getDimension(R.dimen.document_page_padding);
        float tempWidth = totalWidth - padding;
        float tempHeight = totalHeight - padding;
        float scaleFactor;
        if (bitmapWidth >= tempWidth) {
            scaleFactor = tempWidth / bitmapWidth;
        } else {
            scaleFactor = tempHeight / bitmapHeight;
        }
        return scaleFactor;
    }


    /**
     * Called only when currentDocument is set. setActionBar must run first, because it assigns
     * pageCountView, which the last line writes.
     */
    private void initializeViews() {
        progressBar = findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);
        setActionBar();
        Intent intent = getIntent();
        if (currentDocument != null) {
            // check_index is a page index passed by the caller, or -1 when absent. shared_ready
            // tells whether the caller already confirmed that sharing is possible.
            int index = intent.getIntExtra("check_index", -1);
            boolean checkedSharedDocument = intent.getBooleanExtra("shared_ready", false);
            // Waiting for the file lock is only skipped when no index is passed and the caller
            // already set shared_ready.
            if (index >= 0 || !checkedSharedDocument)
                launchCanShareThread();
            else
                canShare = true;
            // Right-to-left layouts use a separate pager view; whichever one is not used is
            // hidden.
            if (getResources().getBoolean(R.bool.is_right_to_left)) {
                documentViewPager = findViewById(R.id.document_view_pager_rtl);
                findViewById(R.id.document_view_pager).setVisibility(View.GONE);
            } else {
                documentViewPager = findViewById(R.id.document_view_pager);
                findViewById(R.id.document_view_pager_rtl).setVisibility(View.GONE);
            }
            documentViewPager.setVisibility(View.VISIBLE);
            reprocess = findViewById(R.id.reprocess);
            reprocess.setOnTouchListener(reprocessTouchListener);
            reprocess.getDrawable().setAutoMirrored(true);
            rotate = findViewById(R.id.rotate);
            rotateLeft = findViewById(R.id.rotate_left);
            rotateLeft.setOnTouchListener(rotateLeftTouchListener);
            rotate.setOnTouchListener(rotateTouchListener);
            progressBar.setVisibility(View.GONE);
            ocrButton = findViewById(R.id.ocr_button);
            ocrButton.setOnClickListener(ocrListener);
            // Opens on the page given by selectedPage, or on the first page when the extra is
            // missing.
            currentPagePosition = intent.getIntExtra("selectedPage", 0);
            // When the page being checked is the page opened, its controls start disabled and
            // dimmed.
            if ((index != -1) && (index == currentPagePosition)) {
                disableControls(true);
            }
            previewAdapter = new DocumentPagePreviewAdapter(this, currentDocument, currentPagePosition, index);
            documentViewPager.setAdapter(previewAdapter);
            // The current item is set before the page-change listener is added, so opening on a
            // page does not run onPageSelected and its write of a pending turn.
            documentViewPager.setCurrentItem(currentPagePosition);
            documentViewPager.addOnPageChangeListener(viewPagerListener);
            pageCount = currentDocument.getNumberOfPages();
            pageCountView.setText(String.format(getString(R.string.page_indicator), currentPagePosition + 1, pageCount));
        }
    }

    /**
     * Lets the share item appear only after any file work holding ScannerFileUtils' lock has
     * finished. The handler is created on the calling main thread, so canShare and the menu are
     * updated there.
     */
    private void launchCanShareThread() {
        final Handler canShareHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                canShare = true;
                // Rebuilds the menu so onCreateOptionsMenu drops the spinner from the share item.
                invalidateOptionsMenu();
                return false;
            }
        });
        Thread launchThread = new Thread() {
            @Override
            public void run() {
                // acquireLock blocks until the lock is free; the lock is released right after the
                // message is posted.
                ScannerFileUtils.acquireLock();
                canShareHandler.sendEmptyMessage(0);
                ScannerFileUtils.fileLock.release();
            }
        };
        launchThread.start();
    }

    /**
     * Opens corner selection on the current page with the whole document attached. It is started
     * without a result; this screen catches up through reloadDocument.
     */
    private void launchReprocessIntent() {
        Intent intent = new Intent(this, CornerSelectionActivity.class);
        intent.putExtra("from_fax", cameFromFax);
        ScannerIntentHelper.putDocumentExtra(intent, currentDocument);
        intent.putExtra("reprocessing", true);
        intent.putExtra("pageIndex", currentPagePosition);
        startActivity(intent);
    }

    /**
     * page and rotation are copied when the thread starts, so changes to currentPagePosition or
     * currentPageRotation afterwards do not affect the write. The handler, if any, is told after
     * the lock is released, whether or not the page reset succeeded.
     */
    private void launchRotateBitmapThread(final int page, final int rotation, final Handler rotateHandler) {
        Thread rotateThread = new Thread() {
            @Override
            public void run() {
                // Holding the file lock across the bitmap write and resetPageAtIndex keeps other
                // locked file work, such as launchCanShareThread, from interleaving.
                ScannerFileUtils.acquireLock();
                rotateBitmaps(page, rotation);
                boolean rotateSuccess = currentDocument.resetPageAtIndex(page);
                ScannerFileUtils.fileLock.release();
                if(rotateHandler != null){
                    rotateHandler.sendEmptyMessage(0);
                }
                // A failed reset is only recorded as a non-fatal event with the page index and
                // page count; no message reaches the user.
                if (!rotateSuccess) {
                    String errorString = getString(R.string.rotate_bitmap_position_failed, page, currentDocument.getNumberOfPages());
                    FirebaseCrashlytics.getInstance().recordException(new JotNotException(errorString));
                    AnalyticsLogger.logEvent("non_fatal_event_occurred", null, MTScanDocumentPagePreviewActivity.this);
                }
            }
        };
        rotateThread.start();
    }

    /**
     * After removal the pager stays at the same index, which now shows the page that followed the
     * deleted one.
     */
    private void removeCurrentPage() {
        currentDocument.removePageAtIndex(currentPagePosition);
        previewAdapter.document = currentDocument;
        // Failed-page indices refer to the old numbering, so they are cleared once pages have
        // shifted.
        previewAdapter.failedPages.clear();
        previewAdapter.notifyDataSetChanged();
        pageCount--;
        if ((currentPagePosition == 0) && pageCount > 1) {
            documentViewPager.setCurrentItem(currentPagePosition);
            pageCountView.setText(String.format(getString(R.string.page_indicator), currentPagePosition + 1, pageCount));
        } else {
            documentViewPager.setCurrentItem(currentPagePosition);
            pageCountView.setText(String.format(getString(R.string.page_indicator), currentPagePosition + 1, pageCount));
        }
    }

    /**
     * Opens corner selection for a page found without an enhanced image during a whole-document
     * share. pdf_reprocess is added only when the page has stored corners.
     */
    private void reprocessSharedPage(int position) {
        // The share is abandoned here, so pages skipped so far are forgotten.
        skippedPagesList.clear();
        Intent intent = new Intent(this, CornerSelectionActivity.class);
        ScannerIntentHelper.putDocumentExtra(intent, currentDocument);
        intent.putExtra("reprocessing", true);
        intent.putExtra("pageIndex", position);
        if (currentDocument.getPageCorners(position) != null) {
            intent.putExtra("pdf_reprocess", true);
        }
        startActivity(intent);
    }

    /**
     * Turns OCR mode off for the current page, restores the controls and button background, and
     * hides the upgrade banner.
     */
    private void resetOCRView() {
        ocrOn = false;
        enableControls();
        ocrButton.setBackgroundColor(ContextCompat.getColor(MTScanDocumentPagePreviewActivity.this, R.color.grey_800));
        previewAdapter.setOcrMode(ocrOn, currentPagePosition);
        findViewById(R.id.pro_upgrade_ocr_header).setVisibility(View.GONE);
    }

    /**
     * Runs on the rotate thread under the file lock. The document's dirty flag, angle and position
     * are set before any file is touched and reset only after the rotated preview is saved, so
     * they describe a turn whose preview is not yet written. If the enhanced image cannot be
     * loaded, nothing is written and the flags stay set.
     */
    private void rotateBitmaps(final int position, final int rotation) {
        currentDocument.previewIsDirty = true;
        currentDocument.previewRotation = rotation;
        currentDocument.updatedPreviewPosition = position;
        int thumbnailWidth = (int) getResources().getDimension(R.dimen.thumbnail_width);
        int thumbnailHeight = (int) getResources().getDimension(R.dimen.thumbnail_height);
        // The enhanced image is the source for both outputs: the rotated thumbnail saved as the
        // preview, and the rotated full image saved back as the enhanced image.
        Bitmap originalBitmap = BitmapFileUtils.loadBitmap(currentDocument.getPageImageFile("Enhanced", position), true, this);
        if (originalBitmap != null) {
            Bitmap rotatedBitmap = BitmapFileUtils.rotateBitmap(originalBitmap, rotation);
            originalBitmap.recycle();
            Bitmap rotatedThumbnail = BitmapFileUtils.scaleBitmap(rotatedBitmap, thumbnailWidth, thumbnailHeight);
            // The preview is written first and the flags are cleared right after it, before the
            // larger enhanced image is saved.
            currentDocument.setImageForPage("Preview", rotatedThumbnail, position, BitmapFileUtils.getCompressionQuality(this), this);
            currentDocument.previewIsDirty = false;
            currentDocument.previewRotation = 0;
            currentDocument.updatedPreviewPosition = -1;
            rotatedThumbnail.recycle();
            currentDocument.setImageForPage("Enhanced", rotatedBitmap, position, BitmapFileUtils.getCompressionQuality(this), this);
            rotatedBitmap.recycle();
        }

    }

    /**
     * Inflates the custom title view holding the page counter. pageCountView is assigned even when
     * there is no action bar. The fax flow gets a grey bar and an accent-tinted back arrow.
     */
    private void setActionBar() {
        ActionBar actionBar = getSupportActionBar();
        LayoutInflater inflater = getLayoutInflater();
        View customActionBarView = inflater.inflate(R.layout.document_page_preview_title, null);
        pageCountView = customActionBarView.findViewById(R.id.page_count);
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(customActionBarView);
            if (cameFromFax) {
                actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(MTScanDocumentPagePreviewActivity.this, R.color.grey_800)));
                Drawable backArrowDrawable = ContextCompat.getDrawable(this, R.drawable.ic_mtscan_back_arrow);
                backArrowDrawable.setColorFilter(ContextCompat.getColor(this, R.color.mtscan_accentColor), PorterDuff.Mode.SRC_ATOP);
                actionBar.setHomeAsUpIndicator(backArrowDrawable);
            }
        }
    }

    /**
     * Before sharing, looks for the first non-skipped page whose original exists but whose
     * enhanced image does not. If one is found, the recovery dialog is shown for it. Otherwise
     * every non-skipped page is shared. For example, with 4 pages, page 1 already skipped and page
     * 2 missing its enhanced image, the dialog names page 2; choosing skip adds it and retries,
     * which shares pages 0 and 3.
     */
    private void shareDocument() {
        int emptyPageIndex = -1;
        for (int i = 0; i < currentDocument.getNumberOfPages(); i++) {
            if (skippedPagesList != null && skippedPagesList.contains(i)) {
                continue;
            }
            if (!currentDocument.checkIfEnhancedAvailable(i) && currentDocument.checkIfOriginalPageAvailable(i)) {
                emptyPageIndex = i;
                break;
            }
        }
        if (emptyPageIndex == -1) {
            ArrayList<Integer> sharedPages = new ArrayList<>();
            for (int i = 0; i < currentDocument.getNumberOfPages(); i++) {
                if (skippedPagesList == null || !skippedPagesList.contains(i)) {
                    sharedPages.add(i);
                }
            }
            // Cleared once the page list is built, so the next share covers every page again.
            skippedPagesList.clear();
            int[] pages = new int[sharedPages.size()];
            for (int i = 0; i < sharedPages.size(); i++) {
                pages[i] = sharedPages.get(i);
            }
            if (!cameFromFax) {
                scannerShareHelper = new ScannerShareHelper(this, currentDocument, pdfHandler);
                scannerShareHelper.showForPages(currentDocument, pages, initializeUpgradeHandler, dismissHandler);
            } else {
                Intent resultIntent = new Intent();
                // In the fax flow a PDF of the chosen pages is returned as a FileProvider URI in
                // the result instead of opening the share UI.
                File selectedFile = BitmapFileUtils.createPdf(currentDocument, pages, true);
                Uri mFileUri = FileProvider.getUriForFile(this, JotNotScannerApplication.get().getFileProviderName(), selectedFile);
                resultIntent.setData(mFileUri);
                // Read and write access to the URI is granted to each package whose activity
                // matches the result intent.
                List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(resultIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    grantUriPermission(packageName, mFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        } else {
            FirebaseCrashlytics.getInstance().recordException(new JotNotException(getString(R.string.enhanced_page_missing)));
            AnalyticsLogger.logEvent("non_fatal_event_occurred", null, MTScanDocumentPagePreviewActivity.this);
            showPageRecoveryDialog(emptyPageIndex, true, false);
        }
    }

    /**
     * Shares only the current page, and only when its enhanced image exists. Otherwise a dialog
     * offers reprocessing and a non-fatal event is recorded.
     */
    private void sharePage() {
        if (currentDocument.checkIfEnhancedAvailable(currentPagePosition)) {
            if (!cameFromFax) {
                scannerShareHelper = new ScannerShareHelper(this, currentDocument, pdfHandler, currentPagePosition);
                scannerShareHelper.showForDocument(currentDocument, initializeUpgradeHandler, dismissHandler);
            } else {
                Intent resultIntent = new Intent();
                File singlePageFile = BitmapFileUtils.exportPagePdf(currentDocument, currentPagePosition, currentDocument.getName(false), true);
                Uri mFileUri = FileProvider.getUriForFile(this, JotNotScannerApplication.get().getFileProviderName(), singlePageFile);
                resultIntent.setData(mFileUri);
                List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(resultIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    grantUriPermission(packageName, mFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        } else {
            showPageMissingDialog();
            FirebaseCrashlytics.getInstance().recordException(new JotNotException(getString(R.string.enhanced_page_missing)));
            AnalyticsLogger.logEvent("non_fatal_event_occurred", null, MTScanDocumentPagePreviewActivity.this);
        }
    }

    /**
     * With one page left, deleting the page deletes the whole document, and the message says so.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(MTScanDocumentPagePreviewActivity.this);
        if (pageCount > 1)
            deleteBuilder.setMessage(getString(R.string.delete_page_message));
        else
            deleteBuilder.setMessage(getString(R.string.delete_document_message));
        deleteBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        deleteBuilder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (pageCount > 1) {
                    removeCurrentPage();
                } else {
                    deleteDocument();
                }
                dialog.dismiss();
            }
        });
        if (!isFinishing()) {
            deleteBuilder.show();
        }
    }

    /**
     * Removes the document's folder and its PDF and tells the caller through deleted_document. The
     * activity finishes with RESULT_OK even when there was no document.
     */
    private void deleteDocument() {
        Intent resultIntent = new Intent();
        if (currentDocument != null) {
            ScannerFileUtils.deleteRecursively(currentDocument.getDocumentFile());
            currentDocument.getPDFFile().delete();
            resultIntent.putExtra("deleted_document", true);
        }
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Not cancelable, so the only way out is the button, which finishes the activity.
     */
    private void showIntentErrorDialog() {
        AlertDialog.Builder intentErrorBuilder = new AlertDialog.Builder(this);
        intentErrorBuilder.setMessage(getString(R.string.empty_intent_error));
        intentErrorBuilder.setCancelable(false);
        intentErrorBuilder.setPositiveButton(getString(R.string.dismiss), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
                dialog.dismiss();
            }
        });
        if (!isFinishing()) {
            intentErrorBuilder.show();
        }
    }

    private void showPageMissingDialog() {
        AlertDialog.Builder missingPageBuilder = new AlertDialog.Builder(this);
        String messageString = getString(R.string.enhanced_page_recovery_message_single);
        missingPageBuilder.setMessage(messageString);
        missingPageBuilder.setCancelable(false);
        missingPageBuilder.setPositiveButton(getString(R.string.reprocess), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(MTScanDocumentPagePreviewActivity.this, CornerSelectionActivity.class);
                ScannerIntentHelper.putDocumentExtra(intent, currentDocument);
                intent.putExtra("reprocessing", true);
                intent.putExtra("pageIndex", currentPagePosition);
                startActivity(intent);
            }
        });
        missingPageBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        if (!isFinishing()) {
            missingPageBuilder.show();
        }
    }

    /**
     * listed is true when called from a whole-document share. The positive button always
     * reprocesses pageIndex. The other button closes the dialog for a single-page document or when
     * listChecked is set; otherwise, for a listed page, it skips the page and retries the share.
     */
    private void showPageRecoveryDialog(final int pageIndex, final boolean listed, final boolean listChecked) {
        AlertDialog.Builder enhancedPageRecoveryBuilder = new AlertDialog.Builder(this);
        String messageString, positiveString;
        // With one page there is nothing to skip to, so the single-page message and a cancel label
        // are used instead of the numbered message and skip label.
        if (currentDocument.getNumberOfPages() == 1 || listChecked) {
            messageString = getString(R.string.enhanced_page_recovery_message_single);
            positiveString = getString(R.string.cancel);
        } else {
            messageString = String.format(getString(R.string.enhanced_page_recovery_message), (pageIndex + 1));
            positiveString = getString(R.string.skip_page);
        }
        enhancedPageRecoveryBuilder.setMessage(messageString);
        enhancedPageRecoveryBuilder.setCancelable(false);
        enhancedPageRecoveryBuilder.setPositiveButton(getString(R.string.reprocess), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                reprocessSharedPage(pageIndex);
            }
        });
        enhancedPageRecoveryBuilder.setNegativeButton(positiveString, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listChecked || (listed && currentDocument.getNumberOfPages() == 1)) {
                    dialog.dismiss();
                } else if (listed) {
                    // Skip the broken page and try sharing the rest
                    skippedPagesList.add(pageIndex);
                    shareDocument();
                }
            }
        });
        if (!isFinishing()) {
            enhancedPageRecoveryBuilder.show();
        }
    }

    /**
     * Asks whole-document or this-page only when there is more than one page; a single page is
     * shared as the whole document.
     */
    private void showShareOptionDialog() {
        if (currentDocument.getNumberOfPages() > 1) {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(MTScanDocumentPagePreviewActivity.this);
            builder1.setCancelable(false);
            builder1.setMessage(getString(R.string.document_page_preview_share_option));
            builder1.setPositiveButton(getString(R.string.whole_document), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    shareType = ShareType.DOCUMENT;
                    shareDocument();
                }
            });
            builder1.setNegativeButton(getString(R.string.this_page_only), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    shareType = ShareType.PAGE;
                    sharePage();
                }
            });
            if (!isFinishing()) {
                builder1.show();
            }
        } else {
            shareType = ShareType.DOCUMENT;
            shareDocument();
        }
    }

    /**
     * When changing pages, the controls are first re-enabled, so a disabled state from the
     * previous page does not carry over. Rotation is then blocked again if this page has no
     * enhanced image. The toast is kept so a page change can cancel it.
     */
    public void checkIfRotationDisabled(boolean changePage) {
        if (changePage) {
            enableControls();
        }
        rotationDisabled = !currentDocument.checkIfEnhancedAvailable(currentPagePosition);
        if (rotationDisabled) {
            rotate.setEnabled(false);
            rotateLeft.setEnabled(false);
            rotate.setAlpha(DISABLED_ALPHA_VALUE);
            rotateLeft.setAlpha(DISABLED_ALPHA_VALUE);
            showToast = Toast.makeText(MTScanDocumentPagePreviewActivity.this, getString(R.string.enhanced_unavailable_message), Toast.LENGTH_LONG);
            showToast.show();
        }
    }

    public int getCurrentPagePosition() {
        return currentPagePosition;
    }

    /**
     * Pages in the pager are found by the position tag the adapter sets on them.
     */
    public PhotoView getCurrentView() {
        View fullView = documentViewPager.findViewWithTag(currentPagePosition);
        return fullView.findViewById(R.id.document_page_image_view);
    }

    /**
     * Disables and dims the controls and keeps the toast so a page change can cancel it.
     */
    public void handleCorruptedPage() {
        disableControls(true);
        showToast = Toast.makeText(MTScanDocumentPagePreviewActivity.this, getString(R.string.corrupted_page_message), Toast.LENGTH_LONG);
        showToast.show();
    }

    /**
     * Password results are handled first and end processing. Request code 3216 is forwarded to
     * PurchaseHelper's result handler whatever the result code. With RESULT_OK, request code 7731
     * exports the current page as a PDF and uploads it to the folder chosen in the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean passwordResult = ScannerIntentHelper.handlePasswordResult(this, requestCode, resultCode);
        if (passwordResult) {
            return;
        }
        if (resultCode == RESULT_OK) {
            if (requestCode == 3216) {
                purchaseHelper.activityResultHandler.handleActivityResult(requestCode, resultCode, data);
            } else if (requestCode == 7731) {
                // Only the current page goes into the uploaded PDF.
                int[] filesToUpload = new int[]{currentPagePosition};
                File pdfFile = BitmapFileUtils.createPdf(currentDocument, filesToUpload, true);
                final MTScanTransferHandler transferHandler = new MTScanTransferHandler();
                CloudAccountFileInfo folderInfo = data.getParcelableExtra("folder_info");
                final String selectedFolder = folderInfo.fileId;
                final File finalFile = pdfFile;
                // On a duplicate-file report the progress dialog is hidden and the error view is
                // filled with the message, the file and the target folder id.
                Handler duplicateFileHandler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        transferHandler.hideDialog(MTScanDocumentPagePreviewActivity.this);
                        final String errorString = (String) msg.obj;
                        ScannerErrorHandler errorHandler = new ScannerErrorHandler(MTScanDocumentPagePreviewActivity.this);
                        CloudAccount account = CloudAccountFolderActivity.account;
                        final File errorFile = finalFile;
                        final String folderId = selectedFolder;
                        errorHandler.errorMessage = errorString;
                        errorHandler.errorFile = errorFile;
                        errorHandler.folderId = folderId;
                        errorHandler.updateView(false);
                        return false;
                    }
                });
                Handler completionHandler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        return false;
                    }
                });
                transferHandler.uploadFile(MTScanDocumentPagePreviewActivity.this, pdfFile, selectedFolder, completionHandler, duplicateFileHandler, false);
            }
        } else if (requestCode == 3216) {
            purchaseHelper.activityResultHandler.handleActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * A pending turn is written in the background and then the PDF is rebuilt and uploaded, all
     * after this activity has finished.
     */
    @Override
    public void onBackPressed() {
        backPressed = true;
        // The preview fields are set here on the main thread before the thread starts, so they
        // already hold the pending turn when the previous screen resumes.
        if (currentPageRotation != 0) {
            currentDocument.previewIsDirty = true;
            currentDocument.previewRotation = currentPageRotation;
            currentDocument.updatedPreviewPosition = currentPagePosition;
            launchRotateBitmapThread(currentPagePosition, currentPageRotation, updatePDFHandler);
            currentPageRotation = 0;
        }
        Intent resultIntent = new Intent();
        // updated_index tells the caller which page was shown last.
        resultIntent.putExtra("updated_index", currentPagePosition);
        if (showToast != null) {
            showToast.cancel();
        }
        if (previewAdapter != null) {
            previewAdapter.clearImages();
        }

        setResult(RESULT_OK, resultIntent);
        finish();
        // Only requests a garbage collection after the page images are released; the VM may ignore
        // it.
        System.gc();
    }

    /**
     * A saved document path takes priority. Otherwise the document is taken from
     * MTScanDocumentActivity. With no document at all, a non-fatal event is logged and an error
     * dialog finishes the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_page_preview);
        if (savedInstanceState != null) {
            String docPath = savedInstanceState.getString("document_file");
            if (docPath != null) {
                File docFile = new File(docPath);
                currentDocument = new MTScanDocument(docFile, false);
                createdFromSavedInstance = true;
            }
            // An older saved state without share_type falls back to NOT_SHARING.
            shareType = (ShareType) savedInstanceState.getSerializable("share_type");
            if (shareType == null)
                shareType = ShareType.NOT_SHARING;
        }
        cameFromFax = getPackageName().equals("com.teltatec.jotnotfax.android");
        if(!createdFromSavedInstance){
            currentDocument = MTScanDocumentActivity.currentDocument;
        }
        if (currentDocument != null) {
            initializeViews();
        } else {
            FirebaseCrashlytics.getInstance().recordException(new JotNotException(getString(R.string.empty_intent_exception)));
            AnalyticsLogger.logEvent("non_fatal_event_occurred", null, MTScanDocumentPagePreviewActivity.this);
            showIntentErrorDialog();
        }
    }

    /**
     * In the fax flow share and delete are hidden. Otherwise, while canShare is false, the share
     * item shows an accent-tinted spinner in place of its icon. In right-to-left layouts the share
     * icon is mirrored.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_mtscan_document_page_preview_activity, menu);
        MenuItem item = menu.findItem(R.id.share);
        if (cameFromFax) {
            item.setVisible(false);
            menu.findItem(R.id.delete).setVisible(false);
        } else {
            if (!canShare) {
                View actionImageView = getLayoutInflater().inflate(R.layout.menu_progress_bar, null);
                ProgressBar progressBar = actionImageView.findViewById(R.id.menu_progress_bar);
                Drawable progressDrawable = progressBar.getIndeterminateDrawable();
                progressDrawable.setColorFilter(ContextCompat.getColor(MTScanDocumentPagePreviewActivity.this, R.color.mtscan_accentColor), PorterDuff.Mode.MULTIPLY);
                item.setActionView(actionImageView);
            }
        }
        AppUtils.mirrorMenuIcon(menu.findItem(R.id.share));
        AppUtils.mirrorMenuIcon(menu.findItem(R.id.delete));
        if (menu.findItem(R.id.share) != null && getResources().getBoolean(R.bool.is_right_to_left))
            menu.findItem(R.id.share).setIcon(AppUtils.getMirroredDrawable(this, R.drawable.ic_share));

        return true;
    }

    @Override
    public void onDestroy() {
        // onBackPressed has already cleared the images when backPressed is set.
        if(!backPressed) {
            if (previewAdapter != null) {
                previewAdapter.clearImages();
            }
        }
        super.onDestroy();
    }

    /**
     * Home behaves like back, so a pending turn is saved. Share is ignored until canShare is true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.share) {
            if (canShare) {
                // A pending turn is written first; shareHandler then opens the share choice, so
                // the shared files include it.
                if (currentPageRotation != 0) {
                    progressBar.setVisibility(View.VISIBLE);
                    launchRotateBitmapThread(currentPagePosition, currentPageRotation, shareHandler);
                    currentPageRotation = 0;
                } else {
                    showShareOptionDialog();
                }
            }
        } else if (id == R.id.delete) {
            showDeleteDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only the document's path and the share type are kept; onCreate rebuilds the document from
     * that path. When there is no document, nothing is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(currentDocument != null) {
            outState.putString("document_file", currentDocument.getDocumentFile().getPath());
            if (shareType == null)
                shareType = ShareType.NOT_SHARING;
            outState.putSerializable("share_type", shareType);
            super.onSaveInstanceState(outState);
        }
    }

    /**
     * Rebuilds the document from the documents directory so changes made by other screens, such as
     * reprocessing, show up. The new instance is published to this activity,
     * MTScanDocumentActivity and the adapter.
     */
    public void reloadDocument() {
        File docFile = new File(ScanStorage.getInstance().getDocumentsDir(), currentDocument.getName(true));
        currentDocument = new MTScanDocument(docFile, false);
        MTScanDocumentActivity.currentDocument = currentDocument;
        if(previewAdapter != null) {
            previewAdapter.document = currentDocument;
            previewAdapter.notifyDataSetChanged();
        }
    }

    // Page rotations wrap within 0..270; view rotations accumulate freely for animation
    private int setCurrentRotation(int rotation, boolean view, boolean increase) {
        // For example, page rotation 0 turned left gives 270, 270 turned right gives 0, and 90
        // turned right gives 180. A view rotation of 0 turned left gives -90.
        if (!view) {
            if (rotation == 0 && !increase) {
                rotation = 270;
            } else if (rotation == 270 && increase) {
                rotation = 0;
            } else {
                if (!increase)
                    rotation -= 90;
                else
                    rotation += 90;
            }
        } else {
            if (!increase)
                rotation -= 90;
            else
                rotation += 90;
        }
        return rotation;
    }
}
