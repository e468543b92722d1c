package com.teltatec.scanninglibrary.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.teltatec.jotnotlite.android.R;

/**
 * Runtime permission checks and requests. A request's answer arrives in the activity's
 * onRequestPermissionsResult under the request code given here.
 */
public final class MTScanPermissionsHandler {

    /**
     * Static helpers only.
     */
    private MTScanPermissionsHandler() {
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when the permission is already granted. Otherwise the system asks the user and false is
     * returned: the caller goes on from onRequestPermissionsResult with requestCode.
     */
    public static boolean requestPermission(String permission, Activity activity, int requestCode) {
        if (hasPermission(activity, permission)) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }

    /**
     * Tells the user why the app needs the permission it was refused. While the system may still
     * ask, the dialog offers to ask again with the same request code; once the user chose not to be
     * asked again, it offers the app's system settings page, where the permission can be granted.
     */
    public static void onPermissionDenied(final String permission, final Activity activity, final int requestCode) {
        // A finishing activity cannot show the dialog, so the refusal passes without one.
        if (activity.isFinishing()) {
            return;
        }
        // This is true after a plain refusal and false once the user chose not to be asked again.
        // It is also false before any request, so call this only after a refusal.
        final boolean canAskAgain = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(getRationale(permission));
        if (canAskAgain) {
            builder.setPositiveButton(R.string.retry, (dialog, which) -> {
                dialog.dismiss();
                ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            });
        } else {
            builder.setPositiveButton("Settings", (dialog, which) -> {
                dialog.dismiss();
                Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.getPackageName(), null));
                // With no activity to open the settings page, the button only closes the dialog.
                if (settingsIntent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(settingsIntent);
                }
            });
        }
        builder.setNegativeButton(R.string.dismiss, (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    private static String getRationale(String permission) {
        switch (permission) {
            case Manifest.permission.CAMERA:
                return "The app needs access to the camera to scan documents.";
            case Manifest.permission.ACCESS_FINE_LOCATION:
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                return "The app needs your location to fill in the city of file names and e-mail subjects.";
            // Any permission not named above gets the storage text too.
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            default:
                return "The app needs access to storage to save, open and import your documents.";
        }
    }
}
