/*
 * Runs the camera screen from permission to hand-off. onCreate builds the views and reads the
 * intent, and each onResume asks for the camera permission and opens the camera, which onPause
 * closes again. The preview starts only once the camera is open and the surface has a size,
 * whichever of the two comes last. A shutter tap may autofocus, then captures; the JPEG arrives in
 * handlePicture, which turns it by sensorOrientation plus the deviceRotation reported through
 * orientationHandler and starts the crop screen. The flags takingPicture, previewRunning,
 * surfaceReady and importingImage are shared by these steps and keep repeated taps and lifecycle
 * calls from starting things twice.
 */
package com.teltatec.scanninglibrary.android.camera_controls;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.CornerSelectionActivity;
import com.teltatec.scanninglibrary.android.JotNotScannerApplication;
import com.teltatec.scanninglibrary.android.MTScanPermissionsHandler;
import com.teltatec.scanninglibrary.android.ScannerIntentHelper;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;
import com.teltatec.scanninglibrary.android.eventtracking.JotNotException;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import unnamed.BitmapFileUtils;
import unnamed.ScannerUtils;

/**
 * The camera screen on the original camera API (android.hardware.Camera), the twin of
 * ScannerCamera2Activity: a full-screen CameraPreview with flash, tap to focus, import from the
 * gallery and cancel. The picture is turned upright and handed to CornerSelectionActivity through
 * the static imageBitmap ("is_camera", "bitmap_camera1"), for a new document ("fromMain") or as a
 * page of the document in "document_bundle" ("add_page"). The import shortcut ("import_shortcut")
 * goes straight to the gallery.
 */
public class ScannerCameraActivity extends AppCompatActivity {

    /**
     * Both permission codes come back through onRequestPermissionsResult, which tells the storage
     * request (6) from the camera request (2) by these values.
     */
    private final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 6;
    private final int CAMERA_PERMISSION_CODE = 2;
    /**
     * onActivityResult treats 2345 as the gallery pick's result and 8877 as the result of a crop
     * screen started for the fax flow.
     */
    private static final int IMPORT_IMAGE_REQUEST_CODE = 2345;
    private static final int FAX_CROP_REQUEST_CODE = 8877;
    /**
     * The size in view pixels of both the touched focus rectangle and the marker drawn around it,
     * so the marker shows the area actually measured.
     */
    private static final int FOCUS_AREA_SIZE = 300;
    private static final String FLASH_PREFERENCE_KEY = "camera_flash_on";
    /**
     * The last picture, read by CornerSelectionActivity; a full-size bitmap does not fit in an
     * intent.
     */
    public static Bitmap imageBitmap;

    private Camera camera;
    private CameraPreview cameraPreview;
    private Camera.Size previewSize;
    private Camera.Size pictureSize;
    /**
     * Kept at 90 when no back-facing camera is listed and openCamera falls back to Camera.open();
     * otherwise replaced by the back camera's own orientation.
     */
    private int sensorOrientation = 90;
    private int displayOrientation;
    private int deviceRotation;
    /**
     * Guards startPreview against a second start; it is cleared whenever the preview stops,
     * including after takePicture, which stops it.
     */
    private boolean previewRunning;
    /**
     * Set in surfaceChanged and cleared in surfaceDestroyed; openCamera starts the preview only
     * when it is set, and otherwise surfaceChanged starts it later.
     */
    private boolean surfaceReady;
    private boolean flashSupported;
    private boolean flashOn;
    /**
     * Set while a capture is under way so a second tap or a tap to focus is ignored; cleared in
     * handlePicture or pictureFailed.
     */
    private boolean takingPicture;
    /**
     * While set, the next onResume clears it and leaves the camera closed.
     */
    private boolean importingImage;
    private boolean importShortcutPending;
    /**
     * Once a camera request is denied, onResume stops asking again; only a granted camera result
     * clears it.
     */
    private boolean deniedPermission;
    private boolean fromFax;
    private MTScanDocument currentDocument;
    private FloatingActionButton cameraButton;
    private ImageView flashIcon;
    private ProgressBar progressBar;
    private SharedPreferences sharedPreferences;
    private CameraOrientationListener orientationListener;

    /**
     * Runs changeCameraUI on the main thread with msg.arg1 as the rotation in degrees posted by
     * CameraOrientationListener.
     */
    private final Handler orientationHandler = new Handler(Looper.getMainLooper(), msg -> {
        changeCameraUI(msg.arg1);
        return false;
    });

