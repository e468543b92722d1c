/*
 * Static helpers that build and start the app's intents (camera, image picker, backup import,
 * store page, device credential) and read results back. Documents travel between screens as a
 * Parcelable inside a bundle under the extra key document_bundle: putDocumentExtra writes it,
 * hasDocumentBundle tests for it and getDocumentFromIntent reads it. The camera choice is kept in
 * the shared preferences file named preferences. Fixed request codes passed to
 * startActivityForResult tie each launch to the matching result handling, as handlePasswordResult
 * does for code 9993.
 */
package com.teltatec.scanninglibrary.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.camera_controls.ScannerCamera2Activity;
import com.teltatec.scanninglibrary.android.camera_controls.ScannerCameraActivity;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;

import java.util.Calendar;

import unnamed.AnalyticsLogger;
import unnamed.PathBuilder;

public class ScannerIntentHelper {

    /**
     * Cached by checkIsTablet from the isTablet boolean resource and readable without a Context
     * afterwards.
     */
    public static boolean isTablet;
    public static boolean isFaxMode;

    /**
     * True only when the extra exists and actually holds a non-null bundle.
     */
    public static boolean hasDocumentBundle(Intent intent) {
        if(intent != null && intent.hasExtra("document_bundle")) {
            Bundle bundle = intent.getBundleExtra("document_bundle");
            if (bundle != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true whenever Play Services are not ready, even when the dialog is not shown because
     * the activity is finishing.
     */
    public static boolean showPlayServicesErrorIfNeeded(final Activity activity){
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if(result != ConnectionResult.SUCCESS) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            builder.setMessage(R.string.google_play_services_update_error);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(R.string.upgrade_services, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The store app's market Uri is tried first; if no activity handles it, the
                    // web store page is opened instead.
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.google.android.gms")));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")));
                    }
                }

            });
            if(!activity.isFinishing()) {
                builder.show();
            }
            return true;
        }
        return false;
    }

    /**
     * The package name check comes first, so the fax package gets its own name regardless of the
     * free-version flag; otherwise the flag chooses between the two remaining names.
     */
    public static String getAppName(Activity activity){
        String appName;
        if (activity.getPackageName().equals("com.teltatec.jotnotfax.android")) {
            appName = "JotNot Fax";
        } else if (JotNotScannerApplication.get() != null && JotNotScannerApplication.get().appIsFreeVersion()) {
            appName = "JotNot Lite";
        } else {
            appName = "JotNot Pro";
        }
        return appName;
    }

    /**
     * Expects the bundle to be present, so callers should check hasDocumentBundle first.
     */
    public static MTScanDocument getDocumentFromIntent(Intent intent){
        Bundle bundle = intent.getBundleExtra("document_bundle");
        MTScanDocument scanDocument = bundle.getParcelable("document");
        return scanDocument;
    }

    public static boolean checkIsTablet(Context context){
        isTablet = context.getResources().getBoolean(R.bool.isTablet);
        return isTablet;
    }

    // handles the result of the app password confirmation; returns true if the request was that confirmation
    public static boolean handlePasswordResult(Activity activity, int requestCode, int resultCode){
        // Returns true for this request code whatever the result, so the caller knows the result
        // was consumed.
        if(requestCode == 9993){
            if(resultCode == Activity.RESULT_OK) {
                // remember when the password was confirmed
                SharedPreferences preferences = activity.getSharedPreferences("preferences", Context.MODE_PRIVATE);
                long timeInMillis = Calendar.getInstance().getTimeInMillis();
                preferences.edit().putLong("password_protection_date", timeInMillis).apply();
            }else{
                // A cancelled or failed confirmation sends the whole task to the background
                // instead of showing the protected screen.
                activity.moveTaskToBack(true);
            }
            return true;
        }
        return false;
    }

    /**
     * Opens the camera to add pages to an existing document. The first time, it uses
     * ScannerCameraActivity and records both camera flags; later runs follow uses_camera_2. From
     * the menu the camera is started for result code 1235; otherwise it is started without a
     * result.
     */
    public static void startScanWithDocument(Activity activity, MTScanDocument documentToScanAgainst, boolean isFromMenu, boolean isFaxAtTime){
        SharedPreferences prefs = activity.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        Intent intent;
        if (prefs.getBoolean("used_camera", false)) {
            if (prefs.getBoolean("uses_camera_2", false)) {
                intent = new Intent(activity, ScannerCamera2Activity.class);
            } else {
                intent = new Intent(activity, ScannerCameraActivity.class);
            }
        } else {
            intent = new Intent(activity, ScannerCameraActivity.class);
            prefs.edit().putBoolean("uses_camera_2", false).apply();
            prefs.edit().putBoolean("used_camera", true).apply();
        }
        putDocumentExtra(intent, documentToScanAgainst);
        intent.putExtra("add_page", true);
        if(isFaxAtTime) {
            intent.putExtra("from_fax", true);
        }
        if(isFromMenu){
            activity.startActivityForResult(intent, 1235);
        }else{
            activity.startActivity(intent);
        }
    }

    @TargetApi(21)
    public static boolean requestDeviceCredential(Activity activity, int requestCode, String title, String message){
        boolean isUnlockAttemptStarted = false;
        KeyguardManager keyguardManager = (KeyguardManager)activity.getSystemService(Context.KEYGUARD_SERVICE);
        try {
            Intent i = keyguardManager.createConfirmDeviceCredentialIntent(title, message);
            activity.startActivityForResult(i, requestCode);
            isUnlockAttemptStarted = true;
        }catch (Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
            AnalyticsLogger.logEvent("non_fatal_event_occurred", null, activity);
        }
        return isUnlockAttemptStarted;
    }
    /**
     * Opens a system picker for any openable image; the choice comes back under request code 2345.
     */
    public static void pickImage(Activity a){
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        a.startActivityForResult(intent, 2345);
    }

    /**
     * The primary type is narrow, but EXTRA_MIME_TYPES widens the picker to several backup types
     * and to any application type. It starts only if some activity can resolve the intent, and
     * otherwise shows the IMPORT_INTENT_NO_ACTIVITY error.
     */
    public static void importBackup(Activity a){
        Intent importIntent = new Intent();
        importIntent.setAction(Intent.ACTION_GET_CONTENT);
        importIntent.setType("application/jotnotbackup");
        String[] mimetypes = {"application/jot", "application/bjot", "application/octet-stream", "application/jotnotbackup", "application/*"};
        importIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);

        boolean isAbleToImport = importIntent.resolveActivity(a.getPackageManager()) != null;
        if(isAbleToImport){
            a.startActivityForResult(importIntent, 3333);
        } else {
            new ScannerErrorHandler(a).showError(ScannerErrorHandler.Errors.IMPORT_INTENT_NO_ACTIVITY);
        }
    }

    /**
     * Same camera choice as startScanWithDocument but with no document attached; on a first run
     * only uses_camera_2 is written, not used_camera.
     */
    public static void startCamera(Activity a) {
        SharedPreferences prefs = a.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        Intent intent;
        if (prefs.getBoolean("used_camera", false)) {
            if (prefs.getBoolean("uses_camera_2", false)) {
                intent = new Intent(a, ScannerCamera2Activity.class);
            } else {
                intent = new Intent(a, ScannerCameraActivity.class);
            }
        } else {
            intent = new Intent(a, ScannerCameraActivity.class);
            PathBuilder.putBoolean(prefs, "uses_camera_2", false);
        }
        a.startActivityForResult(intent, 1235);
    }

    /**
     * Does nothing when no installed app handles market Uris.
     */
    public static void openMarketPage(Context context, String packageId){
        Intent goToMarket = new Intent(Intent.ACTION_VIEW);
        goToMarket.setData(Uri.parse("market://details?id=" + packageId));
        if (goToMarket.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(goToMarket);
        }
    }

    /**
     * Wraps the document in its own bundle under document_bundle and returns the same intent so
     * calls can be chained.
     */
    public static Intent putDocumentExtra(Intent extraHolder, MTScanDocument document){
        Bundle bundle = new Bundle();
        bundle.putParcelable("document", document);
        extraHolder.putExtra("document_bundle", bundle);
        return extraHolder;
    }
}
