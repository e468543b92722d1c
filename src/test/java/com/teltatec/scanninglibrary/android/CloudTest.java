/*
 * Robolectric tests of cloud account linking and uploading, plus the static helpers that
 * CloudServicesTest reuses. Each test starts the app, opens the accounts screen through settings,
 * links services through the add-account dialog and makes documents. It then polls the files under
 * CloudStandIn's per-service roots and the document's stored cloud info until the expected upload,
 * rename, move or error shows. Screens are built by hand from the intents the previous screen
 * started, and results go back through receiveResult, so the order of start, pick and receive
 * follows how the screens call each other. freshHelpers resets the process-wide helper singletons
 * and the static connection type before every test, and again inside a test to act as the next app
 * start.
 */
package com.teltatec.scanninglibrary.android;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.microsoft.cloudstandin.CloudStandIn;
import com.teltatec.jotnotlite.android.AppStart;
import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocumentActivity;
import com.teltatec.scanninglibrary.android.setting_controls.SettingsActivity;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccount;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccountActivity;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccountFolderActivity;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccountHelper;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_file_picker_controls.document_cloud_helpers.DocumentCloudInfo;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_helpers.CloudErrorNotificationHandler;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_helpers.MTScanConnectionReceiver;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_helpers.NetworkSchedulerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.solovyev.android.checkout.Billing;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import unnamed.ScanStorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    /** The helpers are process singletons; each test is a fresh process. */
    @Before
    public void freshProcess() throws Exception {
        freshHelpers();
    }

    static void freshHelpers() throws Exception {
        // Sets each class's static field named instance to null by reflection; a class without
        // that field makes the test fail with NoSuchFieldException.
        for (Class<?> c : new Class<?>[]{CloudAccountHelper.class, CloudErrorNotificationHandler.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Starts unconnected until listenForConnectivity or setNetwork reports a network.
        MTScanConnectionReceiver.connectionType = MTScanConnectionReceiver.ConnectionType.NOT_CONNECTED;
        AppStart.warmUpGraphics();
    }

    @Test
    public void linkedDropboxGetsTheNewDocumentsPdfItsChangesAndItsNewName() throws Exception {
        CloudAccountActivity accounts = openAccounts();
        // Row 1 of the add-account list is Dropbox.
        CloudAccount account = link(accounts, 1);
        // Linking accepts the offered Scans folder, which then exists under the service root.
        assertTrue(new File(CloudStandIn.serviceRoot("dropbox"), "Scans").isDirectory());

        MTScanDocumentActivity screen = openNewDocument("Receipt", 2);
        File pdf = new File(CloudStandIn.serviceRoot("dropbox"), "Scans/Receipt.pdf");
        waitFor(() -> "successful".equals(cloudInfo(MTScanDocumentActivity.currentDocument, account).status));
        // The first upload's bytes; their length is compared after a page is deleted.
        byte[] first = CloudStandIn.readAll(pdf);

        // A page deleted: the changed PDF goes up in place of the first.
        row(screen.findViewById(R.id.document_grid_view), 1).performLongClick();
        shadowOf(screen).clickMenuItem(R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Going from two pages to one changes the PDF's length; the wait also requires the status
        // to be successful again.
        waitFor(() -> pdf.length() != first.length
                && "successful".equals(cloudInfo(MTScanDocumentActivity.currentDocument, account).status));

        // Renamed in the share sheet: the cloud copy follows.
        shadowOf(screen).clickMenuItem(R.id.share);
        Dialog sheet = ShadowDialog.getLatestDialog();
        EditText name = sheet.findViewById(R.id.file_name_view);
        name.setText("Invoice");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        sheet.dismiss();
        // The cloud copy is renamed, not duplicated: the new name exists and the old one is gone.
        waitFor(() -> new File(pdf.getParentFile(), "Invoice.pdf").exists() && !pdf.exists());
    }

    @Test
    public void evernoteNotebookPickedInTheFolderScreenGetsANoteWithThePdfThatMovesWithTheNotebook() throws Exception {
        CloudAccountActivity accounts = openAccounts();
        // Menu.FIRST is the add-account item, the same one link uses.
        shadowOf(accounts).clickMenuItem(Menu.FIRST);
        // Row 4 is Evernote.
        pickItem((AlertDialog) ShadowDialog.getLatestDialog(), 4);
        waitFor(() -> CloudAccountHelper.getInstance(accounts).hasCloudAccounts());
        // No folder yet: the row offers to add one in the folder screen.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        RecyclerView rows = accounts.findViewById(R.id.account_recycler_view);
        row(rows, 0).findViewById(R.id.folder_error_button).performClick();

        // The folder button must start the folder screen for result.
        Intent pick = shadowOf(accounts).getNextStartedActivityForResult().intent;
        CloudAccountFolderActivity picker = Robolectric.buildActivity(CloudAccountFolderActivity.class, pick).setup().get();
        // The select button shows once the folder screen has finished loading.
        waitFor(() -> picker.findViewById(R.id.select_folder_button).getVisibility() == View.VISIBLE);
        RecyclerView folders = picker.findViewById(R.id.folder_recycler_view);
        // Row 0 opens the new-folder name dialog, whose positive button creates a folder named
        // Scans here.
        row(folders, 0).performClick();
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> row(folders, "Scans") != null);
        row(folders, "Scans").performClick();
        picker.findViewById(R.id.select_folder_button).performClick();
        assertTrue(picker.isFinishing());
        // The folder screen's result goes back to the accounts screen as its result callback would
        // deliver it.
        shadowOf(accounts).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        CloudAccount account = CloudAccountHelper.getInstance(accounts).getAccountList().get(0);
        assertEquals("Scans", account.uploadFolderName);

        openNewDocument("Receipt", 1);
        File notebook = new File(CloudStandIn.serviceRoot("evernote"), "Scans");
        // contains searches recursively, so the PDF may sit inside a note's folder.
        waitFor(() -> contains(notebook, "Receipt.pdf"));

        // Another notebook chosen from the account's row: the notes move there.
        row(rows, 0).findViewById(R.id.folder_info_container).performClick();
        Intent move = shadowOf(accounts).getNextStartedActivityForResult().intent;
        assertTrue(move.getBooleanExtra("moving_files", false));
        CloudAccountFolderActivity mover = Robolectric.buildActivity(CloudAccountFolderActivity.class, move).setup().get();
        RecyclerView notebooks = mover.findViewById(R.id.folder_recycler_view);
        waitFor(() -> notebooks.getAdapter() != null);
        row(notebooks, 0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The second folder created here appears as Scans(1), next to the existing Scans.
        waitFor(() -> row(notebooks, "Scans(1)") != null);
        row(notebooks, "Scans(1)").performClick();
        mover.findViewById(R.id.select_folder_button).performClick();
        shadowOf(accounts).receiveResult(move, shadowOf(mover).getResultCode(), shadowOf(mover).getResultIntent());
        // The note moves: present under Scans(1) and gone from Scans.
        waitFor(() -> contains(new File(notebook.getParentFile(), "Scans(1)"), "Receipt.pdf") && !contains(notebook, "Receipt.pdf"));
        assertEquals("Scans(1)", account.uploadFolderName);
    }

    @Test
    public void oneDriveFolderChosenInTheFolderScreenTakesTheUploadedPdfAlong() throws Exception {
        CloudAccountActivity accounts = openAccounts();
        // Row 2 is OneDrive.
        CloudAccount account = link(accounts, 2);
        openNewDocument("Receipt", 1);
        MTScanDocument document = MTScanDocumentActivity.currentDocument;
        File scans = new File(CloudStandIn.serviceRoot("onedrive"), "Scans");
        waitFor(() -> new File(scans, "Receipt.pdf").exists() && "successful".equals(cloudInfo(document, account).status));

        RecyclerView rows = accounts.findViewById(R.id.account_recycler_view);
        // As for Evernote, the folder info opens the folder screen for a move.
        row(rows, 0).findViewById(R.id.folder_info_container).performClick();
        Intent move = shadowOf(accounts).getNextStartedActivityForResult().intent;
        CloudAccountFolderActivity mover = Robolectric.buildActivity(CloudAccountFolderActivity.class, move).setup().get();
        waitFor(() -> mover.findViewById(R.id.select_folder_button).getVisibility() == View.VISIBLE);
        RecyclerView folders = mover.findViewById(R.id.folder_recycler_view);
        row(folders, 0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> row(folders, "Scans(1)") != null);
        row(folders, "Scans(1)").performClick();
        // Waits for the Scans(1) row to leave the list after the tap, before selecting.
        waitFor(() -> row(folders, "Scans(1)") == null);
        mover.findViewById(R.id.select_folder_button).performClick();
        shadowOf(accounts).receiveResult(move, shadowOf(mover).getResultCode(), shadowOf(mover).getResultIntent());

        File moved = new File(scans.getParentFile(), "Scans(1)/Receipt.pdf");
        // The uploaded PDF moves along with the folder choice.
        waitFor(() -> moved.exists() && !new File(scans, "Receipt.pdf").exists());
        assertEquals("Scans(1)", account.uploadFolderName);
    }

    @Test
    public void oneDriveFolderChosenOnAnotherPhoneIsTakenFromTheSettingsFileAndStoredAtTheNextStart() throws Exception {
        CloudAccountActivity accounts = openAccounts();
        // OneDrive is linked first, so get(0) below reads its account; Dropbox is a second
        // account.
        link(accounts, 2);
        link(accounts, 1);
        File settings = new File(CloudStandIn.serviceRoot("onedrive"), ".jotnotsettings");
        // Linking OneDrive writes a settings file at the root of its cloud folder.
        waitFor(settings::isFile);
        // The folder the other phone chose must exist in the cloud.
        assertTrue(new File(CloudStandIn.serviceRoot("onedrive"), "Receipts").mkdir());
        // Rewrites the stored folder name from Scans to Receipts, as if another phone had chosen
        // it.
        String chosenElsewhere = new String(CloudStandIn.readAll(settings)).replace("Scans", "Receipts");
        Files.write(settings.toPath(), chosenElsewhere.getBytes());

        // The next start of the app: a new process.
        freshHelpers();
        // Sets the private justLaunched flag on the application so startApp runs its launch path
        // again.
        Field launched = JotNotScannerApplication.class.getDeclaredField("justLaunched");
        launched.setAccessible(true);
        launched.set(RuntimeEnvironment.getApplication(), true);
        TestDocuments.startApp();
        // The helper was reset, so this account is reloaded from storage, not the earlier object.
        CloudAccount account = CloudAccountHelper.getInstance(RuntimeEnvironment.getApplication()).getAccountList().get(0);
        waitFor(() -> "Receipts".equals(account.uploadFolderName));
        // Once both accounts have answered, the folder is stored.
        File stored = new File(accounts.getFilesDir(), "cloud_accounts.json");
        waitFor(() -> {
            try {
                // An unreadable file just means not yet; polling goes on.
                return new String(CloudStandIn.readAll(stored)).contains("Receipts");
            } catch (IOException e) {
                return false;
            }
        });
    }

    @Test
    public void fiveAccountsLinkedAtOnceEachTakeTheDocumentMadeOfflineWhenWifiReturns() throws Exception {
        CloudAccountActivity accounts = openAccounts();
        CloudAccount[] linked = new CloudAccount[5];
        // Rows 0 to 4 link every service, each becoming one account.
        for (int i = 0; i < linked.length; i++) {
            linked[i] = link(accounts, i);
        }
        listenForConnectivity();
        setNetwork(-1);
        openNewDocument("Receipt", 1);
        MTScanDocument document = MTScanDocumentActivity.currentDocument;
        for (CloudAccount account : linked) {
            // Each account must record its own connection error before Wi-Fi comes back.
            waitFor(() -> cloudInfo(document, account) != null && "connection".equals(cloudInfo(document, account).error));
        }
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // Every service receives the PDF once Wi-Fi is reported.
        for (String service : new String[]{"google_drive", "dropbox", "onedrive", "box", "evernote"}) {
            waitFor(() -> contains(new File(CloudStandIn.serviceRoot(service), "Scans"), "Receipt.pdf"));
        }
    }

    @Test
    public void linksDriveOneDriveAndBoxWithTheirFoldersAndRemovesAnAccount() throws Exception {
        CloudAccountActivity accounts = openAccounts();
        // Rows 0, 2 and 3: Drive, OneDrive and Box.
        link(accounts, 0);
        link(accounts, 2);
        link(accounts, 3);
        for (String service : new String[]{"google_drive", "onedrive", "box"}) {
            assertTrue(service, new File(CloudStandIn.serviceRoot(service), "Scans").isDirectory());
        }
        File stored = new File(accounts.getFilesDir(), "cloud_accounts.json");
        // The linked account name is written into the stored account file.
        assertTrue(new String(CloudStandIn.readAll(stored)).contains("alice@example.com"));

        // A long press selects the Drive row (listed first); the menu removes it.
        RecyclerView rows = accounts.findViewById(R.id.account_recycler_view);
        // The long press goes to the row's material container view.
        row(rows, 0).findViewById(com.google.android.material.R.id.container).performLongClick();
        // Menu.FIRST + 1 is the remove item, confirmed by the dialog's positive button.
        shadowOf(accounts).clickMenuItem(Menu.FIRST + 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        String json = new String(CloudStandIn.readAll(stored));
        assertFalse(json, json.contains("google_drive"));
        // Quoting box matches it as a whole JSON string, not as part of a longer word.
        assertTrue(json, json.contains("one_drive") && json.contains("\"box\""));
        // Three linked minus one removed leaves two rows.
        assertEquals(2, rows.getAdapter().getItemCount());
    }

    @Test
    public void folderRemovedInTheCloudRaisesTheFolderErrorAndItsNotificationOpensTheFolderChoice() throws Exception {
        CloudAccountActivity accounts = openAccounts();
        CloudAccount account = link(accounts, 1);
        listenForConnectivity();
        // The upload folder is deleted in the cloud after linking, so the next upload finds it
        // missing.
        CloudStandIn.deleteRecursively(new File(CloudStandIn.serviceRoot("dropbox"), "Scans"));

        MTScanDocumentActivity screen = openNewDocument("Receipt", 1);
        waitFor(() -> "missing_folder".equals(account.error));
        assertEquals("missing_folder", cloudInfo(MTScanDocumentActivity.currentDocument, account).error);
        // The document screen shows the folder error as its action bar subtitle.
        assertEquals(screen.getString(R.string.document_error_folder), screen.getSupportActionBar().getSubtitle());

        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The first notification posted is the folder error.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(screen.getString(R.string.notification_folder_error_title), shadowOf(notification).getContentTitle());
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        CloudAccountActivity reopened = Robolectric.buildActivity(CloudAccountActivity.class, opened).setup().get();
        View folderButton = row(reopened.findViewById(R.id.account_recycler_view), 0).findViewById(R.id.folder_error_button);
        assertEquals(View.VISIBLE, folderButton.getVisibility());
        folderButton.performClick();
        // The folder button must open the folder screen for result.
        assertEquals(CloudAccountFolderActivity.class.getName(),
                shadowOf(reopened).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void proUserUploadsFromTheShareSheetAndReplacesTheCopyInTheFolder() throws Exception {
        TestDocuments.make("Receipt", 1);
        // The purchase is recorded before the app starts so the share sheet offers the pro upload.
        Billing.recordTestPurchase(RuntimeEnvironment.getApplication(), "pro_upgrade");
        MTScanMainActivity main = TestDocuments.startApp();
        waitFor(JotNotScannerApplication::didUserUpgraded);
        ListView list = main.findViewById(R.id.document_list_view);
        // The first list row opens the document screen; getView builds a fresh row view for the
        // click.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        MTScanDocumentActivity screen = Robolectric.buildActivity(MTScanDocumentActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        // No Dropbox account yet: the sheet's Dropbox icon leads to the accounts screen.
        tapDropboxInShareSheet(screen);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Row 1 links Dropbox from the accounts screen that the share sheet led to.
        link(Robolectric.buildActivity(CloudAccountActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get(), 1);
        // Linking backs the document up into the new folder.
        File pdf = new File(CloudStandIn.serviceRoot("dropbox"), "Scans/Receipt.pdf");
        waitFor(pdf::exists);

        // With a Dropbox account now linked, the same icon starts a manual upload through the
        // folder screen.
        tapDropboxInShareSheet(screen);

        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertTrue(pick.getBooleanExtra("manual_upload", false));
        CloudAccountFolderActivity picker = Robolectric.buildActivity(CloudAccountFolderActivity.class, pick).setup().get();
        RecyclerView folders = picker.findViewById(R.id.folder_recycler_view);
        waitFor(() -> folders.getAdapter() != null && row(folders, "Scans") != null);
        row(folders, "Scans").performClick();
        // Waits for the Scans row to leave the list after the tap, before selecting.
        waitFor(() -> row(folders, "Scans") == null);
        picker.findViewById(R.id.select_folder_button).performClick();
        shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // The folder already holds the document: the error dialog offers to replace it.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog conflict = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.document_upload_conflict_error),
                ((TextView) conflict.findViewById(android.R.id.message)).getText().toString());
        conflict.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !conflict.isShowing());
        // After replacing, the cloud file equals the temporary PDF the app sent.
        File sent = new File(ScanStorage.getInstance().getTempDir(), "Receipt.pdf");
        assertArrayEquals(CloudStandIn.readAll(sent), CloudStandIn.readAll(pdf));
    }

    // -------------------------------------------------------------------------------------------

    /**
     * Builds the service the app started at launch; registering for connectivity changes hands
     * the current state, as Android's sticky broadcast does.
     */
    static void listenForConnectivity() {
        Application app = RuntimeEnvironment.getApplication();
        // Takes the app's next started service, so this must run before anything else consumes it;
        // it must be NetworkSchedulerService.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(NetworkSchedulerService.class.getName(), service.getComponent().getClassName());
        // create then startCommand with flags 0 and start id 1, as the system would start it.
        Robolectric.buildService(NetworkSchedulerService.class, service).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    /** The device's network: a ConnectivityManager type, or -1 for none; the app hears of it. */
    static void setNetwork(int type) {
        Application app = RuntimeEnvironment.getApplication();
        // -1 clears the active network; any other type becomes a connected network of that type.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        // No idle here: callers wait with waitFor for the broadcast's effect.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static void tapDropboxInShareSheet(MTScanDocumentActivity screen) {
        shadowOf(screen).clickMenuItem(R.id.share);
        GridView clouds = ShadowDialog.getLatestDialog().findViewById(R.id.cloud_grid_view);
        // The first cell of the cloud grid is tapped through a freshly built view of that cell.
        clouds.getAdapter().getView(0, null, clouds).findViewById(R.id.cloud_image_view).performClick();
    }

    /** The document's stored upload state for the account, read from its accounts.json. */
    static DocumentCloudInfo cloudInfo(MTScanDocument document, CloudAccount account) {
        // Reloads the document from its file each time, so polls see the stored state and not a
        // stale object.
        return new MTScanDocument(document.getDocumentFile(), false).getDocumentCloudInfo(account.accountName, account.accountType);
    }

    static boolean contains(File dir, String name) {
        // listFiles returns null for a missing folder, which counts as not found.
        File[] files = dir.listFiles();
        if (files == null) return false;
        for (File f : files) {
            // Depth-first: matches at any depth, including inside subfolders such as note folders.
            if (f.getName().equals(name) || f.isDirectory() && contains(f, name)) return true;
        }
        return false;
    }

    /** The item view at a position, after a layout pass. */
    static View row(RecyclerView list, int position) {
        // An exact 1080 by 1920 measure and layout makes the list bind view holders even though it
        // is never drawn.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // The position must have been laid out; otherwise the view holder is null and this throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The item view showing a text, after a layout pass; null when none does. */
    static View row(RecyclerView list, String text) {
        // Forces the layout pass; this needs a holder at position 0, so the list must not be
        // empty.
        row(list, 0);
        // Only children laid out within the measured height are searched.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppStart.shownTexts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    static void pickItem(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        // The item view comes from the adapter, and position doubles as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about ten seconds, idling the looper first each round.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // One more idle before the final check, so work posted in the last sleep still counts.
        ShadowLooper.idleMainLooper();
        assertTrue(condition.getAsBoolean());
    }

    /** From the launcher: menu Settings, then the Cloud Accounts row. */
    static CloudAccountActivity openAccounts() throws Exception {
        // Starts the app fresh, then goes through settings.
        return openAccounts(TestDocuments.startApp());
    }

    private static CloudAccountActivity openAccounts(MTScanMainActivity main) throws Exception {
        shadowOf(main).clickMenuItem(R.id.setting);
        // The settings screen is built from the intent the main screen started.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = settings.findViewById(R.id.settings_list_view);
        ListAdapter adapter = list.getAdapter();
        String title = settings.getString(R.string.setting_cloud_accounts);
        // Finds the Cloud Accounts row by its title text among freshly built row views; clicking
        // it starts the accounts screen.
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (AppStart.shownTexts(row).contains(title)) {
                row.performClick();
                break;
            }
        }
        Intent next = shadowOf(settings).getNextStartedActivity();
        return Robolectric.buildActivity(CloudAccountActivity.class, next).setup().get();
    }

    /** Google's sign-in opens the device's account chooser: the user picks an account there. */
    static void answerAccountChooser(CloudAccountActivity accounts) {
        // Null when sign-in started nothing for result, so services without the chooser pass
        // through.
        ShadowActivity.IntentForResult chooser = shadowOf(accounts).getNextStartedActivityForResult();
        if (chooser != null) {
            shadowOf(accounts).receiveResult(chooser.intent, Activity.RESULT_OK,
                    new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "alice@example.com"));
        }
    }

    /** Menu "add account", the service at the given row, then the folder the dialog offers. */
    static CloudAccount link(CloudAccountActivity accounts, int serviceRow) throws Exception {
        // The new account is expected at index before, the end of the list.
        int before = CloudAccountHelper.getInstance(accounts).getAccountList().size();
        shadowOf(accounts).clickMenuItem(Menu.FIRST);
        pickItem((AlertDialog) ShadowDialog.getLatestDialog(), serviceRow);
        answerAccountChooser(accounts);
        // The account is added asynchronously once sign-in finishes.
        waitFor(() -> CloudAccountHelper.getInstance(accounts).getAccountList().size() > before);
        CloudAccount account = CloudAccountHelper.getInstance(accounts).getAccountList().get(before);
        AlertDialog folderDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String offered = accounts.getString(R.string.cloud_new_upload_folder, "Scans");
        // Waits until the dialog offers the Scans folder by name, then accepts it.
        waitFor(() -> AppStart.shownTexts(folderDialog.getWindow().getDecorView()).contains(offered));
        folderDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The folder is set once the service returns an id, which is empty until then.
        waitFor(() -> !account.uploadFolderId.isEmpty());
        return account;
    }

    /** A document as the filter screen saves one, opened with the intent the filter screen builds. */
    static MTScanDocumentActivity openNewDocument(String name, int pages) {
        // A document saved as the filter screen would, with the given pages.
        MTScanDocument document = TestDocuments.make(name, pages);
        Intent intent = ScannerIntentHelper.putDocumentExtra(
                new Intent(RuntimeEnvironment.getApplication(), MTScanDocumentActivity.class), document);
        // Index 0 and from_filter mark the intent as coming straight from the filter screen.
        intent.putExtra("updated_index", 0);
        intent.putExtra("from_filter", true);
        return Robolectric.buildActivity(MTScanDocumentActivity.class, intent).setup().get();
    }
}