    /**
     * The only picture callback used; capture passes null for the shutter and raw callbacks.
     */
    private final Camera.PictureCallback jpegCallback = (data, pictureCamera) -> handlePicture(data);

    private void initializeViews() {
        // Mode 0 is a private preferences file; it also keeps the saved flash choice.
        sharedPreferences = getSharedPreferences("preferences", 0);
        // The Camera2 texture view of the shared layout is not used; the preview surface takes
        // its place.
        findViewById(R.id.camera_view).setVisibility(View.GONE);
        FrameLayout container = findViewById(R.id.camera_view_container);
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        cameraPreview = new CameraPreview(this, isLandscape, 0);
        cameraPreview.getHolder().addCallback(new PreviewSurfaceCallback());
        // focusOnTouch returns false on every path, so the touch is never consumed.
        cameraPreview.setOnTouchListener((v, event) -> focusOnTouch(event));
        // Inserted at index 0 so the preview lies beneath the buttons of the layout.
        container.addView(cameraPreview, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        cameraButton = findViewById(R.id.camera_button);
        cameraButton.setOnClickListener(v -> takePicture());
        // The long press that opens the debug screen is only wired when
        // JotNotScannerApplication.isDebug is true.
        if (JotNotScannerApplication.isDebug) {
            cameraButton.setOnLongClickListener(v -> {
                startDebugInfo();
                return true;
            });
        }
        findViewById(R.id.cancel_button_container).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        findViewById(R.id.import_image_container).setOnClickListener(v -> importImage());
        findViewById(R.id.flash_icon_container).setOnClickListener(v -> toggleFlash());
        flashIcon = findViewById(R.id.flash_icon);
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        orientationListener = new CameraOrientationListener(this, orientationHandler);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    private void resolveIntent() {
        Intent intent = getIntent();
        // Both the flag and a document bundle are needed; otherwise currentDocument stays null and
        // the picture starts a new document.
        if (intent.hasExtra("add_page") && ScannerIntentHelper.hasDocumentBundle(intent)) {
            currentDocument = ScannerIntentHelper.getDocumentFromIntent(intent);
        }
        fromFax = intent.getBooleanExtra("from_fax", false);
        importShortcutPending = intent.getBooleanExtra("import_shortcut", false);
    }

    /**
     * Opens the first back-facing camera and sets it up: the largest picture size, the preview
     * size that suits it and the screen, continuous focus when there is one, and the saved flash
     * setting.
     */
    private void openCamera() {
        // Called from onResume and from a granted permission result, so an open camera is left as
        // it is.
        if (camera != null) {
            return;
        }
        // -1 means no back camera was listed; Camera.open() is then used, which returns null when
        // the device has no back-facing camera.
        int backCameraId = -1;
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    backCameraId = i;
                    sensorOrientation = info.orientation;
                    break;
                }
            }
            camera = backCameraId >= 0 ? Camera.open(backCameraId) : Camera.open();
        } catch (RuntimeException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            camera = null;
        }
        if (camera == null) {
            // The shutter stays disabled until a later openCamera succeeds.
            cameraButton.setEnabled(false);
            return;
        }
        cameraButton.setEnabled(true);
        setUpCameraParameters();
        // The orientation listener runs only while the camera is open; closeCamera disables it.
        orientationListener.enable();
        if (surfaceReady) {
            startPreview();
        }
    }

    private void setUpCameraParameters() {
        Camera.Parameters parameters = camera.getParameters();
        // The supported sizes are published on CameraPreview's static fields as well as used here.
        CameraPreview.supportedPictureSizes = parameters.getSupportedPictureSizes();
        CameraPreview.supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        // When no picture sizes are listed, or the chooser returns no preview size, the camera's
        // current preview size is kept instead.
        pictureSize = largestSize(CameraPreview.supportedPictureSizes);
        if (pictureSize != null) {
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
            previewSize = ScannerUtils.chooseCameraPreviewSize(CameraPreview.supportedPreviewSizes, this, pictureSize);
        }
        if (previewSize != null) {
            parameters.setPreviewSize(previewSize.width, previewSize.height);
        } else {
            previewSize = parameters.getPreviewSize();
        }
        // Maximum JPEG quality, so the crop screen gets the least compressed picture.
        parameters.setJpegQuality(100);

        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null) {
            // Continuous-picture focus is preferred; auto is the fallback, and with neither the
            // camera's default mode is left as it is. takePicture focuses first only in auto or
            // macro mode.
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
        }

        List<String> flashModes = parameters.getSupportedFlashModes();
        // Flash is used in torch mode, so the light stays on during the preview; the button shows
        // only when torch is listed, and the saved choice is applied.
        flashSupported = flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
        if (flashSupported) {
            flashOn = sharedPreferences.getBoolean(FLASH_PREFERENCE_KEY, false);
            parameters.setFlashMode(flashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            flashIcon.setImageResource(flashOn ? R.drawable.ic_flash_on : R.drawable.ic_flash_off);
            findViewById(R.id.flash_icon_container).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.flash_icon_container).setVisibility(View.GONE);
        }

        try {
            // A rejected parameter set is recorded and the camera keeps its earlier parameters;
            // the display orientation below is still applied.
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        displayOrientation = getDisplayOrientation();
        camera.setDisplayOrientation(displayOrientation);
        if (previewSize != null) {
            // The preview is drawn turned, so portrait swaps the preview's width and height.
            if (displayOrientation % 180 != 0) {
                // For example a sensor at 90 on an upright display gives a display orientation of
                // 90, so a 1920x1080 preview is laid out as 1080 by 1920.
                cameraPreview.setAspectRatio(previewSize.height, previewSize.width);
            } else {
                cameraPreview.setAspectRatio(previewSize.width, previewSize.height);
            }
        }
    }

    private Camera.Size largestSize(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        Camera.Size largest = sizes.get(0);
        for (Camera.Size size : sizes) {
            // Sizes are compared by area in long to avoid int overflow; a tie keeps the earlier
            // size. For example 4000x3000 (12,000,000) beats 4032x2268 (9,144,576).
            if ((long) size.width * size.height > (long) largest.width * largest.height) {
                largest = size;
            }
        }
        return largest;
    }

    /**
     * The turn that makes the back camera's preview upright on the current display rotation.
     */
    private int getDisplayOrientation() {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        // Adding 360 keeps the value non-negative. With a sensor at 90: ROTATION_0 gives 90,
        // ROTATION_90 gives (90-90+360)%360 = 0, ROTATION_270 gives (90-270+360)%360 = 180.
        return (sensorOrientation - degrees + 360) % 360;
    }

    private void startPreview() {
        // Needs an open camera and a preview not already running; surfaceChanged and pictureFailed
        // clear previewRunning first when they need a restart.
        if (camera == null || previewRunning) {
            return;
        }
        try {
            // The surface must be set before the preview starts; an unusable surface throws, is
            // recorded, and leaves previewRunning false.
            camera.setPreviewDisplay(cameraPreview.getHolder());
            camera.startPreview();
            previewRunning = true;
        } catch (IOException | RuntimeException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void closeCamera() {
        // Called from onPause and onBackPressed; the second call only disables the listener and
        // resets the flag, as the camera is already null.
        orientationListener.disable();
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            // Releasing lets other apps use the camera; onResume opens it again.
            camera.release();
            camera = null;
        }
        previewRunning = false;
    }

    private void takePicture() {
        if (camera == null || takingPicture) {
            return;
        }
        takingPicture = true;
        // The button stays disabled and the progress bar shown until handlePicture or
        // pictureFailed.
        cameraButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        try {
            String focusMode = camera.getParameters().getFocusMode();
            // In auto mode the lens is focused first; continuous focus is already sharp.
            if (Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode) || Camera.Parameters.FOCUS_MODE_MACRO.equals(focusMode)) {
                // The picture is taken whether or not focusing succeeded.
                camera.autoFocus((success, focusedCamera) -> capture());
            } else {
                capture();
            }
        } catch (RuntimeException e) {
            // A failure in getParameters or autoFocus resets the screen through pictureFailed.
            FirebaseCrashlytics.getInstance().recordException(e);
            pictureFailed();
        }
    }

    private void capture() {
        // The camera can be closed by onPause between the autofocus request and its callback.
        if (camera == null) {
            pictureFailed();
            return;
        }
        try {
            // Taking the picture stops the preview, which is why handlePicture clears
            // previewRunning.
            camera.takePicture(null, null, jpegCallback);
        } catch (RuntimeException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            pictureFailed();
        }
    }

    /**
     * Decodes the JPEG, turns it upright for the way the phone was held and opens the crop
     * screen.
     */
    private void handlePicture(byte[] data) {
        previewRunning = false;
        Bitmap picture = null;
        if (data != null && data.length > 0) {
            try {
                // A JPEG too large to decode is treated like an empty one.
                picture = BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (OutOfMemoryError e) {
                picture = null;
            }
        }
        if (picture == null) {
            FirebaseCrashlytics.getInstance().recordException(new JotNotException(getString(R.string.camera_bitmap_null)));
            pictureFailed();
            return;
        }
        // With a sensor at 90: deviceRotation 0 gives a 90 turn, 90 gives 180, and 270 gives
        // (90+270)%360 = 0, so the bitmap is used as it is.
        int rotation = (sensorOrientation + deviceRotation) % 360;
        if (rotation != 0) {
            Bitmap rotatedPicture = BitmapFileUtils.rotateBitmap(picture, rotation);
            // The original is recycled only when a different bitmap came back; a null result keeps
            // the unrotated picture.
            if (rotatedPicture != null && rotatedPicture != picture) {
                picture.recycle();
                picture = rotatedPicture;
            }
        }
        // Replaces any earlier picture without recycling it, as CornerSelectionActivity may still
        // hold it.
        imageBitmap = picture;

        Intent intent = new Intent(this, CornerSelectionActivity.class);
        if (currentDocument != null) {
            intent.putExtra("add_page", true);
            ScannerIntentHelper.putDocumentExtra(intent, currentDocument);
        } else {
            intent.putExtra("fromMain", true);
        }
        intent.putExtra("is_camera", true);
        intent.putExtra("bitmap_camera1", true);
        // The screen is reset before leaving so it is ready on return; the camera itself is closed
        // in onPause and reopened in onResume.
        progressBar.setVisibility(View.GONE);
        takingPicture = false;
        cameraButton.setEnabled(true);
        // The fax flow waits for a result so onActivityResult can pass the finished document back
        // to its caller.
        if (fromFax) {
            intent.putExtra("from_fax", true);
            startActivityForResult(intent, FAX_CROP_REQUEST_CODE);
        } else {
            startActivity(intent);
        }
    }

    private void pictureFailed() {
        takingPicture = false;
        progressBar.setVisibility(View.GONE);
        cameraButton.setEnabled(camera != null);
        // The flag is cleared first because takePicture may already have stopped the preview, and
        // startPreview would otherwise skip the restart.
        previewRunning = false;
        startPreview();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.retrieve_bitmap_error));
        builder.setPositiveButton(getString(R.string.dismiss), new ScannerCameraUtils.CameraCropImportDialogClick());
        // The dialog is skipped while the activity is finishing.
        if (!isFinishing()) {
            builder.show();
        }
    }

    private void importImage() {
        // When requestPermission returns true the picker opens now; otherwise a granted result
        // opens it in onRequestPermissionsResult.
        if (MTScanPermissionsHandler.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, this, WRITE_EXTERNAL_STORAGE_REQUEST_CODE)) {
            // onActivityResult clears this and sets it again only when it starts the crop screen,
            // so the resume after the picker leaves the camera closed only in that case.
            importingImage = true;
            ScannerIntentHelper.pickImage(this);
        }
    }

    private void toggleFlash() {
        if (camera == null || !flashSupported) {
            return;
        }
        // The choice is saved even when the camera rejects it, and openCamera applies it next
        // time.
        flashOn = !flashOn;
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(flashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        flashIcon.setImageResource(flashOn ? R.drawable.ic_flash_on : R.drawable.ic_flash_off);
        sharedPreferences.edit().putBoolean(FLASH_PREFERENCE_KEY, flashOn).apply();
    }

    /**
     * Tap to focus: the touched spot, in the camera's -1000..1000 coordinates, becomes the focus
     * area and the lens focuses on it.
     */
    private boolean focusOnTouch(MotionEvent event) {
        // Only the first touch counts, and nothing happens during a capture or without a running
        // preview.
        if (event.getAction() != MotionEvent.ACTION_DOWN || camera == null || !previewRunning || takingPicture) {
            return false;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Tap to focus switches to auto mode, which then stays set, so later shots autofocus
            // before capturing.
            if (focusModes == null || !focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                return false;
            }
            // Without focus-area support the lens still autofocuses, just without the touched
            // area.
            if (parameters.getMaxNumFocusAreas() > 0) {
                // 1000 is the highest weight a Camera.Area takes.
                parameters.setFocusAreas(Collections.singletonList(new Camera.Area(getFocusArea(event.getX(), event.getY()), 1000)));
            }
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            camera.setParameters(parameters);
            // Any focus still running is stopped so the new one starts from the touched area.
            camera.cancelAutoFocus();
            // The marker is hidden when the focus ends, whether it succeeded or not.
            camera.autoFocus((success, focusedCamera) -> findViewById(R.id.focus_area_view).setVisibility(View.GONE));
            showFocusArea(event.getX(), event.getY());
        } catch (RuntimeException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return false;
    }

    private Rect getFocusArea(float touchX, float touchY) {
        // The camera's coordinates run from -1000 to 1000 over the sensor, which is turned by the
        // display orientation against the view.
        Matrix cameraToView = new Matrix();
        // Camera to view is rotate, scale 2000 units to the view size, then move the centre to the
        // view's centre; the inverse takes the touch rectangle back. For a 1080x1920 view at
        // orientation 0, a touch at (540, 960) gives (390..690, 810..1110), which maps to
        // Rect(-278, -156, 278, 156).
        cameraToView.postRotate(displayOrientation);
        cameraToView.postScale(cameraPreview.getWidth() / 2000f, cameraPreview.getHeight() / 2000f);
        cameraToView.postTranslate(cameraPreview.getWidth() / 2f, cameraPreview.getHeight() / 2f);
        Matrix viewToCamera = new Matrix();
        cameraToView.invert(viewToCamera);
        float half = FOCUS_AREA_SIZE / 2f;
        RectF area = new RectF(touchX - half, touchY - half, touchX + half, touchY + half);
        // mapRect gives the bounding box of the mapped rectangle, so a 90 or 270 turn still yields
        // an upright Rect.
        viewToCamera.mapRect(area);
        // Areas near an edge reach past the sensor range and are cut to it.
        return new Rect(clamp(area.left), clamp(area.top), clamp(area.right), clamp(area.bottom));
    }

    private int clamp(float value) {
        // Rounds and then limits: -1277.8 becomes -1000, 277.78 becomes 278.
        return Math.max(-1000, Math.min(1000, Math.round(value)));
    }

    private void showFocusArea(float touchX, float touchY) {
        RelativeLayout focusArea = findViewById(R.id.focus_area_view);
        // The marker is centred on the touch, the same square the focus area was built from.
        focusArea.setX(touchX - FOCUS_AREA_SIZE / 2f);
        focusArea.setY(touchY - FOCUS_AREA_SIZE / 2f);
        ViewGroup.LayoutParams params = focusArea.getLayoutParams();
        params.width = FOCUS_AREA_SIZE;
        params.height = FOCUS_AREA_SIZE;
        focusArea.setLayoutParams(params);
        focusArea.setVisibility(View.VISIBLE);
    }

    /**
     * The icons turn against the device so they stay upright; the rotation is also the one the
     * next picture is turned by.
     */
    private void changeCameraUI(int rotation) {
        // handlePicture turns the next picture by this plus sensorOrientation.
        deviceRotation = rotation;
        // Negated so the icons counter-rotate to stay upright; each turn is animated over 300 ms.
        float iconRotation = -rotation;
        findViewById(R.id.import_image_container).animate().rotation(iconRotation).setDuration(300).start();
        findViewById(R.id.cancel_button).animate().rotation(iconRotation).setDuration(300).start();
        findViewById(R.id.flash_icon_container).animate().rotation(iconRotation).setDuration(300).start();
    }

    private void startDebugInfo() {
        Intent intent = new Intent(this, DebugInfoActivity.class);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        intent.putExtra("camera_1", true);
        intent.putExtra("camera_name", "Camera 1");
        // Preview and picture sizes are sent only once openCamera has set them; all values travel
        // as strings.
        if (previewSize != null) {
            intent.putExtra("preview_width", String.valueOf(previewSize.width));
            intent.putExtra("preview_height", String.valueOf(previewSize.height));
        }
        if (pictureSize != null) {
            intent.putExtra("picture_width", String.valueOf(pictureSize.width));
            intent.putExtra("picture_height", String.valueOf(pictureSize.height));
        }
        intent.putExtra("screen_width", String.valueOf(metrics.widthPixels));
        intent.putExtra("screen_height", String.valueOf(metrics.heightPixels));
        intent.putExtra("camera_width", String.valueOf(cameraPreview.getWidth()));
        intent.putExtra("camera_height", String.valueOf(cameraPreview.getHeight()));
        intent.putExtra("surface_width", String.valueOf(cameraPreview.getHolder().getSurfaceFrame().width()));
        intent.putExtra("surface_height", String.valueOf(cameraPreview.getHolder().getSurfaceFrame().height()));
        intent.putExtra("orientation", String.valueOf(displayOrientation));
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A password result is handled by the helper and nothing else runs for it.
        if (ScannerIntentHelper.handlePasswordResult(this, requestCode, resultCode)) {
            return;
        }
        if (requestCode == IMPORT_IMAGE_REQUEST_CODE) {
            importingImage = false;
            // A cancelled or empty pick leaves importingImage false, so the camera reopens in
            // onResume.
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                if (BitmapFileUtils.isReadableImage(this, data.getData())) {
                    Intent intent = new Intent(this, CornerSelectionActivity.class);
                    // An import passes its URI as a string, unlike a camera picture, which goes
                    // through imageBitmap.
                    intent.putExtra("image_uri", data.getData().toString());
                    if (currentDocument != null) {
                        intent.putExtra("add_page", true);
                        ScannerIntentHelper.putDocumentExtra(intent, currentDocument);
                    } else {
                        intent.putExtra("fromMain", true);
                    }
                    if (fromFax) {
                        intent.putExtra("from_fax", true);
                        startActivityForResult(intent, FAX_CROP_REQUEST_CODE);
                    } else {
                        startActivity(intent);
                    }
                    // The camera stays closed behind the crop screen.
                    importingImage = true;
                } else {
                    // An unreadable image shows the error and the camera reopens in onResume.
                    ScannerUtils.showImportError(this);
                }
            } else if (getIntent().getBooleanExtra("import_shortcut", false)) {
                // The import shortcut ends here when no picture was chosen.
                setResult(RESULT_CANCELED);
                finish();
            }
        } else if (requestCode == FAX_CROP_REQUEST_CODE && resultCode == RESULT_OK) {
            // The fax app gets the finished document from the crop and filter screens.
            setResult(RESULT_OK, data);
            finish();
        } else {
            // Other request codes, and a fax crop that did not return RESULT_OK, go to the
            // superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // The camera is released before the activity leaves.
        closeCamera();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is shared with the Camera2 screen.
        setContentView(R.layout.activity_scanner_camera2);
        initializeViews();
        resolveIntent();
        // After recreation the pending shortcut is dropped so the picker does not open a second
        // time.
        if (savedInstanceState != null) {
            importShortcutPending = false;
        }
    }

    @Override
    public void onPause() {
        // The camera is released on every pause and opened again in onResume.
        closeCamera();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty result, as from an interrupted request, counts as denied.
        boolean granted = grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == WRITE_EXTERNAL_STORAGE_REQUEST_CODE) {
            if (granted) {
                importingImage = true;
                ScannerIntentHelper.pickImage(this);
            } else {
                MTScanPermissionsHandler.onPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE, this, requestCode);
            }
        } else if (requestCode == CAMERA_PERMISSION_CODE) {
            if (granted) {
                deniedPermission = false;
                openCamera();
            } else {
                deniedPermission = true;
                cameraButton.setEnabled(false);
                MTScanPermissionsHandler.onPermissionDenied(Manifest.permission.CAMERA, this, requestCode);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On a shortcut launch the first resume opens the picker instead of the camera.
        if (importShortcutPending) {
            importShortcutPending = false;
            importImage();
            return;
        }
        if (importingImage) {
            // Skipped once while the picker or crop screen opens; the camera reopens on the return.
            importingImage = false;
        } else if (!deniedPermission
                && MTScanPermissionsHandler.requestPermission(Manifest.permission.CAMERA, this, CAMERA_PERMISSION_CODE)) {
            openCamera();
        }
    }

    /**
     * Starts the preview once the surface has its size and stops it when the surface goes.
     */
    private class PreviewSurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(@NonNull SurfaceHolder holder) {
        }

        @Override
        public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
            // May be called again on a size change; a running preview is stopped and restarted on
            // the new surface.
            surfaceReady = true;
            if (camera != null) {
                if (previewRunning) {
                    try {
                        camera.stopPreview();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                    previewRunning = false;
                }
                startPreview();
            }
        }

        @Override
        public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
            // The preview stops before the surface goes; the camera stays open until closeCamera.
            surfaceReady = false;
            if (camera != null && previewRunning) {
                try {
                    camera.stopPreview();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            previewRunning = false;
        }
    }
}
