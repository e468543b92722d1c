/*
 * Routes a fax-flow intent through the scanner screens and returns the resulting document to the
 * caller. A from_fax intent sets up the scanner library and opens the camera, or opens corner
 * selection for an imported image. An OK result that asks for the document screen then opens
 * MTScanDocumentActivity, and that screen's OK result is returned through setResult. A cancel only
 * sets canceledCalled, and onResume then finishes with RESULT_CANCELED unless onNewIntent has just
 * run.
 */
package com.teltatec.scanninglibrary.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.camera_controls.ScannerCameraActivity;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocumentActivity;

import java.io.File;
import java.util.Objects;

import unnamed.ScanStorage;

public class JotNotFaxInterceptActivity extends AppCompatActivity {
    /**
     * When this extra is true, performIntentEvent opens the document screen; it is checked before
     * from_fax, so it wins when both are set.
     */
    public static final String DOCUMENT_ACTIVITY_REQUEST = "document_request";

    public static final int FAX_DOCUMENT_REQUEST_CODE = 3214;
    public static final int INITIAL_CAMERA_REQUEST_CODE = 2222;

    /**
     * Set by onNewIntent and cleared in each onResume, so a pending cancel does not finish the
     * activity when a new request has just arrived.
     */
    private boolean newInstance;
    /**
     * Set by every result that is not OK; onResume reads and clears it.
     */
    private boolean canceledCalled;

    /**
     * While registered, forces portrait on every activity the app creates, except on tablets. It
     * is registered by initializeScannerLibrary and unregistered when this activity finishes from
     * onActivityResult or onResume.
     */
    private Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if (!ScannerIntentHelper.checkIsTablet(JotNotFaxInterceptActivity.this)) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    private void initializeScannerLibrary() {
        // Registration happens only here, so the portrait lock applies only after a from_fax
        // request, and only to activities created from then on.
        getApplication().registerActivityLifecycleCallbacks(callbacks);
        ScanStorage.getInstance().init(false, this);

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        launchClearThread();
    }

    //Old files will not be keep anymore. We will delete every time on launch.
    private void launchClearThread() {
        new Thread() {
            @Override
            public void run() {
                // listFiles returns null when the directory is missing or unreadable, hence the
                // null check; requireNonNull throws on this thread if the storage singleton is
                // null.
                File[] files = Objects.requireNonNull(ScanStorage.getInstance()).internalDocumentsDir.listFiles();
                if (files != null && files.length > 0) {
                    for (File temp :
                            files) {

                        ScannerFileUtils.deleteRecursively(temp);
                    }
                }
                ScannerFileUtils.deleteInternalDirectory();
            }
        }.start();
    }

    /**
     * An intent with neither document_request nor from_fax set starts no screen.
     */
    private void performIntentEvent(Intent intent) {
        if (intent.getBooleanExtra(DOCUMENT_ACTIVITY_REQUEST, false)) {
            Intent gotoDocumentActivity = new Intent(JotNotFaxInterceptActivity.this, MTScanDocumentActivity.class);
            gotoDocumentActivity.putExtra("from_fax", true);
            ScannerIntentHelper.putDocumentExtra(gotoDocumentActivity,
                    ScannerIntentHelper.getDocumentFromIntent(intent));
            startActivityForResult(gotoDocumentActivity, FAX_DOCUMENT_REQUEST_CODE);
        } else if (intent.getBooleanExtra("from_fax", false)) {
            initializeScannerLibrary();
            if (intent.getBooleanExtra("image_import", false)) {
                String uri = intent.getStringExtra("image_uri");
                Intent intent1 = new Intent(JotNotFaxInterceptActivity.this, CornerSelectionActivity.class);
                intent1.putExtra("from_fax", true);
                intent1.putExtra("image_uri", uri);
                intent1.putExtra("fax_image", true);
                startActivityForResult(intent1, INITIAL_CAMERA_REQUEST_CODE);
            } else {
                Intent intent1 = new Intent(JotNotFaxInterceptActivity.this, ScannerCameraActivity.class);
                intent1.putExtra("from_fax", true);
                startActivityForResult(intent1, INITIAL_CAMERA_REQUEST_CODE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Every returning result clears the static fax-mode flag, so a later onCreate runs
        // performIntentEvent.
        ScannerIntentHelper.isFaxMode = false;
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == FAX_DOCUMENT_REQUEST_CODE) {
                setResult(Activity.RESULT_OK, data);
                finish();
                // Unregistering after finish stops the portrait lock from applying to activities
                // the app creates later.
                getApplication().unregisterActivityLifecycleCallbacks(callbacks);
            } else if (requestCode == INITIAL_CAMERA_REQUEST_CODE) {
                // The result data goes back through performIntentEvent, which opens the document
                // screen when its document_request extra is true.
                performIntentEvent(data);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancel does not finish here; onResume, which runs after this callback, finishes
            // the activity unless a new intent has arrived.
            if (requestCode == FAX_DOCUMENT_REQUEST_CODE) {
                setResult(Activity.RESULT_CANCELED);
                canceledCalled = true;
            } else {
                canceledCalled = true;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            canceledCalled = true;
            finish();
            getApplication().unregisterActivityLifecycleCallbacks(callbacks);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jot_not_fax_intercept);
        // While the static fax-mode flag is set, creation shows the layout but starts no screen.
        if (!ScannerIntentHelper.isFaxMode) {
            performIntentEvent(getIntent());
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        newInstance = true;
        performIntentEvent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Example: the camera is cancelled, so canceledCalled is true and newInstance false, and
        // the activity finishes as cancelled; after onNewIntent it stays open.
        if (canceledCalled && !newInstance) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            getApplication().unregisterActivityLifecycleCallbacks(callbacks);
        }
        newInstance = false;
        canceledCalled = false;
    }
}
