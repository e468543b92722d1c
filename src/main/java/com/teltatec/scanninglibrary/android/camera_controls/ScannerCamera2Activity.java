/*
 * Runs a full-screen document camera on the camera2 API. It picks the first camera not facing
 * front, sizes a TextureView preview and a one-image JPEG ImageReader, opens the device and starts
 * a repeating preview request. Lifecycle callbacks, the surface-texture listener and the
 * permission result decide when openCamera and closeCamera run, and cameraCloseLock with wasClosed
 * covers a close that lands before the open callback. Tapping the preview runs a one-shot
 * autofocus on a metering square, and a motion sensor listener cancels that lock once the device
 * moves. The shutter captures a JPEG that is decoded, rotated to the device orientation and handed
 * to CornerSelectionActivity through the static imageBitmap, while an imported image goes to the
 * same activity by URI.
 */
package com.teltatec.scanninglibrary.android.camera_controls;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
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

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.CornerSelectionActivity;
import com.teltatec.scanninglibrary.android.MTScanPermissionsHandler;
import com.teltatec.scanninglibrary.android.ScannerIntentHelper;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import unnamed.BitmapFileUtils;
import unnamed.ScannerUtils;

/**
 * TargetApi(21) matches the camera2 classes used throughout, which exist from API level 21 on.
 */
@TargetApi(21)
public class ScannerCamera2Activity extends AppCompatActivity implements SensorEventListener {

    /**
     * States read by captureCallback.process to decide what a capture result means. STATE_PREVIEW
     * ignores results, the waiting states step toward STATE_PICTURE_TAKEN, and
     * STATE_WAITING_TOUCH_AUTO marks a tap-to-focus request in flight.
     */
    private static final int STATE_PREVIEW = 0;
    private static final int STATE_WAITING_LOCK = 1;
    private static final int STATE_WAITING_PRECAPTURE = 2;
    private static final int STATE_WAITING_NON_PRECAPTURE = 3;
    private static final int STATE_PICTURE_TAKEN = 4;
    private static final int STATE_WAITING_TOUCH_AUTO = 8;
    /**
     * Request codes given to requestPermission; onRequestPermissionsResult uses them to tell a
     * storage answer from a camera answer.
     */
    private final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 6;
    private final int CAMERA_PERMISSION_CODE = 2;
    /**
     * Side of the tap-to-focus metering square, in sensor active-array pixels. showFocusArea draws
     * a 300-pixel view square, offset by half its side in the same way.
     */
    private final int FOCUS_AREA_SIZE = 300;
    /**
     * Static, so it survives the activity being recreated after onCreate forces landscape on a
     * tablet; the second onCreate reads it to take the normal setup branch.
     */
    private static boolean checkedIsTablet;
    private static final String FLASH_PREFERENCE_KEY = "camera_flash_on";
    /**
     * Filled from the chosen camera's JPEG output sizes in setUpCameraOutputs and left public for
     * other classes to read.
     */
    public static Size[] availableSizes;
    private int cameraWidth, cameraHeight;
    private CameraDevice cameraDevice;
    private CaptureRequest.Builder cameraPreviewRequestBuilder;
    private ImageReader imageReader;
    private ImageReader capturePictureReader;
    private ImageView flashIcon;
    private boolean importingImage;
    private Size largest, cameraPreviewSize;
    private String cameraId;
    private CameraCaptureSession captureSession;
    private CameraOrientationListener orientationListener;
    /**
     * sensorOrientation is the chosen camera's SENSOR_ORIENTATION in degrees, added to the device
     * rotation by getOrientation on phones; cameraState holds one of the STATE_ constants.
     */
    private int sensorOrientation, cameraState;
    private boolean flashSupported;
    private FloatingActionButton cameraButton;
    private boolean capturingPreview, imageReaderCalled;
    private boolean gettingFrame;
    private AutoFitTextureView cameraView;
    private boolean stopBackgroundTask;
    private boolean cameraOpened;
    private boolean preventOpen;
    private boolean hasFocus;
    private int currentFocusMode;
    /**
     * Stays -1 until setFlashMode assigns OFF or TORCH. flashIconListener treats every value but
     * TORCH as off, so a tap in that state turns the torch on.
     */
    private int currentFlashMode = -1;
    /**
     * Set by closeCamera and cleared by openCamera and onResume. onOpened checks it so that a
     * device which finishes opening after the camera was released is closed at once.
     */
    private boolean wasClosed;
    /**
     * The decoded and rotated still is published here, and the intent that follows carries only
     * flags.
     */
    public static Bitmap imageBitmap;
    private SharedPreferences sharedPreferences;
    /**
     * previewViewRotation is the angle the on-screen controls are currently turned to;
     * previousRotation is the last device rotation in degrees, also used to rotate the captured
     * JPEG.
     */
    private int previewViewRotation;
    private float previousRotation;
    private RectangleDetectionView rectangleDetectionView;
    public boolean hasSensor;
    private SensorManager sensorManager;
    private Sensor currentSensor;
    /**
     * Baseline rotation-vector sample taken after a tap; an all-null array means no baseline has
     * been recorded yet.
     */
    private Float[] tappedSensorValues = new Float[4];
    private boolean pendingOpen = false;
    private MTScanDocument currentDocument;
    /**
     * One permit. openCamera takes it before opening, and each device state callback gives it
     * back.
     */
    private Semaphore cameraCloseLock = new Semaphore(1);
    /**
     * cropAvailable is false unless set elsewhere, and while false onImageAvailable decodes the
     * still and opens the corner screen.
     */
    private boolean cropAvailable, openCVInitialized = false, initialized;
    private ProgressBar progressBar;
    private boolean focused;
    private boolean deniedPermission;

    /**
     * Tap to focus. On touch down the tap becomes a metering rectangle in sensor space; any lock
     * from an earlier tap is cancelled, AUTO focus on the region is triggered once, and the
     * preview repeats with the trigger back at IDLE.
     */
    private View.OnTouchListener cameraSurfaceListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();

