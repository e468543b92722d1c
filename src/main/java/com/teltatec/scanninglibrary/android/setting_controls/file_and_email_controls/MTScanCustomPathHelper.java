package com.teltatec.scanninglibrary.android.setting_controls.file_and_email_controls;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.teltatec.scanninglibrary.android.MTScanPermissionsHandler;

import java.util.concurrent.Semaphore;

import unnamed.LocationUpdateCallback;
import unnamed.ScannerUtils;

/**
 * Custom path templates (file names and e-mail subjects) and the location lookup behind their
 * [City] token. The tokens themselves are read and written by ScannerUtils (pathValueToken,
 * pathValueFromToken, pathValueText, expandPathTemplate).
 */
public class MTScanCustomPathHelper {

    /**
     * Placeholders a custom path template may contain.
     */
    public enum PathValues {
        DATE,
        MONTH,
        DAY,
        YEAR,
        TIME,
        SECONDS,
        FILENAME,
        CITY,
        DEVICE_MODEL,
        DOCUMENT_NAME
    }

    /**
     * Expands a path template and posts the result to finishHandler as msg.obj. A template with
     * [City] first checks the location settings and asks for the current city when location
     * permission is granted ($1), falling back to the literal "City" when the check fails ($2);
     * any other template, or one without permission, is expanded at once with the last stored
     * city.
     */
    public static void createPath(Activity context, String template, String documentName, Handler finishHandler) {
        boolean usesCity = template.contains(ScannerUtils.pathValueToken(PathValues.CITY));
        if (usesCity && MTScanPermissionsHandler.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Handler locationHandler = new Handler(new MTScanCustomPathHelper$1(context, template, documentName, finishHandler));
            Handler fallbackHandler = new Handler(new MTScanCustomPathHelper$2(context, template, documentName, finishHandler));
            ScannerUtils.requestLocationSettings(context, locationHandler, fallbackHandler, -1);
        } else {
            String storedCity = context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("default_city_value", "City");
            Message message = Message.obtain();
            message.obj = ScannerUtils.expandPathTemplate(context, template, documentName, storedCity);
            finishHandler.sendMessage(message);
        }
    }

    /**
     * Result side of ScannerUtils.requestLocation: a city (msg.obj) is passed on to the success
     * handler once, guarded by the semaphore shared with the timeout ($5).
     */
    public static final class filenameCreatedCallback implements Handler.Callback {
        public final Handler.Callback resultCallback;

        public filenameCreatedCallback(Semaphore taskSemaphore, Handler successHandler) {
            this.resultCallback = new MTScanCustomPathHelper$5(taskSemaphore, successHandler);
        }

        @Override
        public boolean handleMessage(Message msg) {
            return resultCallback.handleMessage(msg);
        }
    }

    /**
     * Timeout side of ScannerUtils.requestLocation: reports a failure (arg1 -2) unless a city was
     * delivered, and stops the location updates ($7).
     */
    public static final class locationTimeoutCallback implements Handler.Callback {
        public final Handler.Callback timeoutCallback;

        public locationTimeoutCallback(Semaphore taskSemaphore, Handler failureHandler, FusedLocationProviderClient locationClient, LocationUpdateCallback locationCallback) {
            this.timeoutCallback = new MTScanCustomPathHelper$7(taskSemaphore, failureHandler, locationClient, locationCallback);
        }

        @Override
        public boolean handleMessage(Message msg) {
            return timeoutCallback.handleMessage(msg);
        }
    }
}
