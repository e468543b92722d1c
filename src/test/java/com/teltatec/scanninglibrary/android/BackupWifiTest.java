/*
 * Robolectric tests that drive the main document list through its backup export, backup import and
 * Wi-Fi sharing menus, then check what comes out. They cover the chooser intent and archive of an
 * exported backup, the documents restored when another app opens that backup, the refusal of files
 * that are not backups, the pages served over HTTP on port 8080 while sharing runs, and the pro
 * gate for unpaid users. Each test builds documents with TestDocuments and starts the launcher
 * activity through start, which keeps the controller so later steps can pause, resume or destroy
 * that activity. Steps then poll with waitFor, which sleeps between main-looper idles so work on
 * other threads can progress while posted callbacks still run. HTTP checks share open: get demands
 * status 200, and status turns a refused connection into -1.
 */
package com.teltatec.scanninglibrary.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.teltatec.jotnotlite.android.AppStart;
import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.solovyev.android.checkout.Billing;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import unnamed.BitmapFileUtils;
import unnamed.ScanStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupWifiTest {

    /**
     * Controller of the activity start built last; tests destroy it before starting another
     * activity, and pick pauses and resumes it around a delivered result.
     */
    private ActivityController<? extends Activity> controller;

    @Test
    public void exportedBackupOpenedFromAnotherAppRestoresTheDocuments() throws Exception {
        // One page and two pages, so after the restore each document can be told apart by its page
        // count.
        TestDocuments.makeWithPdf("Receipt", 1);
        TestDocuments.makeWithPdf("Contract", 2);
        // Export sits behind the pro upgrade, so the purchase is recorded before the activity
        // starts.
        MTScanMainActivity main = startPaid();

        shadowOf(main).clickMenuItem(R.id.export_jotnot);
        // Polls, since the share dialog may show only after looper work; shownDialog picks it out
        // by its grid view.
        waitFor(() -> shownDialog(R.id.share_grid_view) != null);
        EditText name = shownDialog(R.id.share_grid_view).findViewById(R.id.file_name_view);
        name.setText("Harbor backup");
        // Pressing the keyboard's Done action applies the typed name, which the exported file name
        // must end with below.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // "Open in" hands the renamed backup to another app through the chooser.
        GridView options = shownDialog(R.id.share_grid_view).findViewById(R.id.share_grid_view);
        // Position and id 2 pick the grid's third option; no item view is passed.
        options.performItemClick(null, 2, 2);
        // Idling lets the click's posted work start the chooser so the shadow records it.
        ShadowLooper.idleMainLooper();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The chooser wraps the actual send intent in EXTRA_INTENT; its type and stream are what
        // the receiving app gets.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/jotnotbackup", send.getType());
        Uri backup = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(backup.getPath(), backup.getPath().endsWith("/Harbor backup.bjot"));
        // Read through the content resolver, as a receiving app would; the bytes are kept to hand
        // back in the second half.
        byte[] bytes = read(main.getContentResolver().openInputStream(backup));
        // One .jot entry per document; zipEntries sorts, so archive order does not matter.
        assertEquals(List.of("Contract.jot", "Receipt.jot"), zipEntries(bytes));

        // With the documents folder emptied, anything listed after the restore can only come from
        // the backup.
        ScannerFileUtils.deleteRecursively(ScanStorage.getInstance().getDocumentsDir());
        // The exporting activity must end before a new one is started through start.
        controller.pause().stop().destroy();
        // The other app opens the backup in this app.
        File received = new File(RuntimeEnvironment.getApplication().getCacheDir(), new File(backup.getPath()).getName());
        write(received, bytes);
        // A VIEW intent with the backup MIME type, as the other app would send; start replaces the
        // stored controller.
        MTScanMainActivity opened = start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(received), "application/jotnotbackup"));
        ListView list = opened.findViewById(R.id.document_list_view);
        // The list fills asynchronously; two entries means both documents came back.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        // document looks the name up in the static document list and fails when it is absent.
        assertEquals(1, document("Receipt").getNumberOfPages());
        assertEquals(2, document("Contract").getNumberOfPages());
        // The restored names must also be among the texts AppStart.shownTexts reports for the
        // window's views.
        List<String> shown = AppStart.shownTexts(opened.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Contract") && shown.contains("Receipt"));
    }

    @Test
    public void importPicksAJotAndRefusesOtherFiles() throws Exception {
        // A two-page document whose exported .jot is the file the user picks.
        MTScanDocument receipt = TestDocuments.makeWithPdf("Receipt", 2);
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        File picked = new File(cache, "Invoice.jot");
        // createJotFile writes a .jot that is renamed to Invoice.jot; the import is then expected
        // to list it as Invoice with the same two pages.
        assertTrue(BitmapFileUtils.createJotFile(receipt, RuntimeEnvironment.getApplication(), false).renameTo(picked));
        File text = new File(cache, "notes.txt");
        // Wrong extension and no archive: the picker result must be refused.
        write(text, "not a backup".getBytes("UTF-8"));
        File broken = new File(cache, "broken.bjot");
        // Right extension but not a zip, so the extension alone must not make a file importable.
        write(broken, "not a zip".getBytes("UTF-8"));
        // A file picker is installed on the device.
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/jotnotbackup");
        ComponentName picker = new ComponentName("com.example.files", "com.example.files.Picker");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(picker);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(picker, filter);
        MTScanMainActivity main = start(null);

        pick(main, picked);
        // Receipt plus the imported Invoice makes two.
        waitFor(() -> MTScanMainActivity.documentList.size() == 2);
        assertEquals(2, document("Invoice").getNumberOfPages());

        pick(main, text);
        // Refused text file: the error dialog shows and is dismissed.
        assertRefused(main);
        // Ends the first activity before the shared-file launch.
        controller.pause().stop().destroy();

        // A broken backup shared from another app is refused too; the list comes once the error is dismissed.
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/octet-stream").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(broken));
        // A generic octet-stream SEND must resolve to the main activity, or the broken file could
        // not be shared into the app.
        assertEquals(MTScanMainActivity.class.getName(), main.getPackageManager().resolveActivity(send, 0).activityInfo.name);
        MTScanMainActivity shared = start(send);
        ListView list = shared.findViewById(R.id.document_list_view);
        assertRefused(shared);
        // After dismissal the list still holds only the two earlier documents, so the broken file
        // added nothing.
        assertEquals(2, list.getAdapter().getCount());
    }

    /** The unsupported-import error shows; its button closes it. */
    private static void assertRefused(Activity activity) throws InterruptedException {
        // Any showing dialog with a message view counts; the cast below expects an AlertDialog.
        waitFor(() -> shownDialog(android.R.id.message) != null);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = error.findViewById(android.R.id.message);
        // Compared with the localized text of the unsupported-import error.
        assertEquals(ScannerErrorHandler.Errors.UNSUPPORTED_IMPORT_TYPE.getMessage(activity), message.getText().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idle so the dismissal finishes before the caller goes on.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void wifiSharingServesTheDocumentsUntilStopped() throws Exception {
        TestDocuments.makeWithPdf("Receipt", 1);
        TestDocuments.makeWithPdf("Contract", 2);
        MTScanMainActivity main = startPaid();

        // With no network, sharing says so and starts no server.
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network at all.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(main).clickMenuItem(R.id.wifi_sharing);
        ShadowLooper.idleMainLooper();
        TextView notConnected = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(main.getString(R.string.wifi_not_connected_message), notConnected.getText().toString());
        // -1 means the connection on port 8080 was refused: the no-network path must not start a
        // server.
        assertEquals(-1, status("/"));
        ShadowDialog.getLatestDialog().dismiss();

        // From here Wi-Fi is connected with a known address that the dialog must show.
        connectWifi("192.168.1.23");
        shadowOf(main).clickMenuItem(R.id.wifi_sharing);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The sharing dialog shows the Wi-Fi address together with port 8080.
        assertEquals("http://192.168.1.23:8080", ((TextView) dialog.findViewById(R.id.ip_address_text)).getText().toString());

        String page = new String(get("/"), "UTF-8");
        // Each document is linked twice on the index page: as a PDF and as a .jot.
        assertTrue(page, page.contains("href=\"/document/Receipt.pdf\"") && page.contains("href=\"/document/Contract.jot\""));
        // The page also links the whole-collection downloads.
        assertTrue(page, page.contains("href=\"/all.zip\"") && page.contains("href=\"/backup.bjot\""));
        // ISO-8859-1 maps each byte to one char, so the PDF magic header can be checked as text.
        assertTrue(new String(get("/document/Contract.pdf"), "ISO-8859-1").startsWith("%PDF"));
        // A single .jot is itself a zip whose top level includes index.json.
        assertTrue(zipEntries(get("/document/Receipt.jot")).contains("index.json"));
        // all.zip holds the PDFs, and backup.bjot holds the .jot files, the same format the export
        // produces.
        assertEquals(List.of("Contract.pdf", "Receipt.pdf"), zipEntries(get("/all.zip")));
        assertEquals(List.of("Contract.jot", "Receipt.jot"), zipEntries(get("/backup.bjot")));
        // An unknown document name gets a 404, not an error page with 200.
        assertEquals(404, status("/document/Missing.pdf"));

        // The positive button stops sharing and closes the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        // Refused again: the server's socket is closed, not just hidden behind the dialog.
        assertEquals(-1, status("/"));
    }

    @Test
    public void unpaidUserStaysBehindTheProGate() throws Exception {
        TestDocuments.makeWithPdf("Receipt", 1);
        connectWifi("192.168.1.23");
        MTScanMainActivity main = start(null);
        // No purchase was recorded, so the app starts unpaid.
        assertFalse(JotNotScannerApplication.didUserUpgraded());

        // Both gated menu items must hit the purchase path instead of their feature.
        for (int item : new int[]{R.id.export_jotnot, R.id.wifi_sharing}) {
            shadowOf(main).clickMenuItem(item);
            ShadowLooper.idleMainLooper();
            // The billing stand-in has no store: the purchase fails and says so.
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertEquals(main.getString(R.string.purchase_unavailable), message.getText().toString());
            ShadowDialog.getLatestDialog().dismiss();
        }
        // Gives any late purchase callback time to arrive, then runs it, before the final checks.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertFalse(JotNotScannerApplication.didUserUpgraded());
        // The sharing server never started and the share dialog never opened.
        assertEquals(-1, status("/"));
        assertNull(shownDialog(R.id.share_grid_view));
    }

    private MTScanMainActivity startPaid() throws Exception {
        // Recorded before the activity starts, so the app sees the upgrade at launch; the
        // assertion fails fast if it does not.
        Billing.recordTestPurchase(RuntimeEnvironment.getApplication(), "pro_upgrade");
        MTScanMainActivity main = start(null);
        assertTrue(JotNotScannerApplication.didUserUpgraded());
        return main;
    }

    private MTScanMainActivity start(Intent intent) throws Exception {
        // Permissions and graphics are prepared before every launch, including relaunches within
        // one test.
        TestDocuments.grantPermissions();
        AppStart.warmUpGraphics();
        // A null intent means a plain launcher start.
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        // setup drives the activity up to resumed; the cast below expects the launcher class to be
        // MTScanMainActivity or a subclass.
        controller = Robolectric.buildActivity(AppStart.launcherClass(), intent).setup();
        ShadowLooper.idleMainLooper();
        return (MTScanMainActivity) controller.get();
    }

    /** The user picks the file in the picker the import menu opens; the list comes back to the front. */
    private void pick(MTScanMainActivity main, File file) {
        shadowOf(main).clickMenuItem(R.id.import_jotnot);
        // The import item must start an activity for result, and it must be a GET_CONTENT request.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        // Pause, result, resume mimics returning from the picker: the result arrives while the
        // activity is in the background.
        controller.pause();
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        controller.resume();
        ShadowLooper.idleMainLooper();
    }

    private static void connectWifi(String ip) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // newInstance takes no type name, so the private field is set directly to WIFI.
        ReflectionHelpers.setField(network, "mTypeName", "WIFI");
        shadowOf(connectivity).setActiveNetworkInfo(network);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is enabled and its connection info carries the given address, which the sharing
        // dialog reads.
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(wifi).setConnectionInfo(info);
    }

    private static MTScanDocument document(String name) {
        // Linear search on getName(false); the first document with that name wins.
        for (MTScanDocument document : MTScanMainActivity.documentList) {
            if (document.getName(false).equals(name)) {
                return document;
            }
        }
        throw new AssertionError(name + " not in the list");
    }

    private static Dialog shownDialog(int viewId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null unless the latest dialog is showing and contains the view, so a dismissed or
        // different dialog does not count.
        return dialog != null && dialog.isShowing() && dialog.findViewById(viewId) != null ? dialog : null;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 600 rounds of 50 ms, about 30 seconds; it stops early once the condition holds.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // A final check, so a timeout fails with the message "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static HttpURLConnection open(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
        // Short connect timeout, so a closed server fails fast; the longer read timeout covers
        // building archives on the server.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(30000);
        // No kept-alive socket: a request after the stop must open a new connection to be refused.
        connection.setRequestProperty("Connection", "close");
        return connection;
    }

    private static byte[] get(String path) throws IOException {
        HttpURLConnection connection = open(path);
        try {
            // The path is the failure message, so a wrong status names the request.
            assertEquals(path, 200, connection.getResponseCode());
            return read(connection.getInputStream());
        } finally {
            // Disconnect always, even after a failed assertion.
            connection.disconnect();
        }
    }

    /** The status of a request, or -1 when nothing listens. */
    private static int status(String path) throws IOException {
        HttpURLConnection connection = open(path);
        try {
            // Any status counts, 404 included; only a refused connection becomes -1, and other IO
            // errors still propagate.
            return connection.getResponseCode();
        } catch (java.net.ConnectException e) {
            return -1;
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        // Closes the stream it is given once it has been read to the end.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            input.transferTo(out);
            return out.toByteArray();
        }
    }

    private static void write(File file, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    private static List<String> zipEntries(byte[] zip) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // Names with a slash are entries inside folders and are left out; only top-level
                // names are compared.
                if (!entry.getName().contains("/")) {
                    names.add(entry.getName());
                }
            }
        }
        // Natural order, so assertions do not depend on how the server or exporter orders entries.
        names.sort(null);
        return names;
    }
}
