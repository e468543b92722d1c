package com.teltatec.scanninglibrary.android.setting_controls.file_and_email_controls;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.teltatec.scanninglibrary.android.ScannerIntentHelper;

import unnamed.ScannerUtils;

    /**
     * Fallback when location cannot be used: expands the path with the literal "City".
     */
    public final class MTScanCustomPathHelper$2 implements Handler.Callback {
        public final Activity val$context;
        public final String val$defaultValue;
        public final String val$documentName;
        public final Handler val$finishHandler;

        public MTScanCustomPathHelper$2(Activity activity, String str, String str2, Handler handler) {
            this.val$context = activity;
            this.val$defaultValue = str;
            this.val$documentName = str2;
            this.val$finishHandler = handler;
        }

        @Override
        public boolean handleMessage(Message msg) {
            Message msgTwo;
            // If a Play Services error is shown to the user, no path is sent and val$finishHandler
            // gets no message.
            if (!ScannerIntentHelper.showPlayServicesErrorIfNeeded(this.val$context)) {
                String val = ScannerUtils.expandPathTemplate(this.val$context, this.val$defaultValue, this.val$documentName, "City");
                msgTwo = Message.obtain();
                msgTwo.obj = val;
                this.val$finishHandler.sendMessage(msgTwo);
            }
            return false;
        }
    }
