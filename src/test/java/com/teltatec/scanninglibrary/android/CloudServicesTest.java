/*
 * Parameterized Robolectric tests that run once for each cloud service, paired with that service's
 * row in the add-account list, covering jobs all the services share. In one, an upload fails
 * without a network and goes up when Wi-Fi returns, while a Wi-Fi-only account holds its upload on
 * mobile data. In the other, tokens revoked by the service bring an authentication error and a
 * notification, and signing in again from the notification lets the upload through. The steps come
 * from CloudTest's static helpers, and freshProcess resets the helper singletons before each run,
 * so account state from one service does not leak into the next.
 */
package com.teltatec.scanninglibrary.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.view.View;

import com.microsoft.cloudstandin.CloudStandIn;
import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocumentActivity;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccount;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccountActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

import static com.teltatec.scanninglibrary.android.CloudTest.answerAccountChooser;
import static com.teltatec.scanninglibrary.android.CloudTest.cloudInfo;
import static com.teltatec.scanninglibrary.android.CloudTest.contains;
import static com.teltatec.scanninglibrary.android.CloudTest.link;
import static com.teltatec.scanninglibrary.android.CloudTest.listenForConnectivity;
import static com.teltatec.scanninglibrary.android.CloudTest.openAccounts;
import static com.teltatec.scanninglibrary.android.CloudTest.openNewDocument;
import static com.teltatec.scanninglibrary.android.CloudTest.row;
import static com.teltatec.scanninglibrary.android.CloudTest.setNetwork;
import static com.teltatec.scanninglibrary.android.CloudTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs every service takes part in alike, each service alone in a fresh app. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CloudServicesTest {

    /**
     * {0} names each run by its service key; the int is the row that link picks in the add-account
     * dialog, so it must match that list's order.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> services() {
        return Arrays.asList(new Object[][]{{"google_drive", 0}, {"dropbox", 1}, {"onedrive", 2}, {"box", 3}, {"evernote", 4}});
    }

    private final String service;
    private final int serviceRow;

    /**
     * The runner passes each parameter array's two values in order.
     */
    public CloudServicesTest(String service, int serviceRow) {
        this.service = service;
        this.serviceRow = serviceRow;
    }

    @Before
    public void freshProcess() throws Exception {
        CloudTest.freshHelpers();
    }

    @Test
    public void documentMadeOfflineGoesUpOnWifiAndAWifiOnlyAccountWaitsOnMobileData() throws Exception {
        CloudAccountActivity accounts = openAccounts();
        CloudAccount account = link(accounts, serviceRow);
        listenForConnectivity();
        // No network, so the first upload attempt fails with a connection error.
        setNetwork(-1);

        openNewDocument("Receipt", 1);
        MTScanDocument receipt = MTScanDocumentActivity.currentDocument;
        // Polls the document's stored cloud info until it records the connection error.
        waitFor(() -> cloudInfo(receipt, account) != null && "connection".equals(cloudInfo(receipt, account).error));
        assertTrue(cloudInfo(receipt, account).needsUpdate);
        // Uploads land in Scans under the service's folder on the local disk.
        File folder = new File(CloudStandIn.serviceRoot(service), "Scans");
        assertFalse(contains(folder, "Receipt.pdf"));
        setNetwork(ConnectivityManager.TYPE_WIFI);
        waitFor(() -> contains(folder, "Receipt.pdf") && "successful".equals(cloudInfo(receipt, account).status));

        // Wi-Fi only: on mobile data the next document waits for Wi-Fi.
        row(accounts.findViewById(R.id.account_recycler_view), 0).findViewById(R.id.wifi_switch).performClick();
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        openNewDocument("Invoice", 1);
        MTScanDocument invoice = MTScanDocumentActivity.currentDocument;
        // On mobile data the Wi-Fi-only account marks the document for update but leaves it
        // pending.
        waitFor(() -> cloudInfo(invoice, account) != null && cloudInfo(invoice, account).needsUpdate);
        assertEquals("pending", cloudInfo(invoice, account).status);
        assertFalse(contains(folder, "Invoice.pdf"));
        setNetwork(ConnectivityManager.TYPE_WIFI);
        waitFor(() -> contains(folder, "Invoice.pdf") && "successful".equals(cloudInfo(invoice, account).status));
    }

    @Test
    public void accountRefusedByTheServiceSignsInAgainAndTheFailedDocumentGoesUp() throws Exception {
        CloudAccountActivity accounts = openAccounts();
        CloudAccount account = link(accounts, serviceRow);
        listenForConnectivity();
        // Tokens are revoked before the document exists, so its first upload is refused.
        CloudStandIn.revokeTokens(service);

        openNewDocument("Receipt", 1);
        MTScanDocument receipt = MTScanDocumentActivity.currentDocument;
        // The error is recorded both on the account and in the document's stored cloud info.
        waitFor(() -> "authentication".equals(account.error));
        waitFor(() -> "authentication".equals(cloudInfo(receipt, account).error));

        // The error's notification opens the accounts, whose row offers to sign in again.
        Notification notification = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getAllNotifications().get(0);
        // The activity is built from the intent saved in the notification's content PendingIntent.
        CloudAccountActivity reopened = Robolectric.buildActivity(CloudAccountActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        View signIn = row(reopened.findViewById(R.id.account_recycler_view), 0).findViewById(R.id.authentication_button);
        assertEquals(View.VISIBLE, signIn.getVisibility());
        signIn.performClick();
        // Signing in again may go through the account chooser; this is a no-op when nothing was
        // started for result.
        answerAccountChooser(reopened);

        File folder = new File(CloudStandIn.serviceRoot(service), "Scans");
        waitFor(() -> contains(folder, "Receipt.pdf") && "successful".equals(cloudInfo(receipt, account).status));
        // Errors return to the empty string, not null, after the successful upload.
        assertEquals("", account.error);
        assertEquals("", cloudInfo(receipt, account).error);
    }
}
