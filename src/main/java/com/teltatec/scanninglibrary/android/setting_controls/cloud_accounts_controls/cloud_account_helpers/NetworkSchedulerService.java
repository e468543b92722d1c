/*
 * Job service that registers an MTScanConnectionReceiver for connectivity broadcasts when it is
 * created and unregisters it when the job is stopped. A failed registration is recorded with
 * Crashlytics instead of being thrown.
 */
package com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_helpers;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NetworkSchedulerService extends JobService {
    private static final String TAG = NetworkSchedulerService.class
            .getSimpleName();

    private MTScanConnectionReceiver mobileDataReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        mobileDataReceiver = new MTScanConnectionReceiver();
        try {
		    registerReceiver(mobileDataReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // Returning false tells the job scheduler that no work is still running for this job.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Removes the receiver registered in onCreate.
        unregisterReceiver(mobileDataReceiver);
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the system kills this service while it is started, it is not recreated.
        return START_NOT_STICKY;
    }

}