            if (action == MotionEvent.ACTION_DOWN) {
                try {
                    MeteringRectangle[] meteringAreas = getMeteringArea(event.getX(), event.getY());

                    // getMeteringArea returns null when the camera reports no AF and no AE
                    // regions, or no active array size, and the tap is then ignored.
                    if (meteringAreas != null) {

                        // A CANCEL request and then an IDLE request clear the earlier lock before
                        // the new region is applied, and the repeating preview is restored in
                        // between.
                        if (focused) {
                            cameraPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                            captureSession.capture(cameraPreviewRequestBuilder.build(), null, null);

                            cameraPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                            captureSession.capture(cameraPreviewRequestBuilder.build(), null, null);

                            captureSession.setRepeatingRequest(cameraPreviewRequestBuilder.build(), null, null);

                            focused = false;
                        }

                        cameraPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
                        cameraPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, meteringAreas);

                        // Now add a new AF trigger with focus region
                        cameraPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
                        // Then we ask for a single request (not repeating!)
                        cameraState = STATE_WAITING_TOUCH_AUTO;
                        captureSession.capture(cameraPreviewRequestBuilder.build(), null, null);

                        // focused records that a lock is now held, so the next tap and
                        // removeAutoFocusLock know to cancel it.
                        focused = true;

                        // The trigger goes back to IDLE before the repeating request is set;
                        // leaving START in the builder would send it again with every repeated
                        // frame.
                        cameraPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                        captureSession.setRepeatingRequest(cameraPreviewRequestBuilder.build(), captureCallback, null);

                        // After the square is shown, the motion listener starts watching for
                        // movement large enough to release the lock.
                        showFocusArea(event.getX(), event.getY());
                        setSensorListener();
                    }

                } catch (CameraAccessException e) {
                    // Both exceptions are printed and the tap is dropped; a NullPointerException
                    // can arise from a tap before captureSession or cameraPreviewRequestBuilder
                    // exists.
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            }

