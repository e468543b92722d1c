package com.teltatec.scanninglibrary.android.setting_controls.file_and_email_controls;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.Semaphore;

import unnamed.ScannerUtils;

    /**
     * Passes a found location to val$successHandler once, sharing ScannerUtils.locationFound with
     * the failure path.
     */
    public final class MTScanCustomPathHelper$5 implements Handler.Callback {
        public final Semaphore val$taskSemaphore;
        public final Handler val$successHandler;

        public MTScanCustomPathHelper$5(Semaphore semaphore, Handler handler) {
            this.val$taskSemaphore = semaphore;
            this.val$successHandler = handler;
        }

        @Override
        public boolean handleMessage(Message msg) {
            Message msgTwo;
            try {
                // On interruption it goes on without the permit, yet still releases one later,
                // which can raise the permit count.
                this.val$taskSemaphore.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Only the first result is passed on
            if (!ScannerUtils.locationFound) {
                String location = (String) msg.obj;
                msgTwo = Message.obtain();
                msgTwo.obj = location;
                this.val$successHandler.sendMessage(msgTwo);
            }
            // Set even when nothing was sent, so later results are dropped.
            ScannerUtils.locationFound = true;
            this.val$taskSemaphore.release();
            return false;
        }
    }
