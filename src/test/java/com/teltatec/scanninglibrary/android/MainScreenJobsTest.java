/*
 * Robolectric tests drive the main document screen through its action bar menu, taps, long presses
 * and touches, on documents written to disk by TestDocuments.make before TestDocuments.startApp
 * brings the screen up. The helpers idle the main looper before reading rows, so a check sees the
 * list as it was last laid out rather than as the adapter stood a moment earlier. Work that
 * finishes off the main thread is awaited with waitFor, which polls a condition and then asserts
 * it. The shared preferences file "preferences" is the state the tests share with the app. The
 * keys "list", "sort_by_date" and "scanned_documents" are read back after a menu action and again
 * after a second startApp in the same test.
 */
package com.teltatec.scanninglibrary.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.test.platform.app.InstrumentationRegistry;

import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.camera_controls.ScannerCameraActivity;
import com.teltatec.scanninglibrary.android.document_controls.DocumentPasswordActivity;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocumentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.solovyev.android.checkout.Billing;

import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's jobs, from the launcher, on documents made on disk. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {

    @Test
    public void rowShowsNameLocalDatePagesThumbnailAndLock() throws Exception {
        // Keeps the JVM's default zone so the finally block can put it back; otherwise later tests
        // in the same JVM would run in Tokyo time.
        TimeZone zone = TimeZone.getDefault();
        // Tokyo is UTC+9 with no daylight saving, so an early-morning local time falls on the
        // previous UTC day and a row that shows the UTC day is caught.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            // 05:00 on 5 March in Tokyo is 20:00 on 4 March in UTC, the form the document stores.
            Calendar local = Calendar.getInstance();
            // Calendar.set leaves the milliseconds at their current value, which is harmless
            // because the expected text below formats this same Date and the long date form shows
            // only the day.
            local.set(2024, Calendar.MARCH, 5, 5, 0, 0);
            TestDocuments.make("Receipt", 2).setModifiedDate(local.getTime());
            TestDocuments.make("Locked", 1).setDocumentPassword("secret");

            MTScanMainActivity main = TestDocuments.startApp();

            View receipt = row(list(main), "Receipt");
            // The expected text is this Date formatted in the Tokyo default zone, so it reads the
            // 5th of March; a row rendering the stored UTC instant's day would show the 4th and
            // fail.
            assertEquals(DateFormat.getDateInstance(DateFormat.LONG).format(local.getTime()), text(receipt, R.id.document_date));
            // The document was made with two pages, so the page count reads "2 pages".
            assertEquals("2 pages", text(receipt, R.id.document_pages));
            // An unlocked document's thumbnail must be a BitmapDrawable holding a real bitmap; any
            // other drawable type ends the test with a ClassCastException.
            assertNotNull(((BitmapDrawable) ((ImageView) receipt.findViewById(R.id.document_thumbnail)).getDrawable()).getBitmap());
            assertEquals(View.GONE, receipt.findViewById(R.id.document_lock_icon).getVisibility());
            View locked = row(list(main), "Locked");
            assertEquals(View.VISIBLE, locked.findViewById(R.id.document_lock_icon).getVisibility());
            // A protected document shows its lock icon, and its thumbnail drawable holds no
            // bitmap, so the page image is not shown in the list.
            assertNull(((BitmapDrawable) ((ImageView) locked.findViewById(R.id.document_thumbnail)).getDrawable()).getBitmap());
        } finally {
            // Restored in finally so that a failing assertion above still leaves the default zone
            // as it was.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void gridViewIsKeptAcrossStartsAndSwitchesBackToTheList() throws Exception {
        TestDocuments.make("Receipt", 1);
        TestDocuments.make("Invoice", 1);
        MTScanMainActivity main = TestDocuments.startApp();

        // Switches to the grid through the same menu item that later switches back.
        menu(main, R.id.grid_view_option);
        GridView grid = main.findViewById(R.id.document_grid_view);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, list(main).getVisibility());
        // Both documents made above must reach the grid's adapter, not only the list's.
        assertEquals(2, grid.getAdapter().getCount());
        // The default passed is true, so reading false proves the switch was written to the
        // preferences.
        assertFalse(prefs().getBoolean("list", true));

        // A second start reads the stored "list" flag, so the grid must come up without touching
        // the menu.
        MTScanMainActivity again = TestDocuments.startApp();
        assertEquals(View.VISIBLE, again.findViewById(R.id.document_grid_view).getVisibility());
        // In grid mode the item's title offers the way back to the list.
        assertEquals("List View", menuItem(again, R.id.grid_view_option).getTitle().toString());
        menu(again, R.id.grid_view_option);
        assertEquals(View.VISIBLE, list(again).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.document_grid_view).getVisibility());
        // The default is now false, so true proves the return to the list was written too.
        assertTrue(prefs().getBoolean("list", false));
    }

    @Test
    public void sortsByNameIgnoringCaseAndBackByDateNewestFirst() throws Exception {
        // Three documents dated 09:10, 09:30 and 09:20 on one day; only the minutes order them by
        // date.
        dated("Bill", 10);
        dated("apple", 30);
        dated("Cat", 20);
        MTScanMainActivity main = TestDocuments.startApp();
        // Date order puts the newest first: apple (minute 30), Cat (20), Bill (10).
        assertEquals(Arrays.asList("apple", "Cat", "Bill"), names(list(main)));

        menu(main, R.id.sort);
        // By name ignoring case the order is apple, Bill, Cat; an ordinal comparison would put the
        // capitalised names before "apple".
        assertEquals(Arrays.asList("apple", "Bill", "Cat"), names(list(main)));
        // The default passed is true, so false shows the name sort was stored.
        assertFalse(prefs().getBoolean("sort_by_date", true));

        MTScanMainActivity again = TestDocuments.startApp();
        // A fresh start keeps the stored name order.
        assertEquals(Arrays.asList("apple", "Bill", "Cat"), names(list(again)));
        // In name mode the item offers sorting by date.
        assertEquals("Sort by Date", menuItem(again, R.id.sort).getTitle().toString());
        menu(again, R.id.sort);
        assertEquals(Arrays.asList("apple", "Cat", "Bill"), names(list(again)));
        assertTrue(prefs().getBoolean("sort_by_date", false));
    }

    @Test
    public void anUpgradedUserComingBackFromADocumentFindsTheListStillSortedByName() throws Exception {
        dated("apple", 10);
        dated("Bill", 30);
        // The name sort is stored before the app starts, so the first list already reflects it;
        // apply() updates the in-memory preferences at once.
        prefs().edit().putBoolean("sort_by_date", false).apply();
        Billing.recordTestPurchase(RuntimeEnvironment.getApplication(), "pro_upgrade");
        MTScanMainActivity main = TestDocuments.startApp();
        // The upgrade is found after start and not at once, so the test polls for it before
        // checking the order.
        waitFor(JotNotScannerApplication::didUserUpgraded);
        // Name order is apple, Bill while date order would be Bill (minute 30) then apple (minute
        // 10), so the two orders cannot be mistaken for each other.
        assertEquals(Arrays.asList("apple", "Bill"), names(list(main)));

        // Back from a document: its result, then the resume that runs the rating check.
        row(list(main), "apple").performClick();
        // The started intent is kept so the cancelled result can be delivered against it.
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pause, result, then resume is the order in which Android returns to an activity that
        // started another for a result.
        instrumentation.callActivityOnPause(main);
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        instrumentation.callActivityOnResume(main);
        // Lets any work posted during the resume run before the order is read.
        idle();
        // If the resume re-sorted by date, this would read Bill, apple.
        assertEquals(Arrays.asList("apple", "Bill"), names(list(main)));
    }

    @Test
    public void searchNarrowsByNameOrTagAsOneTypesAndComesBackWhenClosed() throws Exception {
        TestDocuments.make("Receipt", 1);
        TestDocuments.make("Invoice", 1).setTags(new String[]{"Taxes"});
        MTScanMainActivity main = TestDocuments.startApp();

        menu(main, R.id.search);
        // The search view is looked up inside the action bar's custom view.
        MaterialSearchView search = main.getSupportActionBar().getCustomView().findViewById(R.id.document_search_view);
        assertTrue(search.isSearchOpen());
        // The test takes the search view's first child as its text field.
        EditText field = (EditText) search.getChildAt(0);
        field.setText("rec");
        // Filtering happens after the text changes and not in the same call, so each step polls;
        // "rec" matches only "Receipt", by name and regardless of case.
        waitFor(() -> names(list(main)).equals(Arrays.asList("Receipt")));
        field.setText("tax");
        // "tax" appears in no name, so only Invoice's tag "Taxes" can match it.
        waitFor(() -> names(list(main)).equals(Arrays.asList("Invoice")));
        field.setText("nothing like it");
        // A query matching no name or tag leaves the adapter empty, not the previous results.
        waitFor(() -> list(main).getAdapter().getCount() == 0);

        // Back closes the open search rather than the screen, and the full list of two returns.
        main.onBackPressed();
        assertFalse(search.isSearchOpen());
        waitFor(() -> list(main).getAdapter().getCount() == 2);
    }

    @Test
    public void longPressSelectsAndDeleteAsksFirstThenRemovesTheFiles() throws Exception {
        MTScanDocument receipt = TestDocuments.make("Receipt", 1);
        MTScanDocument invoice = TestDocuments.make("Invoice", 1);
        MTScanMainActivity main = TestDocuments.startApp();
        // The PDF is seen to exist before the delete, so its absence later proves the delete
        // removed it.
        assertTrue(receipt.getPDFFile().exists());

        // performLongClick returns true only if a long-click listener handled it.
        assertTrue(row(list(main), "Receipt").performLongClick());
        idle();
        // Entering selection shows the footer, and only the long-pressed row is checked.
        assertEquals(View.VISIBLE, main.findViewById(R.id.selection_footer).getVisibility());
        assertTrue(((CheckBox) row(list(main), "Receipt").findViewById(R.id.document_check_box)).isChecked());
        assertFalse(((CheckBox) row(list(main), "Invoice").findViewById(R.id.document_check_box)).isChecked());

        menu(main, R.id.delete);
        assertEquals(main.getString(R.string.delete_document_message), dialogMessage());
        // Cancelling the confirmation must leave the files and both rows in place.
        latestAlert().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(receipt.getDocumentFile().exists());
        assertEquals(2, list(main).getAdapter().getCount());

        // The selection survives the cancel, so the second delete still acts on Receipt alone.
        menu(main, R.id.delete);
        latestAlert().getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming removes the document's files, its PDF included, but leaves the unselected
        // document on disk.
        assertFalse(receipt.getDocumentFile().exists());
        assertFalse(receipt.getPDFFile().exists());
        assertTrue(invoice.getDocumentFile().exists());
        assertEquals(Arrays.asList("Invoice"), names(list(main)));
        // After the delete the screen leaves selection mode and hides the row check boxes.
        assertFalse(main.checkIfInSelectionState());
        assertEquals(View.GONE, row(list(main), "Invoice").findViewById(R.id.document_check_box).getVisibility());
    }

    @Test
    public void selectAllThenShareOpensTheShareSheet() throws Exception {
        TestDocuments.make("Receipt", 1);
        TestDocuments.make("Invoice", 1);
        MTScanMainActivity main = TestDocuments.startApp();
        // Long-pressing Invoice selects it alone, so checking Receipt below shows that Select All
        // added it.
        row(list(main), "Invoice").performLongClick();
        idle();

        TextView selectAll = main.findViewById(R.id.select_all);
        assertEquals("Select All", selectAll.getText().toString());
        // The tap is sent as raw down and up touch events rather than through performClick.
        touch(selectAll);
        // The label flips to "Select None" once every row is checked.
        assertEquals("Select None", selectAll.getText().toString());
        assertTrue(((CheckBox) row(list(main), "Receipt").findViewById(R.id.document_check_box)).isChecked());
        assertTrue(((CheckBox) row(list(main), "Invoice").findViewById(R.id.document_check_box)).isChecked());

        menu(main, R.id.share);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // The sheet is recognised by its cloud_grid_view.
        assertNotNull(sheet.findViewById(R.id.cloud_grid_view));
    }

    @Test
    public void tappingADocumentOpensIt() throws Exception {
        TestDocuments.make("Receipt", 2);
        MTScanMainActivity main = TestDocuments.startApp();

        // Tapping an unprotected row starts the document screen for a result; no password screen
        // comes between.
        row(list(main), "Receipt").performClick();
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MTScanDocumentActivity.class.getName(), opened.intent.getComponent().getClassName());
        // The test pins the request code the main screen uses when it opens a document.
        assertEquals(1478, opened.requestCode);
        // Building the document screen from the captured intent proves the intent carries a
        // document it can read.
        MTScanDocumentActivity document = Robolectric.buildActivity(MTScanDocumentActivity.class, opened.intent).setup().get();
        assertEquals("Receipt", ScannerIntentHelper.getDocumentFromIntent(document.getIntent()).getName(false));
        // A document screen that could not load its document would be finishing already.
        assertFalse(document.isFinishing());
    }

    @Test
    public void aProtectedDocumentAsksForItsPasswordFirst() throws Exception {
        TestDocuments.make("Locked", 1).setDocumentPassword("secret");
        MTScanMainActivity main = TestDocuments.startApp();

        row(list(main), "Locked").performClick();
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DocumentPasswordActivity.class.getName(), asked.intent.getComponent().getClassName());
        // A protected document is sent to the password screen first, with its own request code.
        assertEquals(3243, asked.requestCode);
        DocumentPasswordActivity password = Robolectric.buildActivity(DocumentPasswordActivity.class, asked.intent).setup().get();
        TextView field = password.findViewById(R.id.password_edit_text);
        field.setText("wrong");
        // The keyboard's done action submits the field; a wrong password keeps the screen open.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(password.isFinishing());
        field.setText("secret");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(password.isFinishing());

        // The password screen's own result code and data are handed back to the main screen, which
        // then has to start the document screen.
        shadowOf(main).receiveResult(asked.intent, shadowOf(password).getResultCode(), shadowOf(password).getResultIntent());
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MTScanDocumentActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals("Locked", ScannerIntentHelper.getDocumentFromIntent(opened.intent).getName(false));
    }

    @Test
    public void appShortcutsOfTheFreeBuildOpenTheCamera() throws Exception {
        TestDocuments.make("Receipt", 1);
        MTScanMainActivity main = TestDocuments.startApp();
        List<ShortcutInfo> shortcuts = main.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        // Exactly two dynamic shortcuts are published, camera and import.
        assertEquals(2, shortcuts.size());
        assertNotNull(shortcut(main, "camera_shortcut"));
        assertNotNull(shortcut(main, "import_shortcut"));

        for (ShortcutInfo shortcut : shortcuts) {
            // Each shortcut's intent launches the main screen afresh, which at once starts the
            // camera screen for a result.
            MTScanMainActivity launched = Robolectric.buildActivity(MTScanMainActivity.class, shortcut.getIntent()).setup().get();
            ShadowActivity.IntentForResult camera = shadowOf(launched).getNextStartedActivityForResult();
            assertEquals(ScannerCameraActivity.class.getName(), camera.intent.getComponent().getClassName());
            assertEquals(1235, camera.requestCode);
            // Nothing else is started, so for a free user the import shortcut also ends at the
            // camera, with no gallery picker.
            assertNull(shadowOf(launched).getNextStartedActivityForResult());
        }
    }

    @Test
    public void importShortcutOfAnUpgradedUserGoesToTheGallery() throws Exception {
        // The purchase is recorded before start, and the test expects the upgrade to be known
        // right after startApp.
        Billing.recordTestPurchase(RuntimeEnvironment.getApplication(), "pro_upgrade");
        TestDocuments.make("Receipt", 1);
        MTScanMainActivity main = TestDocuments.startApp();
        assertTrue(JotNotScannerApplication.didUserUpgraded());
        Intent shortcut = shortcut(main, "import_shortcut");

        MTScanMainActivity launched = Robolectric.buildActivity(MTScanMainActivity.class, shortcut).setup().get();
        ShadowActivity.IntentForResult camera = shadowOf(launched).getNextStartedActivityForResult();
        assertEquals(ScannerCameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        // For an upgraded user the camera intent carries the import_shortcut extra.
        assertTrue(camera.intent.getBooleanExtra("import_shortcut", false));
        ScannerCameraActivity cameraScreen = Robolectric.buildActivity(ScannerCameraActivity.class, camera.intent).setup().get();
        // A camera screen built with that intent starts a content picker instead of staying on the
        // camera.
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(cameraScreen).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void upgradeBannerShowsFromTheTenthScan() throws Exception {
        TestDocuments.make("Receipt", 1);
        TestDocuments.make("Invoice", 1);
        MTScanMainActivity main = TestDocuments.startApp();
        // The first start counts the documents already there as scans.
        assertEquals(2, prefs().getInt("scanned_documents", 0));
        // Two scans are below the threshold, so the banner stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.pro_upgrade_banner).getVisibility());

        // commit() writes synchronously, so the next start reads ten scans.
        prefs().edit().putInt("scanned_documents", 10).commit();
        MTScanMainActivity again = TestDocuments.startApp();
        assertEquals(View.VISIBLE, again.findViewById(R.id.pro_upgrade_banner).getVisibility());
        // With the banner shown, its footer container is visible too.
        assertEquals(View.VISIBLE, again.findViewById(R.id.footer_container).getVisibility());
    }

    /**
     * Returns the intent of the dynamic shortcut with the given id, or null if there is none;
     * callers assert non-null.
     */
    private static Intent shortcut(MTScanMainActivity main, String id) {
        for (ShortcutInfo shortcut : main.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            if (shortcut.getId().equals(id)) {
                return shortcut.getIntent();
            }
        }
        return null;
    }

    /**
     * Dates every document 5 March 2024 at 09:minute in the default zone, so a larger minute means
     * a newer document.
     */
    private static void dated(String name, int minute) {
        Calendar date = Calendar.getInstance();
        date.set(2024, Calendar.MARCH, 5, 9, minute, 0);
        TestDocuments.make(name, 1).setModifiedDate(date.getTime());
    }

    /**
     * The preferences file the tests read and write the app's settings in.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    /**
     * Runs main-looper tasks due within the next 50 ms of the looper's clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Polls up to 200 times, each a real 10 ms sleep for background threads and a 50 ms looper
     * idle for what they post back; after about 2 s the final assert fails the test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static ListView list(MTScanMainActivity main) {
        return main.findViewById(R.id.document_list_view);
    }

    /** The shown row of the document, after the list is laid out again. */
    private static View row(AdapterView<?> list, String name) {
        idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.document_name))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " is not shown in " + names(list));
    }

    private static List<String> names(AdapterView<?> list) {
        // Returns the names in on-screen order of the shown children, which the sort tests
        // compare.
        idle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), R.id.document_name));
        }
        return names;
    }

    /**
     * Expects a TextView at the id in the given row.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The action bar's menu item, as the user sees it. */
    private static android.view.MenuItem menuItem(MTScanMainActivity main, int id) {
        // Reads the item from the appcompat action bar toolbar, so the title is the one on screen.
        idle();
        Toolbar bar = main.findViewById(androidx.appcompat.R.id.action_bar);
        return bar.getMenu().findItem(id);
    }

    /**
     * Idles before so pending menu setup has run, performs the item by id as a tap would, then
     * idles so its effects are shown.
     */
    private static void menu(MTScanMainActivity main, int id) {
        idle();
        Toolbar bar = main.findViewById(androidx.appcompat.R.id.action_bar);
        bar.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private static void touch(View view) {
        // A down then an up event at the view's origin, making one tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static AlertDialog latestAlert() {
        // The app's dialogs are androidx AlertDialogs, so the latest dialog is cast to that type.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String dialogMessage() {
        // Reads the standard message view of the latest dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
