package com.teltatec.scanninglibrary.android.setting_controls.file_and_email_controls;

import android.os.Handler;
import android.os.Message;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;

import java.util.concurrent.Semaphore;

import unnamed.ScannerUtils;

    /**
     * Timeout or failure path: reports failure only if no location was delivered yet, and always
     * stops the updates.
     */
    public final class MTScanCustomPathHelper$7 implements Handler.Callback {
        public final LocationCallback val$callback;
        public final Handler val$failureHandler;
        public final FusedLocationProviderClient val$fusedLocationClient;
        public final Semaphore val$taskSemaphore;

        public MTScanCustomPathHelper$7(Semaphore semaphore, Handler handler, FusedLocationProviderClient fusedLocationProviderClient, LocationCallback locationCallback) {
            this.val$taskSemaphore = semaphore;
            this.val$failureHandler = handler;
            this.val$fusedLocationClient = fusedLocationProviderClient;
            this.val$callback = locationCallback;
        }

        @Override
        public boolean handleMessage(Message msg) {
            Message msgTwo;
            try {
                // The same semaphore as the success path, so the check and set of locationFound do
                // not interleave with it.
                this.val$taskSemaphore.acquire();
                // Report a failure unless a location was already delivered, then stop the updates
                if (!ScannerUtils.locationFound) {
                    msgTwo = Message.obtain();
                    // arg1 of -2 marks the failure for val$failureHandler.
                    msgTwo.arg1 = -2;
                    this.val$failureHandler.sendMessage(msgTwo);
                }
                ScannerUtils.locationFound = true;
                this.val$fusedLocationClient.removeLocationUpdates(this.val$callback);
                this.val$taskSemaphore.release();
            } catch (InterruptedException e) {
                // If interrupted, nothing is sent and the location updates are not removed.
                e.printStackTrace();
            }
            return false;
        }
    }
