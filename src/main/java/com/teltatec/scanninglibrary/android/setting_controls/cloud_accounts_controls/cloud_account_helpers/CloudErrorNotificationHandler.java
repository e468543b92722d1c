/*
 * Turns cloud-sync error codes into system notifications, posting each error category at most once
 * until clearNotificationType removes it. An error code from CloudErrorConstants is mapped to a
 * CloudErrorType and filtered by the account's flags and by the activity in front.
 * sendNotification then builds the title, text and tap intent, registers the channel on Android
 * 8.0 and later, and posts the notification. The singleton keeps a list of types already shown and
 * a counter for notification ids. The type string placed on the tap intent is what
 * clearNotificationType later receives to let that type appear again, and sendInternetNotification
 * reports lost connectivity through the same list and counter.
 */
package com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_helpers;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.JotNotScannerApplication;
import com.teltatec.scanninglibrary.android.MTScanMainActivity;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccount;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccountActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class CloudErrorNotificationHandler {

    /**
     * Categories of error shown to the user; GENERAL is also the fallback for any unrecognized
     * error code.
     */
    public enum CloudErrorType {
        AUTHENTICATION,
        File,
        MISSING_FOLDER,
        GENERAL,
        SERVER_CONNECTION,
        FILE_CONFLICT,
        RENAME_CONFLICT
    }
    /**
     * Created lazily by getInstance; the shown list and counter live on this one object, so every
     * caller shares the same dedupe state.
     */
    private static CloudErrorNotificationHandler instance = null;
    /**
     * A single permit means calls through the string-taking showErrorNotification post one at a
     * time; the other entry points don't take it.
     */
    private Semaphore errorSemaphore = new Semaphore(1);
    private CloudErrorNotificationHandler() {}
    private Context context = null;

    /**
     * Next notification id. Each posted notification takes the current value and bumps it, so ids
     * start at 0 and differ for every notification within the process.
     */
    private int count = 0;

    private boolean alreadyCreated = false;
    /**
     * Types currently posted; a type in this list blocks further notifications of that type.
     * Entries are added after notify and removed only by clearNotificationType.
     */
    private List<CloudErrorType> shownNotificationList =
            new ArrayList<>();

    /**
     * Suppresses categories the foreground screen already reports: file, connection and general
     * errors while MTScanMainActivity is current, and folder and authentication errors while
     * CloudAccountActivity is. It allows the notification when no activity is current, and always
     * allows FILE_CONFLICT and RENAME_CONFLICT.
     */
    private boolean canShowNotificationType(CloudErrorType errorType)
    {
        boolean canShow = true;
        JotNotScannerApplication application = JotNotScannerApplication.get();
        Activity activity = application.currentActivity;
        if(activity != null) {
            if ((errorType == CloudErrorType.File
                    || errorType == CloudErrorType.SERVER_CONNECTION
                    || errorType == CloudErrorType.GENERAL)
                    && activity instanceof MTScanMainActivity) {
                canShow = false;
            } else if ((errorType == CloudErrorType.MISSING_FOLDER
                        || errorType == CloudErrorType.AUTHENTICATION)
                        && activity instanceof CloudAccountActivity) {
                canShow = false;
            }
        }
        return canShow;
    }

    /**
     * On Android 8.0+ a notification posted to a channel id with no registered channel is not
     * shown, so the channel is registered first. Its id is the third argument and its user-visible
     * name is groupKey.
     */
    private void createNotificationChannel(NotificationManager mNotificationManager, String groupKey, String notificationGroupKey)
    {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // O is the code name for android 8.0
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // IMPORTANCE_HIGH allows heads-up display; registering an id that already exists keeps
            // the importance the user chose for it.
            NotificationChannel channel = new NotificationChannel(notificationGroupKey, groupKey, importance);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setShowBadge(true);
            mNotificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Builds the text carried on the tap intent as cloud_notification_type and is the inverse of
     * getErrorType for the five types it names, e.g. RENAME_CONFLICT to "rename_file" and back to
     * RENAME_CONFLICT. SERVER_CONNECTION and FILE_CONFLICT yield "".
     */
    private String getErrorTypeString(CloudErrorType errorType)
    {
        String errorTypeString = "";
        switch(errorType)
        {
            case GENERAL:
                errorTypeString = "general";
                break;
            case MISSING_FOLDER:
                errorTypeString = "missing_folder";
                break;
            case AUTHENTICATION:
                errorTypeString = "authentication";
                break;
            case RENAME_CONFLICT:
                errorTypeString = "rename_file";
                break;
            case File:
                errorTypeString = "missing_file";
                break;
            default:
                break;
        }
        return errorTypeString;
    }

    /**
     * Takes the notification-type extra (the strings from getErrorTypeString); "" and unknown
     * text clear nothing.
     */
    public void clearNotificationType(String errorTypeString)
    {
        CloudErrorType errorType = getErrorType(errorTypeString);
        if(errorType != null){
            // Both posting paths check contains before adding, so the list never holds a type
            // twice and one remove fully releases it.
            shownNotificationList.remove(errorType);
        }
    }

    /**
     * The first call creates the instance and later calls return the same one, so the dedupe list
     * lasts as long as the process.
     */
    public static CloudErrorNotificationHandler getInstance()
    {
        if (instance == null)
        {
            instance = new CloudErrorNotificationHandler();
        }
        return instance;

    }

    public CloudErrorType getErrorType(String errorType)
    {
        // A switch on a null String throws NullPointerException, so the argument must be non-null;
        // unrecognized text returns null.
        switch(errorType)
        {
            case "missing_file":
                return CloudErrorType.File;
            case "missing_folder":
                return CloudErrorType.MISSING_FOLDER;
            case "authentication":
                return CloudErrorType.AUTHENTICATION;
            case "general":
                return CloudErrorType.GENERAL;
            case "rename_file":
                return CloudErrorType.RENAME_CONFLICT;
            default:
                return null;
        }

    }

    /**
     * Maps a CloudErrorConstants code to a category and defaults to GENERAL, so it never returns
     * null; for example "ioexception" or "storage_quota_reached" has no case and becomes GENERAL.
     * A null code throws NullPointerException from the switch.
     */
    public CloudErrorType getErrorTypeFromErrorString(String errorDescription)
    {
        CloudErrorType errorType = CloudErrorType.GENERAL;
        switch(errorDescription) {
            case CloudErrorConstants.AUTHENTICATION:
                errorType = CloudErrorType.AUTHENTICATION;
                break;
            case CloudErrorConstants.FILE_UPLOAD:
                errorType = CloudErrorType.File;
                break;
            case CloudErrorConstants.MISSING_FOLDER:
                errorType = CloudErrorType.MISSING_FOLDER;
                break;
            case CloudErrorConstants.GENERAL:
                errorType = CloudErrorType.GENERAL;
                break;
            case CloudErrorConstants.CONNECTION:
                errorType = CloudErrorType.SERVER_CONNECTION;
                break;
            case CloudErrorConstants.FILE_CONFLICT:
                errorType = CloudErrorType.FILE_CONFLICT;
                break;
            case CloudErrorConstants.RENAME_CONFLICT:
                errorType = CloudErrorType.RENAME_CONFLICT;
                break;
            default:
                break;

        }

        return errorType;
    }

    /**
     * GENERAL has no case, so a GENERAL notification gets empty text; FILE_CONFLICT shares the
     * missing-file message.
     */
    private String getNotificationErrorMessage(Context context, CloudErrorType errorType, CloudAccount cloudAccount)
    {
        String errorMessage = "";
        switch(errorType)
        {
            case RENAME_CONFLICT:
                errorMessage = context.getString(R.string.notification_rename_error_message);
                break;
            case MISSING_FOLDER:
                errorMessage = context.getString(R.string.notification_folder_error_message);
                break;
            case SERVER_CONNECTION:
                errorMessage = context.getString(R.string.notification_connection_error_message);
                break;
            case AUTHENTICATION:
                errorMessage = context.getString(R.string.notification_autentication_error_message);
                break;
            case FILE_CONFLICT:
            case File:
                errorMessage = context.getString(R.string.notification_file_error_message);
                break;
            default:
                break;
        }
        return errorMessage;
    }

    /**
     * Covers the same types as getNotificationErrorMessage; GENERAL again falls to the empty
     * default.
     */
    private String getNotificationTitle(Context context, CloudErrorType errorType)
    {
        String errorTitle = "";
        switch(errorType)
        {
            case SERVER_CONNECTION:
                errorTitle = context.getString(R.string.notification_connection_error_title);
                break;
            case AUTHENTICATION:
                errorTitle = context.getString(R.string.notification_autentication_error_title);
                break;
            case RENAME_CONFLICT:
                errorTitle = context.getString(R.string.notification_rename_error_title);
                break;
            case MISSING_FOLDER:
                errorTitle = context.getString(R.string.notification_folder_error_title);
                break;
            case FILE_CONFLICT:
            case File:
                errorTitle = context.getString(R.string.notification_file_error_title);
                break;
            default:
                break;
        }
        return errorTitle;
    }

    /**
     * Chooses where a tap lands. File errors always open MTScanMainActivity. Other errors open
     * CloudAccountActivity when an activity is current, or MTScanMainActivity with
     * cloud_account_notification set when none is.
     */
    private PendingIntent getNotificationIntent(Context context, CloudAccount cloudAccount, int requestCode, String notificationType, CloudErrorType errorType)
    {
        Activity activity = JotNotScannerApplication.get().currentActivity;
        Intent intent;
        if(activity == null)
        {
            intent = new Intent(context, MTScanMainActivity.class);
            if(errorType == CloudErrorType.FILE_CONFLICT ||  errorType == CloudErrorType.File)
            {

            }
            else {
                intent.putExtra("cloud_account_notification", true);
            }
        } else {
            if(errorType == CloudErrorType.FILE_CONFLICT ||  errorType == CloudErrorType.File) {
                intent = new Intent(context, MTScanMainActivity.class);
            } else {
                intent = new Intent(context, CloudAccountActivity.class);
            }
        }

        // Every intent carries the type string, so the opened screen can pass it back to
        // clearNotificationType.
        intent.putExtra("cloud_notification_type", notificationType);

        // requestCode is the notification id, so each notification gets its own PendingIntent
        // instead of matching an earlier one whose extras would be kept; FLAG_ONE_SHOT lets it
        // fire once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode,
                intent, PendingIntent.FLAG_ONE_SHOT);
        return pendingIntent;

    }

    private void setNotificationIcon(NotificationCompat.Builder builder)
    {
        builder.setSmallIcon(R.drawable.ic_app_icon);
    }

    /**
     * String entry point: it maps the code, then posts only if the account has notifications
     * enabled, auto-upload is on and the foreground screen doesn't already cover the category.
     */
    public void showErrorNotification(Context context, String errorTypeDescription, CloudAccount cloudAccount)
    {
        CloudErrorType errorType = getErrorTypeFromErrorString(errorTypeDescription);
        if(errorType != null) {
            if (cloudAccount.showNotifications && canShowNotificationType(errorType)) {
                if (cloudAccount.shouldAutoUpload) {
                    try {
                        // Holding the permit while sending keeps two threads on this path from
                        // both passing the contains check for the same type and posting it twice.
                        errorSemaphore.acquire();
                    } catch (InterruptedException ex) {
                    }
                    sendNotification(context, errorType, cloudAccount);
                    errorSemaphore.release();
                }
            }
        }
    }

    /**
     * Entry point for a known type. It skips the showNotifications check, the foreground-screen
     * check and the semaphore, while sendNotification still applies the auto-upload and
     * already-shown checks.
     */
    public void showErrorNotification(Context context, CloudErrorType errorType, CloudAccount cloudAccount)
    {
                   sendNotification(context, errorType, cloudAccount);
    }

    private void sendNotification(Context context, CloudErrorType errorType, CloudAccount cloudAccount)
    {
        // The already-shown check limits each category to one notification until cleared;
        // shouldAutoUpload is checked here because the typed overload doesn't check it.
        if(!shownNotificationList.contains(errorType)
                && cloudAccount.shouldAutoUpload) {
            // The same value serves as the notification id and as the PendingIntent request code.
            int pushId = count++;
            String errorTypeString = getErrorTypeString(errorType);
            // The account name is the channel id, matching the channel registered below, so each
            // account gets its own channel on Android 8.0+.
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context,
                            cloudAccount.accountName);
            // On Android 8.0+ sound and vibration come from the channel, so these defaults take
            // effect on older versions.
            builder.setContentTitle(getNotificationTitle(context, errorType)).
                    setContentText(getNotificationErrorMessage(context, errorType, cloudAccount))
                    .setAutoCancel(true)
                    .setContentIntent(getNotificationIntent(context, cloudAccount, pushId, errorTypeString, errorType))
                    .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_SOUND);
            setNotificationIcon(builder);

            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Without the service nothing is posted and the type isn't recorded, so a later call
            // can try again.
            if (mNotificationManager != null) {
                String groupKey = context.getString(R.string.notification_group_cloud_accounts);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                {
                    createNotificationChannel(mNotificationManager, groupKey,
                            cloudAccount.accountName);
                }
                mNotificationManager.notify(pushId, builder.build());
                // Recorded only after notify, so from here on the type blocks repeats.
                shownNotificationList.add(errorType);
            }
        }
    }

    /**
     * Reports lost connectivity without any account: there are no account or foreground checks,
     * the channel id is the app name, and with no content intent a tap only dismisses it through
     * auto-cancel.
     */
    public void sendInternetNotification(Context context)
    {
        CloudErrorType errorTypeDescription = CloudErrorType.SERVER_CONNECTION;
        CloudErrorType errorType = errorTypeDescription;
        // SERVER_CONNECTION shares one list entry with sendNotification, so a connection notice
        // from either path blocks the other; getErrorType has no string for this type, so
        // clearNotificationType can't remove it.
        if(!shownNotificationList.contains(errorType)) {
            int pushId = count++;
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context,
                            context.getString(R.string.app_name));
            builder.setContentTitle(getNotificationTitle(context, errorType)).
                    setContentText(context.getString(R.string.notification_connection_error_message))
                    .setAutoCancel(true)

                    .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_SOUND);
            setNotificationIcon(builder);

            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                String groupKey = context.getString(R.string.notification_group_internet);
                // Uses a channel named by the internet group string, separate from the per-account
                // channels.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    createNotificationChannel(mNotificationManager, groupKey,
                            context.getString(R.string.app_name));
                }
                mNotificationManager.notify(pushId, builder.build());
                shownNotificationList.add(errorType);
            }
        }
    }
}
