/*
 * Surface view for a legacy Camera preview that tracks whether its surface exists and sizes itself
 * to an aspect ratio. The holder callbacks set surfaceReady when the surface changes and clear it
 * when it is destroyed; callers can poll this through isSurfaceReady. setAspectRatio stores the
 * ratio and requests layout. onMeasure then keeps the height in landscape or the width in portrait
 * and derives the other side. setCameraParameters pushes the stored preview and picture sizes to
 * the camera, along with a display rotation of 0 or 90.
 */
package com.teltatec.scanninglibrary.android.camera_controls;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.List;

import org.opencv.android.BaseLoaderCallback;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private boolean shouldCall = true;
    private boolean openCVInitialized;

    private SurfaceHolder mHolder;
    private Camera mCamera;

    private double mRatioWidth;
    private double mRatioHeight;
    private int adjustedHeight;

    private boolean stopPreview;
    private boolean isLandscape;

    public static List<Camera.Size> supportedPreviewSizes;
    public static List<Camera.Size> supportedPictureSizes;

    private Camera.Size previewSize;
    private Camera.Size pictureSize;

    private boolean previewStarted;
    private boolean surfaceReady;

    private BaseLoaderCallback mLoaderCallback;

    private ScannerCameraActivity scannerCameraActivity;

    public CameraPreview(Context context, boolean isLandscape, int adjustedHeight) {
        super(context);
        this.isLandscape = isLandscape;
        // The context is cast to ScannerCameraActivity, so building this view from any other
        // context throws ClassCastException.
        scannerCameraActivity = (ScannerCameraActivity) context;

        mHolder = getHolder();
        mHolder.addCallback(this);
        this.adjustedHeight = adjustedHeight;
    }

    public CameraPreview(Context context, Camera camera, int screenWidth, int screenHeight, boolean isLandscape) {
        super(context);
        this.isLandscape = isLandscape;
        scannerCameraActivity = (ScannerCameraActivity)context;

        mHolder = getHolder();
        mHolder.addCallback(this);
    }

    /**
     * Needs mCamera, previewSize and pictureSize to be set first. The parameters are written
     * before the display orientation is set: 90 for portrait, 0 for landscape.
     */
    private void setCameraParameters() {
        Camera.Parameters parameters = mCamera.getParameters();

        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setPictureSize(pictureSize.width, pictureSize.height);

        int rotation = 90;

        if(isLandscape)
            rotation = 0;

        mCamera.setParameters(parameters);
        mCamera.setDisplayOrientation(rotation);
    }


    public void removePreviewCallback(){
    }

    public Camera.Size getPictureSize() {
        return pictureSize;
    }

    public Camera.Size getPreviewSize() {
        return previewSize;
    }

    public boolean isSurfaceReady() {
        return surfaceReady;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        if (0.0 == mRatioWidth || 0.0 == mRatioHeight) {
            setMeasuredDimension(width, height);
        } else {
            // In landscape the measured width comes from adjustedHeight, which falls back to the
            // spec height when it is 0; once filled, that value sticks for later passes. For
            // example, height 720 with ratio 16:9 gives width 1280.
            if(isLandscape) {
                if(adjustedHeight == 0)
                    adjustedHeight = height;
                setMeasuredDimension((int) ((double) adjustedHeight * mRatioWidth / mRatioHeight), height);
            } else
                setMeasuredDimension(width, (int)((double) width * mRatioHeight / mRatioWidth));
        }
    }

    /**
     * Negative values are ignored. A zero on either side makes onMeasure use the plain spec size.
     */
    public void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            return;
        }
        mRatioWidth = width;
        mRatioHeight = height;
        requestLayout();
    }

    public void surfaceCreated(SurfaceHolder holder) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    /**
     * Marks the surface ready only when the holder actually has a surface; the format and size
     * arguments are not used.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

        if (mHolder.getSurface() == null){
            return;
        }

        try {
            surfaceReady = true;
        } catch (Exception e){
        }
    }

}
