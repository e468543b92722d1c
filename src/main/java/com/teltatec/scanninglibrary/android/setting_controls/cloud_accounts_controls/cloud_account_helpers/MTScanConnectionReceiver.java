/*
 * Tracks the device's connection type from connectivity broadcasts and starts or stops cloud
 * account work to match it. onReceive maps the active network through getConnectivityStatus and
 * getConnectivityStatusString and stores the result in the static connectionType. It then branches
 * on that type. On mobile data it stops the tasks of wifi-only accounts. On wifi it initializes
 * accounts again if work had been held back. When there is no connection it flags that an update
 * is needed and may post an internet notification. Other classes read connectionType through
 * checkCanDownload and isInternetAvailable.
 */
package com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_helpers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.teltatec.scanninglibrary.android.JotNotScannerApplication;
import com.teltatec.scanninglibrary.android.MTScanMainActivity;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocumentActivity;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccount;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccountHelper;

import java.util.List;
import java.util.concurrent.Semaphore;

public class MTScanConnectionReceiver extends BroadcastReceiver {

    public enum ConnectionType {
        WIFI,
        NOT_CONNECTED,
        MOBILE
    }

    /**
     * Single-permit semaphore that isInternetAvailable holds while it reads connectionType.
     */
    private static Semaphore connectionSemaphor = new Semaphore(1);
    /**
     * Static, so every receiver instance and caller shares one value. It stays NOT_CONNECTED until
     * the first broadcast arrives, so isInternetAvailable returns false before then.
     */
    public static ConnectionType connectionType = ConnectionType.NOT_CONNECTED;
    /**
     * Set when wifi-only tasks are stopped or the connection is lost. The next WIFI broadcast
     * clears it and initializes all accounts once.
     */
    private boolean needsUpdate = false;
    private static boolean canDownload;

    /**
     * Whether the account may transfer over the current connection; accounts set to wifi only
     * are blocked while on mobile data.
     * @return - true or false.
     */
    public static boolean checkCanDownload(CloudAccount account) {
        // For example, on MOBILE an account with uploadWifiOnly set gets false, and one without it
        // gets true. WIFI and NOT_CONNECTED both return true whatever the account's setting.
        switch (MTScanConnectionReceiver.connectionType) {
            case WIFI:
                return true;
            case NOT_CONNECTED:
                return true;
            default:
                return !account.uploadWifiOnly;
        }
    }

    private boolean checkShouldShowInternetError() {
        List<CloudAccount> accountList = CloudAccountHelper.getInstance(JotNotScannerApplication.get()).getAccountList();
        // Returns true at the first account with shouldAutoUpload. An empty account list gives
        // false, so no notification is sent.
        for (CloudAccount account : accountList) {
            if (account.shouldAutoUpload) {
                return true;
            }
        }
        return false;
    }

    /**
     * Private codes passed only from getConnectivityStatus to getConnectivityStatusString. They
     * are compared with each other, not with ConnectivityManager's own constants.
     */
    private final int TYPE_WIFI = 1;
    private final int TYPE_MOBILE = 2;
    private final int TYPE_NOT_CONNECTED = 0;

    /**
     * Stop the tasks of accounts set to wifi only; when coming from no connection, initialize
     * the other accounts again.
     */
    private void handleMobileConnection(boolean initialConnectionCheck) {
        CloudAccountHelper cloudAccountHelper = CloudAccountHelper.getInstance(JotNotScannerApplication.get());
        List<CloudAccount> accountList = cloudAccountHelper.getAccountList();
        for (CloudAccount account : accountList) {
            // A wifi-only account is stopped and needsUpdate is set, so a later WIFI broadcast
            // starts its work again.
            if (account.uploadWifiOnly) {
                cloudAccountHelper.stopRunningTasks(account);
                needsUpdate = true;
            } else {
                // Other accounts are initialized only when the previous type was NOT_CONNECTED, so
                // a repeated MOBILE broadcast does not initialize them again. Without a current
                // activity they are skipped.
                if (initialConnectionCheck) {
                    Activity activity = JotNotScannerApplication.get().currentActivity;
                    if (activity != null) {
                        cloudAccountHelper.initializeAccount(activity, activity, account);
                    }
                }
            }
        }
        notifyWifiChange();
    }

