package com.teltatec.jotnotlite.android;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stands in for the device's camera (android.hardware.Camera) under Robolectric: a camera that
 * sees the picture file the system property {@code camera.picture} names. Its shutter hands the
 * JPEG callback that file's bytes as the sensor took them, and its auto focus reports the lens
 * focused. With no picture set it is Robolectric's camera, whose pictures are empty. Named for
 * every run in robolectric.properties.
 */
@Implements(Camera.class)
public class PictureCamera extends ShadowCamera {

    @RealObject
    private Camera camera;

    @Implementation
    @Override
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        // super records the request, so hasRequestedAutoFocus is true when the posted task runs.
        super.autoFocus(callback);
        if (System.getProperty("camera.picture") != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                // Delivered on a later looper turn, as on a device, and dropped if the camera was
                // released or the focus cancelled meanwhile.
                if (hasRequestedAutoFocus() && !isReleased()) invokeAutoFocusCallback(true, camera);
            });
        }
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        String picture = System.getProperty("camera.picture");
        if (picture == null) {
            super.takePicture(shutter, raw, jpeg);
            return;
        }
        byte[] data;
        try {
            // The file is read again on every shot; the raw callback is never called.
            data = Files.readAllBytes(Paths.get(picture));
        } catch (IOException e) {
            throw new RuntimeException("takePicture failed", e);
        }
        if (shutter != null) shutter.onShutter();
        // Called synchronously on the caller's thread, shutter first, then jpeg.
        if (jpeg != null) jpeg.onPictureTaken(data, camera);
    }
}
