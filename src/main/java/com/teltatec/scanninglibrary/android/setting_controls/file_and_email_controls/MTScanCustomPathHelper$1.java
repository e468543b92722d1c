package com.teltatec.scanninglibrary.android.setting_controls.file_and_email_controls;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import unnamed.ScannerUtils;

    /**
     * Resolves a path template that needs a location: asks for the location, then posts the
     * expanded path to val$finishHandler as msg.obj.
     */
    public final class MTScanCustomPathHelper$1 implements Handler.Callback {
        public final Activity val$context;
        public final String val$defaultValue;
        public final String val$documentName;
        public final Handler val$finishHandler;

        public MTScanCustomPathHelper$1(Activity activity, String str, String str2, Handler handler) {
            this.val$context = activity;
            this.val$defaultValue = str;
            this.val$documentName = str2;
            this.val$finishHandler = handler;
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
                            val$context, val$defaultValue, val$documentName, (String) msg.obj);
                    msgTwo = Message.obtain();
                    msgTwo.obj = val;
                    val$finishHandler.sendMessage(msgTwo);
                    return false;
                }
            });
            // Expands the path with the "City" placeholder when no location is available
            Handler fallbackHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    Message msgTwo;
                    // Uses the literal "City" so a path is still produced without a location.
                    String val = ScannerUtils.expandPathTemplate(val$context, val$defaultValue, val$documentName, "City");
                    msgTwo = Message.obtain();
                    msgTwo.obj = val;
                    val$finishHandler.sendMessage(msgTwo);
                    return false;
                }
            });
            // Exactly one of the two handlers is expected to answer, so val$finishHandler gets one
            // path per request.
            ScannerUtils.requestLocation(this.val$context, locationHandler, fallbackHandler);
            return false;
        }
    }