    /**
     * Initialize all cloud accounts again so that tasks stopped for wifi only accounts begin
     * again after wifi has been established.
     */
    private void handleWifiConnection() {
        CloudAccountHelper cloudAccountHelper = CloudAccountHelper.getInstance(JotNotScannerApplication.get());
        List<CloudAccount> accountList = cloudAccountHelper.getAccountList();
        for (CloudAccount account : accountList) {
            // The current activity is both arguments to initializeAccount. If no activity is
            // showing, no account is initialized.
            Activity activity = JotNotScannerApplication.get().currentActivity;
            if (activity != null) {
                cloudAccountHelper.initializeAccount(activity, activity, account);
            }
        }
    }

    public static boolean isInternetAvailable() {
        try {
            // acquire can block until the permit is free. If the thread is interrupted, the method
            // returns false.
            connectionSemaphor.acquire();
                boolean answer = MTScanConnectionReceiver.connectionType != ConnectionType.NOT_CONNECTED;
            connectionSemaphor.release();
            return answer;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Map the active network to TYPE_WIFI, TYPE_MOBILE or TYPE_NOT_CONNECTED
     */
    public int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (null != activeNetwork) {
                // Only wifi and mobile are recognized. Any other network type falls through to
                // TYPE_NOT_CONNECTED.
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                    return TYPE_WIFI;

                if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                    return TYPE_MOBILE;
            }
        }
        return TYPE_NOT_CONNECTED;
    }

    public ConnectionType getConnectivityStatusString(Context context) {
        int conn = getConnectivityStatus(context);
        if (conn == TYPE_WIFI) {
            return ConnectionType.WIFI;
        } else if (conn == TYPE_MOBILE) {
            return ConnectionType.MOBILE;
        } else if (conn == TYPE_NOT_CONNECTED) {
            return ConnectionType.NOT_CONNECTED;
        }
        // Any code other than the three constants also maps to NOT_CONNECTED.
        return ConnectionType.NOT_CONNECTED;
    }

    /**
     * Refresh the current screen so that it reflects the new connection type
     */
    public void notifyWifiChange() {
        Activity activity = JotNotScannerApplication.get().currentActivity;
        if (activity != null) {
            // The main screen reloads its list and the document screen rebuilds its options menu.
            // Any other activity is left as it is.
            if (activity instanceof MTScanMainActivity) {
                ((MTScanMainActivity) activity).refreshList(true);
            } else if (activity instanceof MTScanDocumentActivity) {
                ((MTScanDocumentActivity) activity).invalidateOptionsMenu();
            }
        }
    }

    /**
     *Store the previous connection type, if applicable, then set the new connection type based on
     * a value from getConnectivityStatusString.  Perform actions based on the type
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without an action, or with any action other than CONNECTIVITY_ACTION, are
        // ignored.
        if (intent.getAction() == null)
            return;
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // The old type is saved before it is overwritten, so the MOBILE branch can tell
            // whether the device is coming back from no connection.
            ConnectionType prevConnectionType = connectionType;
            connectionType = getConnectivityStatusString(context);
            switch (connectionType) {
                case WIFI:
                    if (needsUpdate) {
                        needsUpdate = false;
                        handleWifiConnection();
                    }
                    notifyWifiChange();
                    break;
                case MOBILE:
                    handleMobileConnection(prevConnectionType == ConnectionType.NOT_CONNECTED);
                    break;
                case NOT_CONNECTED:
                    needsUpdate = true;
                    // The notification is sent only while the main screen is showing and at least
                    // one account auto-uploads.
                    if (JotNotScannerApplication.get().currentActivity instanceof MTScanMainActivity) {
                        if (checkShouldShowInternetError()) {
                            CloudErrorNotificationHandler.getInstance().sendInternetNotification(context);
                        }
                    }
                    notifyWifiChange();
                    break;
            }
        }
    }
}