            // Returning false leaves the touch unconsumed, so the view's own handling still runs.
            return false;
        }
    };
    /**
     * Receives messages from the CameraOrientationListener created in initializeViews; arg1 is the
     * device rotation in degrees, and changeCameraUI turns the controls to match.
     */
    private Handler orientationHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            int orientation = msg.arg1;

            changeCameraUI(orientation);
            return false;
        }
    });
    /**
     * Drives the capture state machine from both partial and total results; each call moves
     * cameraState by at most one step.
     */
    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {

        private void process(CaptureResult result) {
            switch (cameraState) {
                case STATE_PREVIEW: {
                    // We have nothing to do when the camera preview is working normally.
                    break;
                }

                // A null AF state means focus is not reported, so the still is taken at once. Once
                // AF reports locked, focused or not, the picture is taken directly when AE is
                // converged or unknown, and otherwise the precapture sequence runs.
                case STATE_WAITING_LOCK: {
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    if (afState == null) {
                        captureStillPicture();
                    } else if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState
                            ||
                            CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState) {

                        // CONTROL_AE_STATE can be null on some devices
                        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                        // Example: AF locked with AE still SEARCHING leads to
                        // runPrecaptureSequence, while AF locked with AE CONVERGED or null leads
                        // straight to captureStillPicture.
                        if (aeState != null && aeState != CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                            runPrecaptureSequence();
                        } else {
                            cameraState = STATE_PICTURE_TAKEN;
                            captureStillPicture();
                        }
                    }
                    break;
                }

                // Waits for AE to enter PRECAPTURE or report FLASH_REQUIRED (or report nothing)
                // and then waits for it to leave that state.
                case STATE_WAITING_PRECAPTURE: {
                    // CONTROL_AE_STATE can be null on some devices
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    if (aeState == null ||
                            aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
                            aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        cameraState = STATE_WAITING_NON_PRECAPTURE;
                    }
                    break;
                }

                case STATE_WAITING_NON_PRECAPTURE: {
                    // CONTROL_AE_STATE can be null on some devices
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        // STATE_PICTURE_TAKEN is set before the capture call, so results from
                        // frames already in flight fall through this switch and cannot start a
                        // second capture.
                        cameraState = STATE_PICTURE_TAKEN;
                        captureStillPicture();
                    }
                    break;
                }
                // The tap-focus result is read but causes no transition; the state stays until
                // removeAutoFocusLock or unlockFocus puts it back to preview.
                case STATE_WAITING_TOUCH_AUTO: {

                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    break;
                }
            }
        }

        @Override
        public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult partialResult) {
            // Partial results are fed through too, so an AF or AE change reported early advances
            // the sequence without waiting for the full result.
            process(partialResult);
        }

        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            process(result);
        }

    };
    /**
     * Runs on cameraHandler once the one-image reader holds a JPEG. A JPEG image has a single
     * plane whose buffer holds the compressed bytes, copied here into an array.
     */
    private final ImageReader.OnImageAvailableListener imageAvailableListener = new ImageReader.OnImageAvailableListener() {

        @Override
        public void onImageAvailable(ImageReader reader) {
            // Marks that a still has arrived; the completion callback in captureStillPicture reads
            // this flag.
            imageReaderCalled = true;
            Image image = reader.acquireNextImage();
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] arrayBuffer = new byte[buffer.remaining()];
            buffer.get(arrayBuffer);

            // The bytes are decoded only when cropAvailable is false or no rectangleDetectionView
            // exists; otherwise this listener does nothing further with them.
            if (!cropAvailable || rectangleDetectionView == null) {
                Bitmap captureImage = BitmapFactory.decodeByteArray(arrayBuffer, 0, arrayBuffer.length);
                // JPEG_ORIENTATION is fixed at 0, so rotation is applied here. On a phone with
                // sensor orientation 90 and previousRotation 0 this gives 90 and the bitmap is
                // rotated; on a tablet at rotation 0 it gives 0, and 0 / 90 is 0, so no rotation
                // happens.
                final int requiredOrientation = getOrientation((int) previousRotation);
                if (requiredOrientation / 90 > 0) {
                    Bitmap rotateCaptureBitmap = BitmapFileUtils.rotateBitmap(captureImage, requiredOrientation);
                    // The unrotated original is recycled because only the rotated copy is kept.
                    captureImage.recycle();
                    captureImage = rotateCaptureBitmap;
                }

                imageBitmap = captureImage;

                final Intent intent = new Intent(ScannerCamera2Activity.this, CornerSelectionActivity.class);

                // currentDocument comes from resolveIntent: when set, the new page is added to
                // that document, and otherwise the corner screen is told it came from the main
                // flow.
                if (currentDocument != null) {
                    intent.putExtra("add_page", true);
                    ScannerIntentHelper.putDocumentExtra(intent, currentDocument);
                } else {
                    intent.putExtra("fromMain", true);
                }
                intent.putExtra("is_camera", true);
                intent.putExtra("bitmap_camera1", false);

                // The image is closed before its reader so that its buffer is returned first.
                image.close();
                imageReader.close();

                // Hides the spinner that cameraButtonListner showed when the shutter was pressed.
                progressBar.setVisibility(View.GONE);

                startActivity(intent);
            }


        }
    };
    /**
     * Each callback releases the permit openCamera took, whatever the outcome.
     */
    private final CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(@NonNull CameraDevice device) {
            cameraCloseLock.release();
            // A closeCamera that ran while the open was pending set wasClosed, so the device is
            // closed instead of kept.
            if (wasClosed) {
                device.close();
                return;
            }
            cameraDevice = device;
            // With the device stored, the preview session is built and orientation tracking
            // starts.
            createCameraPreviewSession();
            orientationListener.enable();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice device) {
            // On disconnect or error the reference is dropped before closing, so later code that
            // checks cameraDevice for null sees no camera.
            cameraCloseLock.release();
            cameraDevice = null;
            device.close();
        }

        @Override
        public void onError(@NonNull CameraDevice device, int error) {
            cameraCloseLock.release();
            cameraDevice = null;
            device.close();
        }

    };
    /**
     * Created on the looper of the thread that constructs the activity; its callback ignores every
     * message, and it only serves as the thread on which the camera and image callbacks run.
     */
    private Handler cameraHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    });
    /**
     * The camera can only open once the TextureView has a surface, so this listener is the usual
     * entry point for opening it.
     */
    private final TextureView.SurfaceTextureListener cameraTextureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            cameraWidth = width;
            cameraHeight = height;
            // The view size is recorded, and opening is skipped while preventOpen is set by an
            // import or when requestPermission returns false.
            if (!preventOpen && MTScanPermissionsHandler.requestPermission(Manifest.permission.CAMERA, ScannerCamera2Activity.this, CAMERA_PERMISSION_CODE)) {
                openCamera(width, height);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            // During an import the preview transform is not recomputed.
            if (!importingImage) {
                configureTransform(width, height);
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }

    };
    private View.OnClickListener cameraButtonListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The spinner stays visible until onImageAvailable hides it just before the corner
            // screen starts.
            progressBar.setVisibility(View.VISIBLE);
            takePicture();
        }
    };
    private View.OnClickListener cancelButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(RESULT_CANCELED);
            finish();
        }
    };
    /**
     * When requestPermission returns true the picker opens here; otherwise
     * onRequestPermissionsResult opens it once storage access is granted.
     */
    private View.OnClickListener importImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (MTScanPermissionsHandler.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, ScannerCamera2Activity.this, WRITE_EXTERNAL_STORAGE_REQUEST_CODE)) {
                // importingImage is set before the picker opens, so onPause leaves the orientation
                // listener alone and onSurfaceTextureSizeChanged skips the transform.
                importingImage = true;
                ScannerIntentHelper.pickImage(ScannerCamera2Activity.this);
            }
        }
    };
    private View.OnClickListener flashIconListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Nothing happens before the preview session is configured, because there is no
            // request to change yet.
            if (cameraPreviewRequestBuilder == null || captureSession == null) {
                return;
            }

            // Toggles between TORCH and OFF and saves the choice, so setFlashMode restores it in
            // the next session. The preview request is then issued again, because a builder change
            // has no effect until a new request is sent.
            boolean isFlashOn = true;
            if (currentFlashMode == CaptureRequest.FLASH_MODE_TORCH) {

                currentFlashMode = CaptureRequest.FLASH_MODE_OFF;
                flashIcon.setImageResource(R.drawable.ic_flash_off);
                isFlashOn = false;
            } else {
                currentFlashMode = CaptureRequest.FLASH_MODE_TORCH;
                flashIcon.setImageResource(R.drawable.ic_flash_on);
            }
            cameraPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, currentFlashMode);
            cameraPreviewRequestBuilder.build();
            sharedPreferences.edit().putBoolean(FLASH_PREFERENCE_KEY, isFlashOn).apply();

            try {
                captureSession.setRepeatingRequest(cameraPreviewRequestBuilder.build(), null, cameraHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }

        }
    };
    /**
     * Runs after layout and then removes itself. Tablets compare the camera view width with the
     * screen width and put the footer to its right, while phones compare heights and put it below.
     * Example: on a phone 1920 pixels tall with a 1440-pixel view and a 300-pixel footer, 1740 is
     * at most 1920, so the footer goes below the view.
     */
    private ViewTreeObserver.OnGlobalLayoutListener cameraLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {

            RelativeLayout footer = (RelativeLayout) ScannerCamera2Activity.this.findViewById(R.id.camera_footer);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int target, screenSize, source = footer.getHeight();
            if (ScannerIntentHelper.checkIsTablet(ScannerCamera2Activity.this)) {
                target = cameraView.getWidth();
                source = footer.getWidth();
                screenSize = metrics.widthPixels;
            } else {
                target = cameraView.getHeight();
                screenSize = metrics.heightPixels;
            }

            // When the camera view is at least as large as the screen along that axis, the footer
            // keeps its existing layout and alpha.
            if (target < screenSize) {
                if (target + source <= screenSize) {
                    if (ScannerIntentHelper.checkIsTablet(ScannerCamera2Activity.this)) {
                        // In this tablet-only block the container's width is pinned to the camera
                        // view's width before the footer is anchored beside it.
                        FrameLayout cameraView = (FrameLayout) findViewById(R.id.camera_view_container);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cameraView.getLayoutParams();

                        if (ScannerIntentHelper.checkIsTablet(ScannerCamera2Activity.this)) {
                            layoutParams.width = target;
                        } else {
                            layoutParams.height = target;
                        }

                        cameraView.setLayoutParams(layoutParams);
                    }

                    RelativeLayout.LayoutParams cameraFooterLayoutParams = (RelativeLayout.LayoutParams) footer.getLayoutParams();
                    if (ScannerIntentHelper.checkIsTablet(ScannerCamera2Activity.this)) {
                        cameraFooterLayoutParams.addRule(RelativeLayout.END_OF, R.id.camera_view_container);
                    } else {
                        cameraFooterLayoutParams.addRule(RelativeLayout.BELOW, R.id.camera_view);
                    }
                    footer.setLayoutParams(cameraFooterLayoutParams);
                    footer.setAlpha(1);
                } else {
                    footer.setAlpha(1);
                }
            }

            cameraView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    };
    private CameraCaptureSession.StateCallback cameraPreviewCallback = new CameraCaptureSession.StateCallback() {

        @Override
        public void onConfigured(@NonNull CameraCaptureSession session) {

            // The camera is already closed
            if (null == cameraDevice) {
                return;
            }
            // Store CaptureSession for later use
            captureSession = session;

            try {
                // The saved flash choice is applied only when flash is supported; otherwise the
                // flash control is hidden and its listener removed so taps cannot reach
                // flashIconListener.
                if (flashSupported) {
                    setFlashMode();
                } else {
                    findViewById(R.id.flash_icon_container).setVisibility(View.GONE);
                    findViewById(R.id.flash_icon_container).setOnClickListener(null);
                }

                // The focus mode is set before the repeating request is built, so the first
                // preview frames already use it; no frames reach the TextureView until
                // setRepeatingRequest runs.
                setFocusMode();

                captureSession.setRepeatingRequest(cameraPreviewRequestBuilder.build(), null, cameraHandler);

            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        // A failed configuration is not retried, and captureSession stays null.
        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession session) {

        }

    };

    /**
     * Builds a STILL_CAPTURE request that targets only the JPEG reader and carries the preview's
     * focus mode and the quality settings. The result arrives through imageAvailableListener, not
     * through a capture callback.
     */
    private void captureStillPicture() {
        try {
            if (cameraDevice == null) {
                return;
            }

            // The listener is attached again on cameraHandler before the request, so the JPEG is
            // delivered to imageAvailableListener.
            imageReader.setOnImageAvailableListener(imageAvailableListener, cameraHandler);

            final CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(imageReader.getSurface());

            // The focus mode is copied only when setFocusMode found an AF mode, so the still keeps
            // the preview's focus behaviour.
            if (hasFocus) {
                captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, currentFocusMode);
            }

            improveCameraQuality(captureBuilder);

            // Decides what happens after a still: if no image has reached the reader yet the
            // camera is closed after focus is unlocked, and otherwise only focus is unlocked.
            CameraCaptureSession.CaptureCallback CaptureCallback
                    = new CameraCaptureSession.CaptureCallback() {

                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {

                    if (!imageReaderCalled) {
                        unlockFocus(true);
                    } else {
                        unlockFocus(false);
                    }
                }

                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    super.onCaptureFailed(session, request, failure);
                }
            };

            // The repeating preview stops first and nothing in this method restarts it, so preview
            // frames stop once the still is requested.
            captureSession.stopRepeating();
            captureSession.capture(captureBuilder.build(), null, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the cancel text, import control and flash control against a device rotation with a 500
     * ms animation that keeps its end state; nothing happens when the rotation is unchanged.
     */
    private void changeCameraUI(float rotation) {

        if (previousRotation != rotation) {
            final TextView cancelText = (TextView) findViewById(R.id.cancel_button);
            // The delta from the last rotation; jumps across the 0/270 boundary are folded to ±90
            // so the controls turn the short way. Example: 0 to 270 gives 270, folded to -90; 270
            // to 0 gives -270, folded to 90.
            float operator = rotation - previousRotation;
            if (operator == -270f) {
                operator = 90f;
            }
            if (operator == 270f) {
                operator = -90f;
            }

            // Controls turn opposite to the device. Example: with previewViewRotation 0 and the
            // device going from 0 to 90, the new angle is -90.
            int rotationAngle = previewViewRotation - (int) operator;

            RotateAnimation rotateAnimation = new RotateAnimation(previewViewRotation, rotationAngle,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(500);
            rotateAnimation.setFillAfter(true);

            RotateAnimation importAnimation = new RotateAnimation(previewViewRotation, rotationAngle,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            importAnimation.setDuration(500);
            importAnimation.setFillAfter(true);

            RotateAnimation flashAnimation = new RotateAnimation(0, rotationAngle,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            flashAnimation.setDuration(500);
            flashAnimation.setFillAfter(true);

            findViewById(R.id.import_image_container).startAnimation(importAnimation);
            cancelText.startAnimation(rotateAnimation);
            findViewById(R.id.flash_icon_container).startAnimation(flashAnimation);

            // Both values are stored so that the next delta and the next animation start from this
            // position.
            previousRotation = rotation;
            previewViewRotation = rotationAngle;
        }

    }

    /**
     * The lock is taken without waiting, because the open callback that frees it runs on this same
     * thread. wasClosed is set even when the wait is interrupted.
     */
    private void closeCamera() {
        boolean acquired = false;
        try {
            acquired = cameraCloseLock.tryAcquire(0, TimeUnit.MILLISECONDS);
            // Session, device and reader are closed in that order and each field is nulled, so a
            // second call finds nothing to close and onConfigured's null check on cameraDevice
            // sees the close.
            if (null != captureSession) {
                captureSession.close();
                captureSession = null;
            }
            if (null != cameraDevice) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (null != imageReader) {
                imageReader.close();
                imageReader = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // The permit is released only if this call took it; a permit held by an open still in
            // progress stays until that open's callback releases it.
            if (acquired) {
                cameraCloseLock.release();
            }
            wasClosed = true;
        }
    }

    /**
     * Builds the matrix that maps the camera buffer onto the TextureView for the current display
     * rotation. It returns early until both the view and the preview size exist.
     */
    private void configureTransform(int viewWidth, int viewHeight) {
        if (null == cameraView || null == cameraPreviewSize) {
            return;
        }
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        // The buffer rectangle uses the preview height as its width and the preview width as its
        // height, swapping the two sides before the mapping.
        RectF bufferRect = new RectF(0, 0, cameraPreviewSize.getHeight(), cameraPreviewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // The larger of the two ratios is used so that the preview fills the view on both axes
            // and crops whatever overflows.
            float scale = Math.max((float) viewHeight / cameraPreviewSize.getHeight(), (float) viewWidth / cameraPreviewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            // Surface rotation constants are 1 for ROTATION_90 and 3 for ROTATION_270, so this
            // turns by -90 and 90 degrees.
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (Surface.ROTATION_180 == rotation) {
            // Upside-down displays get a plain 180-degree turn, and ROTATION_0 keeps the identity
            // matrix.
            matrix.postRotate(180, centerX, centerY);
        }
        cameraView.setTransform(matrix);
    }

    /**
     * Needs cameraDevice from onOpened and cameraPreviewSize and imageReader from
     * setUpCameraOutputs; it runs from onOpened, after both are in place.
     */
    private void createCameraPreviewSession() {
        try {
            SurfaceTexture surfaceTexture = cameraView.getSurfaceTexture();

            // The buffer size is set before the SurfaceTexture is wrapped, so the preview stream
            // uses the chosen preview size.
            surfaceTexture.setDefaultBufferSize(cameraPreviewSize.getWidth(), cameraPreviewSize.getHeight());
            Surface previewSurface = new Surface(surfaceTexture);
            cameraPreviewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            cameraPreviewRequestBuilder.addTarget(previewSurface);
            // Both surfaces join the session because camera2 requests may only target surfaces
            // configured in their session, and the still capture targets the reader. With a null
            // handler the callback runs on the calling thread's looper.
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, imageReader.getSurface()),
                    cameraPreviewCallback,
                    null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a tap in view coordinates to a 300×300 rectangle in sensor active-array coordinates
     * with weight 1000, the maximum metering weight. Example: active array 4000×3000 and a
     * portrait 1080×1440 view give width 1440 and height 1080; a tap at (540, 720) gives x = 1500
     * − 150 = 1350 and y = 2000 − 150 = 1850, then the swap gives x = 1850 and y = 3000 − 1350 =
     * 1650.
     */
    private MeteringRectangle[] getMeteringArea(float touchX, float touchY) throws CameraAccessException {

        final CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        final CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);

        final int controlAFMaxRegions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        final int controlAEMaxRegions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);

        // Cameras reporting zero AF and zero AE regions get no rectangle, and the tap is ignored.
        if (controlAFMaxRegions == 0 && controlAEMaxRegions == 0) {
            return null;
        } else {
            final Rect rect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            if (rect != null) {
                int width = cameraView.getWidth();
                int height = cameraView.getHeight();
                ScannerIntentHelper.isTablet = getResources().getBoolean(R.bool.isTablet);
                // On phones the view's height is used as the width and its width as the height,
                // before the rotation below swaps the coordinates.
                if (!ScannerIntentHelper.isTablet) {
                    width = cameraView.getHeight();
                    height = cameraView.getWidth();
                }
                final int sizeX = FOCUS_AREA_SIZE;
                final int sizeY = FOCUS_AREA_SIZE;
                // The tap is scaled into the array and moved back by half the square so that the
                // square is centred on the tap.
                float x = (int) (touchX / width * rect.right - (float) sizeX / 2.0f);
                float y = (int) (touchY / height * rect.bottom - (float) sizeY / 2.0f);
                ScannerIntentHelper.isTablet = getResources().getBoolean(R.bool.isTablet);
                if (!ScannerIntentHelper.isTablet) {
                    // Phones are held in portrait, so the touch axes are swapped against the sensor's
                    float rotatedY = rect.bottom - x;
                    x = y;
                    y = rotatedY;
                }

                // Taps near the top or left edge would give negative coordinates and are clamped
                // to 0.
                x = Math.max(0, x);
                y = Math.max(0, y);


                final int left = (int) x;
                final int top = (int) y;

                return new MeteringRectangle[]{
                        new MeteringRectangle(
                                left,
                                top,
                                sizeX,
                                sizeY,
                                1000)
                };
            }

        }
        return null;
    }

    /**
     * Picks, among sizes whose width/height ratio is within 0.1 of aspectRatio, the one whose
     * height is closest to the height argument. If none passes, all sizes are considered; null
     * comes back for a null or empty array. Example: with target 1.78, a 1440×1080 size (ratio
     * 1.33) is skipped and a 1920×1080 size (ratio 1.78) is kept.
     */
    private Size getOptimalPreviewSize(Size[] choices, int width, int height, double aspectRatio) {
        Size closeSize = null;
        if (choices == null) {
            return null;
        }
        double minDiff = Double.MAX_VALUE;
        double tolerance = 0.1;
        double targetRatio = aspectRatio;
        double minDistance = Double.MAX_VALUE;

        for (Size size : choices) {
            double ratio = (double) size.getWidth() / size.getHeight();
            if (Math.abs(ratio - targetRatio) > tolerance) {
                continue;
            }
            // The strict comparison means that on a tie the size listed earlier is kept.
            if (Math.abs(size.getHeight() - height) < minDiff) {
                closeSize = size;
                minDiff = Math.abs(size.getHeight() - height);
            }
        }

        // The fallback ignores the ratio entirely and keeps only the closest height.
        if (closeSize == null) {

            for (Size size : choices) {
                if (Math.abs(size.getHeight() - height) < minDistance) {
                    closeSize = size;
                    minDistance = Math.abs(size.getHeight() - height);
                }
            }
        }

        return closeSize;
    }

    private int getOrientation(int rotation) {

        // Tablets use the rotation as it is; phones add the sensor orientation.

        ScannerIntentHelper.isTablet = getResources().getBoolean(R.bool.isTablet);
        if (ScannerIntentHelper.isTablet) {
            return rotation;
        } else {
            // Any sum above 270 becomes 0. Example: rotation 270 with sensor orientation 90 gives
            // 360, so 0; rotation 90 with sensor 90 gives 180, which is kept.
            int newRotation = rotation + sensorOrientation;
            if (newRotation > 270) {
                newRotation = 0;
            }
            return newRotation;
        }
    }

    /**
     * The first event after a tap records a baseline. Later events measure the Euclidean distance
     * over the four components, and a distance above 0.5 releases the focus lock, restores the
     * focus mode, hides the square with a shrink animation, clears the baseline and stops
     * listening.
     */
    private void handleVectorTypeSensor(float[] currentSensorValues) {
        if (tappedSensorValues[0] == null) {
            tappedSensorValues[0] = currentSensorValues[0];
            tappedSensorValues[1] = currentSensorValues[1];
            tappedSensorValues[2] = currentSensorValues[2];
            tappedSensorValues[3] = currentSensorValues[3];
        } else {
            float changeInValue = (float) Math.sqrt((currentSensorValues[0] - tappedSensorValues[0]) * (currentSensorValues[0] - tappedSensorValues[0])
                    + (currentSensorValues[1] - tappedSensorValues[1]) * (currentSensorValues[1] - tappedSensorValues[1])
                    + (currentSensorValues[2] - tappedSensorValues[2]) * (currentSensorValues[2] - tappedSensorValues[2])
                    + (currentSensorValues[3] - tappedSensorValues[3]) * (currentSensorValues[3] - tappedSensorValues[3]));

            if (changeInValue > .5f) {
                removeAutoFocusLock();
                setFocusMode();
                RelativeLayout focusView = (RelativeLayout) findViewById(R.id.focus_area_view);
                ScaleAnimation animation = new ScaleAnimation(1.2f, 0.9f, 1.2f, 0.9f, Animation.RELATIVE_TO_PARENT, .5f, Animation.RELATIVE_TO_PARENT, .5f);
                animation.setDuration(200);
                focusView.setAnimation(animation);
                focusView.setVisibility(View.GONE);
                // A fresh all-null array means the next tap records a new baseline instead of
                // comparing against this one.
                tappedSensorValues = null;
                tappedSensorValues = new Float[4];
                removedSensorListener();
            }

        }

    }

    /**
     * Uses the magnitude of the linear acceleration vector. Example: (1, 1, 1) gives about 1.73,
     * above 1.5, so the lock is released; (0.5, 0.5, 0.5) gives about 0.87 and the lock stays.
     */
    private void handlerLinearTypeSensor(SensorEvent event) {
        float valueChange = (float) Math.sqrt((event.values[0]) * (event.values[0])
                + (event.values[1]) * (event.values[1])
                + (event.values[2]) * (event.values[2]));

        if (valueChange > 1.5) {
            removeAutoFocusLock();
            setFocusMode();
            findViewById(R.id.focus_area_view).setVisibility(View.GONE);
            removedSensorListener();
        }
    }

    /**
     * JPEG_ORIENTATION 0 leaves the pixels in sensor orientation, and onImageAvailable rotates the
     * bitmap instead. The other keys request maximum JPEG quality and the high-quality processing
     * modes, and turn optical stabilization on.
     */
    private void improveCameraQuality(CaptureRequest.Builder captureBuilder) {
        // Orientation
        captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, 0);


        //Quality
        captureBuilder.set(CaptureRequest.JPEG_QUALITY, (byte) (100));
        captureBuilder.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_HIGH_QUALITY);
        captureBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY);
        captureBuilder.set(CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE, CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_HIGH_QUALITY);
        captureBuilder.set(CaptureRequest.TONEMAP_MODE, CaptureRequest.TONEMAP_MODE_HIGH_QUALITY);
        captureBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON);
    }

    /**
     * Looks up the views and wires their listeners, the preferences and the orientation listener.
     * It has to run before anything touches cameraView, flashIcon, progressBar or
     * sharedPreferences, and onCreate calls it only on its normal branch.
     */
    private void initializeViews() {
        cameraView = (AutoFitTextureView) findViewById(R.id.camera_view);

        cameraButton = (FloatingActionButton) findViewById(R.id.camera_button);
        cameraButton.setOnClickListener(cameraButtonListner);

        findViewById(R.id.cancel_button_container).setOnClickListener(cancelButtonListener);
        sharedPreferences = getSharedPreferences("preferences", 0);
        findViewById(R.id.import_image_container).setOnClickListener(importImageListener);
        findViewById(R.id.flash_icon_container).setOnClickListener(flashIconListener);
        flashIcon = (ImageView) findViewById(R.id.flash_icon);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        cameraView.setOnTouchListener(cameraSurfaceListener);
        orientationListener = new CameraOrientationListener(ScannerCamera2Activity.this, orientationHandler);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    /**
     * Returns false when no flash unit is reported or when the AE mode list is missing. With a
     * flash and a non-null mode list the result is true whether or not ON_ALWAYS_FLASH is found,
     * since the loop ends with available still true.
     */
    private boolean isFlashSupported(CameraCharacteristics characteristics) {
        boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);

        if (available == true) {
            int[] aeModes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
            if (aeModes != null) {
                for (int aeMode : aeModes) {
                    if (aeMode == CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH) {
                        return true;
                    }
                }
            } else {
                available = false;
            }

        }
        return available;
    }

    /**
     * Sets stopBackgroundTask and captures at once on both branches, without going through the
     * lock or precapture states.
     */
    private void lockFocus() {

        stopBackgroundTask = true;

        if (hasFocus) {
            captureStillPicture();

        } else {
            captureStillPicture();
        }

    }

    /**
     * setUpCameraOutputs has to run first, because configureTransform and the open use the preview
     * size and cameraId it sets.
     */
    private void openCamera(int width, int height) {
        setUpCameraOutputs(width, height);
        configureTransform(width, height);
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            // Waits up to 2.5 seconds for a pending callback to give back the permit; the result
            // is not checked, and the open goes ahead either way.
            cameraCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS);

            // With no suitable camera cameraId stays null and nothing opens, but the flags below
            // are still updated.
            if (cameraId != null) {
                if (MTScanPermissionsHandler.requestPermission(Manifest.permission.CAMERA, ScannerCamera2Activity.this, CAMERA_PERMISSION_CODE)) {
                    // Opening is asynchronous, and cameraStateCallback continues the setup on
                    // cameraHandler.
                    manager.openCamera(cameraId, cameraStateCallback, cameraHandler);
                }

            }

            wasClosed = false;

            cameraOpened = true;
            pendingOpen = false;

        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a CANCEL trigger inside a new repeating request, returns to STATE_PREVIEW and clears
     * focused; without a session only the builder and the flags change.
     */
    private void removeAutoFocusLock() {
        cameraPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
        cameraState = STATE_PREVIEW;
        focused = false;

        try {
            if (captureSession != null) {
                captureSession.setRepeatingRequest(cameraPreviewRequestBuilder.build(), null, null);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a device that passed setSensor has a listener registered.
     */
    private void removedSensorListener() {
        if (hasSensor)
            sensorManager.unregisterListener(this);
    }

    /**
     * The add_page extra means a page is being added to an existing document, which is read into
     * currentDocument; without it currentDocument stays null and later intents are marked
     * fromMain.
     */
    private void resolveIntent() {
        Intent intent = getIntent();
        if (intent.hasExtra("add_page")) {
            currentDocument = ScannerIntentHelper.getDocumentFromIntent(intent);
        }
    }

    /**
     * The precapture trigger goes out once with captureCallback attached, so process sees the AE
     * state move through precapture.
     */
    private void runPrecaptureSequence() {
        // This is how to tell the camera to trigger.
        try {
            cameraPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            // Tell #captureCallback to wait for the precapture sequence to be set.
            cameraState = STATE_WAITING_PRECAPTURE;
            captureSession.capture(cameraPreviewRequestBuilder.build(), captureCallback,
                    cameraHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the sensor orientation for getOrientation and chooses the preview size. Phones match
     * the screen's height/width ratio, for example 2160/1080 = 2.0, against landscape preview
     * sizes and aim for a height near the screen height; tablets match 4:3 and aim for a height
     * near the screen width.
     */
    private void setCameraPreviewSize(CameraCharacteristics characteristics, int width, int height, Size maxSize) {
        Integer displayOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        sensorOrientation = displayOrientation.intValue();
        Point displaySize = new Point();
        getWindowManager().getDefaultDisplay().getSize(displaySize);
        StreamConfigurationMap configureMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        double screenWidth = displayMetrics.widthPixels;
        double screenHeight = displayMetrics.heightPixels;
        ScannerIntentHelper.isTablet = getResources().getBoolean(R.bool.isTablet);
        if (!ScannerIntentHelper.isTablet) {
            double ratio = screenHeight / screenWidth;

            Size[] previewSizes = configureMap.getOutputSizes(SurfaceTexture.class);
            cameraPreviewSize = getOptimalPreviewSize(previewSizes, (int) screenWidth, (int) screenHeight, ratio);
        } else {
            cameraPreviewSize = getOptimalPreviewSize(configureMap.getOutputSizes(SurfaceTexture.class), (int) screenHeight, (int) screenWidth, 4d / 3d);
        }

    }

    /**
     * Restores the saved choice, with off as the default. The torch path also sets AE mode ON,
     * since FLASH_MODE only takes effect while AE mode is ON or OFF.
     */
    private void setFlashMode() {
        if (this.sharedPreferences.getBoolean(FLASH_PREFERENCE_KEY, false)) {
            currentFlashMode = CaptureRequest.FLASH_MODE_TORCH;
            flashIcon.setImageResource(R.drawable.ic_flash_on);
            cameraPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
        } else {
            currentFlashMode = CaptureRequest.FLASH_MODE_OFF;
            flashIcon.setImageResource(R.drawable.ic_flash_off);
        }
        cameraPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, currentFlashMode);
    }

    /**
     * Prefers CONTINUOUS_PICTURE and stops looking once it is found; otherwise AUTO is used if
     * listed. When neither is listed the builder and currentFocusMode are left as they were, and
     * hasFocus is never set back to false here.
     */
    private void setFocusMode() {
        boolean hasAutoContinuous = false;
        boolean hasAuto = false;
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            int[] afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            if (afModes != null) {
                for (int afMode : afModes) {
                    if (afMode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                        hasFocus = true;
                        hasAutoContinuous = true;
                        break;
                    }
                    if (afMode == CaptureRequest.CONTROL_AF_MODE_AUTO) {
                        hasFocus = true;
                        hasAuto = true;
                    }
                }
                if (hasAutoContinuous) {
                    // In continuous mode the still request is given the same continuous mode, so
                    // it keeps the preview's focus.
                    cameraPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                    currentFocusMode = CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
                } else if (hasAuto) {
                    cameraPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
                    currentFocusMode = CameraMetadata.CONTROL_AF_MODE_AUTO;
                }
            }

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

    }

    /**
     * Both lookups request the linear acceleration sensor. hasSensor is false when the device
     * lacks one, and a tap-focus lock is then never released by motion.
     */
    private void setSensor() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        currentSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);

        if (currentSensor != null) {
            hasSensor = true;
            return;
        }

        currentSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);

        if (currentSensor != null)
            hasSensor = true;
        else
            hasSensor = false;
    }

    /**
     * Registered only after a tap at UI rate, and unregistered once movement passes the threshold.
     */
    private void setSensorListener() {
        if (hasSensor && this.sensorManager != null) {
            sensorManager.registerListener(this, currentSensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    /**
     * Takes the first camera that is not front-facing and has a stream configuration map. It sizes
     * the JPEG reader to that camera's largest output, then sets the preview size, view aspect and
     * flash support before storing cameraId.
     */
    private void setUpCameraOutputs(int width, int height) {
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);

                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // A camera with no reported facing is accepted; only one that reports front-facing
                // is skipped.
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    continue;
                }

                StreamConfigurationMap streamConfigurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (streamConfigurationMap != null) {

                    // CompareSizesByArea picks the JPEG size with the most pixels, and the reader
                    // is built at that size with room for one image.
                    largest = Collections.max(Arrays.asList(streamConfigurationMap.getOutputSizes(ImageFormat.JPEG)), new CompareSizesByArea());

                    availableSizes = streamConfigurationMap.getOutputSizes(ImageFormat.JPEG);

                    imageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(), ImageFormat.JPEG, 1);
                    imageReader.setOnImageAvailableListener(imageAvailableListener, cameraHandler);

                    // The preview size must be set before setUpCameraView, which reads it.
                    setCameraPreviewSize(characteristics, width, height, largest);

                    setUpCameraView();

                    flashSupported = isFlashSupported(characteristics);

                    // The first qualifying camera wins, and the method returns without looking at
                    // the rest.
                    this.cameraId = cameraId;
                    return;
                }
            }

        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
        }
    }

    /**
     * In landscape the view takes the preview's width:height; in portrait the two are swapped,
     * since the preview sizes are landscape. The layout listener placed here runs once to position
     * the footer.
     */
    private void setUpCameraView() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            cameraView.setAspectRatio(this.cameraPreviewSize.getWidth(), this.cameraPreviewSize.getHeight(), ScannerIntentHelper.isTablet = getResources().getBoolean(R.bool.isTablet));
        } else {
            cameraView.setAspectRatio(this.cameraPreviewSize.getHeight(), this.cameraPreviewSize.getWidth(), ScannerIntentHelper.isTablet = getResources().getBoolean(R.bool.isTablet));
        }

        cameraView.getViewTreeObserver().addOnGlobalLayoutListener(cameraLayoutListener);
    }

    /**
     * Centres a 300-pixel square on the tap by moving it back by half its side, 150 pixels.
     */
    private void showFocusArea(float touchX, float touchY) {
        RelativeLayout focusArea = (RelativeLayout) findViewById(R.id.focus_area_view);
        focusArea.setX(touchX - 150);
        focusArea.setY(touchY - 150);

        ViewGroup.LayoutParams viewParams = focusArea.getLayoutParams();
        viewParams.width = 300;
        viewParams.height = 300;
        focusArea.setLayoutParams(viewParams);
        focusArea.setVisibility(View.VISIBLE);
    }

    private void takePicture() {
        lockFocus();
    }

    /**
     * Sends a CANCEL trigger when focus exists, returns to STATE_PREVIEW and restarts the
     * repeating preview with captureCallback. releaseSession then decides whether the camera is
     * closed as well.
     */
    private void unlockFocus(boolean releaseSession) {
        try {
            if (hasFocus) {
                cameraPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            }
            captureSession.capture(cameraPreviewRequestBuilder.build(), captureCallback, cameraHandler);
            cameraState = STATE_PREVIEW;
            captureSession.setRepeatingRequest(cameraPreviewRequestBuilder.build(), captureCallback, cameraHandler);
            if (releaseSession) {
                closeCamera();
            }


        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A password result is handled first and ends the method.
        if (ScannerIntentHelper.handlePasswordResult(this, requestCode, resultCode)) {
            return;
        }
        // Only a successful result with request code 2345 is treated as a picked image; unreadable
        // images show an import error.
        if (resultCode == RESULT_OK && requestCode == 2345) {

            if (BitmapFileUtils.isReadableImage(this, data.getData())) {
                Intent intent = new Intent(this, CornerSelectionActivity.class);
                intent.putExtra("image_uri", data.getData().toString());
                if (currentDocument != null) {
                    intent.putExtra("add_page", true);
                    ScannerIntentHelper.putDocumentExtra(intent, currentDocument);
                } else {
                    intent.putExtra("fromMain", true);
                }
                startActivity(intent);

                // importingImage makes the following onResume skip opening the camera, and
                // preventOpen stops onSurfaceTextureAvailable from opening it.
                importingImage = true;
                preventOpen = true;
            } else {
                ScannerUtils.showImportError(this);
            }

        }
    }

    @Override
    public void onBackPressed() {
        // The camera is closed before the default back handling finishes the activity.
        closeCamera();
        super.onBackPressed();
    }

    /**
     * On a tablet the first onCreate only forces landscape and sets checkedIsTablet. When that
     * change recreates the activity, the second onCreate sees the flag, takes the normal branch
     * and clears it again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner_camera2);

        ScannerIntentHelper.isTablet = getResources().getBoolean(R.bool.isTablet);
        if (ScannerIntentHelper.isTablet && !checkedIsTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            initialized = false;
            checkedIsTablet = true;
        } else {
            initializeViews();

            initialized = true;

            checkedIsTablet = false;

            resolveIntent();

            // Opening waits for the texture surface; pendingOpen records that an open is still
            // expected.
            capturingPreview = gettingFrame = stopBackgroundTask = false;
            cameraView.setSurfaceTextureListener(cameraTextureListener);
            pendingOpen = true;

            setSensor();
        }
    }

    @Override
    public void onPause() {
        // orientationListener exists only after initializeViews, so it is disabled only when the
        // activity was initialized. Both branches close the camera unless closeCamera already ran.
        if (initialized && !importingImage) {
            orientationListener.disable();
            if (!wasClosed) {
                closeCamera();
            }
        } else {
            if (!wasClosed) {
                closeCamera();
            }
        }

        if (importingImage) {
            importingImage = false;

        }

        // Clearing cameraOpened makes the next onResume open the camera again.
        cameraOpened = false;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == WRITE_EXTERNAL_STORAGE_REQUEST_CODE) {
            // An empty result array, from a cancelled request, is ignored for both permissions.
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                importingImage = true;
                preventOpen = true;
                ScannerIntentHelper.pickImage(this);
            }
        } else if (requestCode == CAMERA_PERMISSION_CODE) {
            if (grantResults.length != 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // A denied camera permission disables the shutter, and deniedPermission stops
                // onResume from trying to open the camera again.
                deniedPermission = true;
                if (cameraButton != null) {
                    cameraButton.setEnabled(false);
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Example: on the first resume cameraOpened is false, so this branch runs, and the surface
        // is usually not ready yet, so the listener is set and the open happens in
        // onSurfaceTextureAvailable. After a pause onPause has cleared cameraOpened, and an
        // available surface is opened directly.
        if (initialized && !importingImage && !deniedPermission) {
            preventOpen = false;
            if (!cameraOpened || !pendingOpen) {

                capturingPreview = gettingFrame = stopBackgroundTask = false;
                if (cameraView.isAvailable()) {
                    cameraWidth = cameraView.getWidth();
                    cameraHeight = cameraView.getHeight();
                    if (MTScanPermissionsHandler.requestPermission(Manifest.permission.CAMERA, ScannerCamera2Activity.this, CAMERA_PERMISSION_CODE)) {
                        openCamera(cameraView.getWidth(), cameraView.getHeight());
                    }

                } else {
                    cameraView.setSurfaceTextureListener(cameraTextureListener);
                }
                setSensor();

            }
            // Set on every resume that is not skipped, so a device that opens after this is kept.
            wasClosed = false;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events are dispatched by sensor type; other types are ignored.
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ROTATION_VECTOR:
                handleVectorTypeSensor(event.values);
                break;

            case Sensor.TYPE_LINEAR_ACCELERATION:
                handlerLinearTypeSensor(event);
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Orders sizes by pixel count. The products are computed as long so that large sizes cannot
     * overflow int, and signum turns the difference into -1, 0 or 1. Example: 4000×3000 =
     * 12,000,000 against 1920×1080 = 2,073,600 gives 1.
     */
    public static class CompareSizesByArea implements Comparator<Size> {

        @Override
        public int compare(Size lhs, Size rhs) {
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }
    }

}
