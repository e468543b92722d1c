package com.teltatec.scanninglibrary.android.setting_controls.file_and_email_controls;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.teltatec.scanninglibrary.android.MTScanPermissionsHandler;
import com.teltatec.scanninglibrary.android.ScannerIntentHelper;
import com.google.android.gms.location.LocationCallback;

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
     * permission is granted (LocationPathCallback), falling back to the literal "City" when the
     * check fails (FallbackPathCallback); any other template, or one without permission, is
     * expanded at once with the last stored city.
     */
    public static void createPath(Activity context, String template, String documentName, Handler finishHandler) {
        // Only a template holding the [City] token, as ScannerUtils writes it, takes the location
        // path. Either way the path reaches finishHandler through its message queue and is never
        // returned.
        boolean usesCity = template.contains(ScannerUtils.pathValueToken(PathValues.CITY));
        if (usesCity && MTScanPermissionsHandler.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // new Handler(callback) binds to the calling thread's Looper, so createPath must run
            // on a thread that has one, such as the main thread. The path callbacks then run on
            // that thread.
            Handler locationHandler = new Handler(new LocationPathCallback(context, template, documentName, finishHandler));
            Handler fallbackHandler = new Handler(new FallbackPathCallback(context, template, documentName, finishHandler));
            ScannerUtils.requestLocationSettings(context, locationHandler, fallbackHandler, -1);
        } else {
            // Without permission, a [City] template still expands, using the stored city or the
            // literal "City" when none is stored.
            String storedCity = context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("default_city_value", "City");
            Message message = Message.obtain();
            message.obj = ScannerUtils.expandPathTemplate(context, template, documentName, storedCity);
            // The path is posted rather than returned, so finishHandler sees it only after
            // createPath has returned, even on this branch.
            finishHandler.sendMessage(message);
        }
    }

    /**
     * Result side of ScannerUtils.requestLocation: a city (msg.obj) is passed on to the success
     * handler once, guarded by the semaphore shared with the timeout (LocationFoundCallback).
     */
    public static final class filenameCreatedCallback implements Handler.Callback {
        public final Handler.Callback resultCallback;

        /**
         * taskSemaphore must be the instance given to the matching locationTimeoutCallback,
         * because the success and timeout sides exclude each other only through it.
         */
        public filenameCreatedCallback(Semaphore taskSemaphore, Handler successHandler) {
            this.resultCallback = new LocationFoundCallback(taskSemaphore, successHandler);
        }

        @Override
        public boolean handleMessage(Message msg) {
            return resultCallback.handleMessage(msg);
        }
    }

    /**
     * Timeout side of ScannerUtils.requestLocation: reports a failure (arg1 -2) unless a city was
     * delivered, and stops the location updates (LocationFailureCallback).
     */
    public static final class locationTimeoutCallback implements Handler.Callback {
        public final Handler.Callback timeoutCallback;

        /**
         * Takes the same semaphore as the matching filenameCreatedCallback. It also takes the
         * location client and callback whose updates the timeout stops.
         */
        public locationTimeoutCallback(Semaphore taskSemaphore, Handler failureHandler, FusedLocationProviderClient locationClient, LocationUpdateCallback locationCallback) {
            this.timeoutCallback = new LocationFailureCallback(taskSemaphore, failureHandler, locationClient, locationCallback);
        }

        @Override
        public boolean handleMessage(Message msg) {
            return timeoutCallback.handleMessage(msg);
        }
    }

    /**
     * Resolves a path template that needs a location: asks for the location, then posts the
     * expanded path to finishHandler as msg.obj.
     */
    public static final class LocationPathCallback implements Handler.Callback {
        public final Activity context;
        public final String defaultValue;
        public final String documentName;
        public final Handler finishHandler;

        /**
         * str is the path template, kept as defaultValue; str2 is the document name.
         */
        public LocationPathCallback(Activity activity, String str, String str2, Handler handler) {
            this.context = activity;
            this.defaultValue = str;
            this.documentName = str2;
            this.finishHandler = handler;
        }

        /**
         * The incoming message is not read; it only starts the location request.
         */
        @Override
        public boolean handleMessage(Message msg) {
            // Expands the path with the location delivered in the message
            Handler locationHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    Message msgTwo;
                    // msg.obj is expected to hold the location text for the placeholder.
                    String val = ScannerUtils.expandPathTemplate(
                            context, defaultValue, documentName, (String) msg.obj);
                    msgTwo = Message.obtain();
                    msgTwo.obj = val;
                    finishHandler.sendMessage(msgTwo);
                    // Returning false lets the Handler's own handleMessage run after this
                    // callback; for these plain Handlers that does nothing.
                    return false;
                }
            });
            // Expands the path with the "City" placeholder when no location is available
            Handler fallbackHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    Message msgTwo;
                    // Uses the literal "City" so a path is still produced without a location.
                    String val = ScannerUtils.expandPathTemplate(context, defaultValue, documentName, "City");
                    msgTwo = Message.obtain();
                    msgTwo.obj = val;
                    finishHandler.sendMessage(msgTwo);
                    return false;
                }
            });
            // Exactly one of the two handlers is expected to answer, so finishHandler gets one
            // path per request.
            ScannerUtils.requestLocation(this.context, locationHandler, fallbackHandler);
            return false;
        }
    }

    /**
     * Fallback when location cannot be used: expands the path with the literal "City".
     */
    public static final class FallbackPathCallback implements Handler.Callback {
        public final Activity context;
        public final String defaultValue;
        public final String documentName;
        public final Handler finishHandler;

        /**
         * Takes the same arguments as LocationPathCallback: the template first, then the document
         * name.
         */
        public FallbackPathCallback(Activity activity, String str, String str2, Handler handler) {
            this.context = activity;
            this.defaultValue = str;
            this.documentName = str2;
            this.finishHandler = handler;
        }

        @Override
        public boolean handleMessage(Message msg) {
            Message msgTwo;
            // If a Play Services error is shown to the user, no path is sent and finishHandler
            // gets no message.
            if (!ScannerIntentHelper.showPlayServicesErrorIfNeeded(this.context)) {
                String val = ScannerUtils.expandPathTemplate(this.context, this.defaultValue, this.documentName, "City");
                msgTwo = Message.obtain();
                msgTwo.obj = val;
                this.finishHandler.sendMessage(msgTwo);
            }
            return false;
        }
    }

    /**
     * Passes a found location to successHandler once, sharing ScannerUtils.locationFound with
     * the failure path.
     */
    public static final class LocationFoundCallback implements Handler.Callback {
        public final Semaphore taskSemaphore;
        public final Handler successHandler;

        public LocationFoundCallback(Semaphore semaphore, Handler handler) {
            this.taskSemaphore = semaphore;
            this.successHandler = handler;
        }

        @Override
        public boolean handleMessage(Message msg) {
            Message msgTwo;
            try {
                // On interruption it goes on without the permit, yet still releases one later,
                // which can raise the permit count.
                this.taskSemaphore.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Only the first result is passed on
            if (!ScannerUtils.locationFound) {
                // A null obj is passed on to successHandler as a null city.
                String location = (String) msg.obj;
                msgTwo = Message.obtain();
                msgTwo.obj = location;
                // sendMessage only queues the message, so successHandler runs after the permit has
                // been released.
                this.successHandler.sendMessage(msgTwo);
            }
            // Set even when nothing was sent, so later results are dropped.
            ScannerUtils.locationFound = true;
            this.taskSemaphore.release();
            return false;
        }
    }

    /**
     * Timeout or failure path: reports failure only if no location was delivered yet, and always
     * stops the updates.
     */
    public static final class LocationFailureCallback implements Handler.Callback {
        public final LocationCallback callback;
        public final Handler failureHandler;
        public final FusedLocationProviderClient fusedLocationClient;
        public final Semaphore taskSemaphore;

        public LocationFailureCallback(Semaphore semaphore, Handler handler, FusedLocationProviderClient fusedLocationProviderClient, LocationCallback locationCallback) {
            this.taskSemaphore = semaphore;
            this.failureHandler = handler;
            this.fusedLocationClient = fusedLocationProviderClient;
            this.callback = locationCallback;
        }

        @Override
        public boolean handleMessage(Message msg) {
            Message msgTwo;
            try {
                // The same semaphore as the success path, so the check and set of locationFound do
                // not interleave with it.
                this.taskSemaphore.acquire();
                // Report a failure unless a location was already delivered, then stop the updates
                if (!ScannerUtils.locationFound) {
                    msgTwo = Message.obtain();
                    // arg1 of -2 marks the failure for failureHandler.
                    msgTwo.arg1 = -2;
                    this.failureHandler.sendMessage(msgTwo);
                }
                // Nothing in this class sets locationFound back to false. A lookup that starts
                // with it already true has both sides send nothing.
                ScannerUtils.locationFound = true;
                // Stops the updates even when a location was delivered first, so the client stops
                // reporting once an answer exists.
                this.fusedLocationClient.removeLocationUpdates(this.callback);
                this.taskSemaphore.release();
            } catch (InterruptedException e) {
                // If interrupted, nothing is sent and the location updates are not removed.
                e.printStackTrace();
            }
            return false;
        }
    }
}
