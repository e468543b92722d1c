/*
 * Robolectric tests that drive a scanning app's document screen the way a user would. Each test
 * builds a document on disk with TestDocuments, then open() starts the app and taps that document
 * in the main list. The test then acts through views, menus, dialogs and raw touch events, and
 * checks the outcome by rereading the document folder, its images or its PDF from storage. open()
 * sets the fields main and opened, which later carry the document screen's result back to the main
 * activity, so open() must run before assertBackOnMainWithout or any receiveResult on main. Looper
 * work is advanced with idle(), while waitFor() polls conditions that need real time as well.
 */
package com.teltatec.scanninglibrary.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.teltatec.jotnotlite.android.AppStart;
import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.camera_controls.ScannerCameraActivity;
import com.teltatec.scanninglibrary.android.document_controls.DocumentPasswordActivity;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocumentActivity;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocumentPagePreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import unnamed.ScanStorage;
import unnamed.TagStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DocumentScreenTest {

    /**
     * The main activity from the latest open() call; each call starts the app again and replaces
     * it.
     */
    private MTScanMainActivity main;
    /**
     * The intent main used to start the document screen; receiveResult needs this same intent to
     * deliver the screen's result back to main.
     */
    private Intent opened;

    @Test
    public void draggingAPageByItsHandleReordersTheDocument() throws Exception {
        MTScanDocument made = TestDocuments.make("Report", 3);
        // Page ids in their original order, read before the screen opens, so the expected order
        // after the drag can be built from them.
        String[] ids = {made.getPageId(0), made.getPageId(1), made.getPageId(2)};
        MTScanDocumentActivity screen = open("Report");
        RecyclerView pages = screen.findViewById(R.id.document_grid_view);
        assertEquals(3, pages.getAdapter().getItemCount());
        assertEquals("Report", screen.getSupportActionBar().getTitle());

        View first = page(pages, 0), second = page(pages, 1), handle = first.findViewById(R.id.drag_handle);
        int[] at = new int[2], origin = new int[2];
        handle.getLocationInWindow(at);
        pages.getLocationInWindow(origin);
        // The handle's centre in the RecyclerView's own coordinates: the window offset of the
        // handle minus that of the list, plus half the handle size. For example, a 40x40 handle at
        // window (300, 500) in a list at (0, 100) gives (320, 420).
        float x = at[0] - origin[0] + handle.getWidth() / 2f, y = at[1] - origin[1] + handle.getHeight() / 2f;
        // The offset from the first cell to the second; both axes are used because the next cell
        // in the grid may sit beside or below the first.
        float dx = second.getLeft() - first.getLeft(), dy = second.getTop() - first.getTop();
        touch(pages, MotionEvent.ACTION_DOWN, x, y);
        // The page is dropped past the middle of the next one.
        for (int step = 1; step <= 6; step++) {
            // Six moves of a quarter offset each end at 1.5 times the cell distance, the same
            // point the finger lifts at; small steps let the drag follow the finger instead of
            // jumping.
            touch(pages, MotionEvent.ACTION_MOVE, x + dx * step / 4, y + dy * step / 4);
        }
        touch(pages, MotionEvent.ACTION_UP, x + dx * 1.5f, y + dy * 1.5f);
        // A long idle lets the drop settle and the new order reach the document on disk before it
        // is reread.
        idle(1000);

        MTScanDocument saved = reread("Report");
        // Only the first two pages change places; the third keeps its position.
        assertEquals(Arrays.asList(ids[1], ids[0], ids[2]), Arrays.asList(saved.getPageId(0), saved.getPageId(1), saved.getPageId(2)));
    }

    @Test
    public void selectedPagesAreDeletedAndSelectingEveryPageDeletesTheDocument() throws Exception {
        MTScanDocument made = TestDocuments.make("Notes", 3);
        // Page 1 is the page that survives: pages 0 and 2 end up selected and deleted.
        String kept = made.getPageId(1);
        File deletedImage = made.getPageImageFile(MTScanDocument.ENHANCED_DIRECTORY_NAME, 2);
        MTScanDocumentActivity screen = open("Notes");
        RecyclerView pages = screen.findViewById(R.id.document_grid_view);

        page(pages, 0).performLongClick();
        page(pages, 0).performClick();
        TextView selectAll = screen.findViewById(R.id.select_all);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.selection_footer).getVisibility());
        assertEquals("Select All", selectAll.getText().toString());
        page(pages, 1).performClick();
        page(pages, 2).performClick();
        // The label flips to Select None once all three pages are selected, and back to Select All
        // when page 1 is deselected on the next step.
        assertEquals("Select None", selectAll.getText().toString());
        page(pages, 1).performClick();
        assertEquals("Select All", selectAll.getText().toString());

        assertEquals("Delete this page?", confirm(screen, R.id.delete));
        assertEquals(1, reread("Notes").getNumberOfPages());
        assertEquals(kept, reread("Notes").getPageId(0));
        // Deleting a page also removes its image file from disk, not only its entry in the
        // document.
        assertFalse(deletedImage.exists());
        assertEquals(View.GONE, screen.findViewById(R.id.selection_footer).getVisibility());

        // With a single page left, the long click alone leaves every page selected, so the delete
        // prompt is for the whole document and the document folder goes too.
        page(pages, 0).performLongClick();
        assertEquals("Select None", selectAll.getText().toString());
        assertEquals("Delete this document?", confirm(screen, R.id.delete));
        assertFalse(made.getDocumentFile().exists());
        assertBackOnMainWithout(screen);
    }

    @Test
    public void aPageWithoutImagesIsOfferedForDeletion() throws Exception {
        MTScanDocument made = TestDocuments.make("Torn", 2);
        String kept = made.getPageId(0);
        for (String type : new String[]{"Original", "Enhanced", "Display", "Preview"}) {
            // Removing all four image kinds leaves page 1 listed in the document with no image at
            // all.
            assertTrue(made.getPageImageFile(type, 1).delete());
        }
        MTScanDocumentActivity screen = open("Torn");
        RecyclerView pages = screen.findViewById(R.id.document_grid_view);
        // The cell is tapped only after it reports enabled; waitFor fails the test if that does
        // not happen in time.
        waitFor(() -> page(pages, 1).isEnabled());

        page(pages, 1).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.corrupted_page_message), message(dialog));
        // The positive button is hidden, so the neutral button is the action offered, and pressing
        // it deletes the broken page.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        button(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Arrays.asList(kept), Arrays.asList(reread("Torn").getPageId(0)));
        assertEquals(1, pages.getAdapter().getItemCount());
    }

    @Test
    public void addPageStartsTheCameraToAddToThisDocument() throws Exception {
        TestDocuments.make("Receipt", 2);
        MTScanDocumentActivity screen = open("Receipt");

        screen.findViewById(R.id.camera_option).performClick();

        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        // The camera is started for a result, so the document screen gets the new pages back under
        // this request code.
        assertEquals(1235, camera.requestCode);
        assertEquals(ScannerCameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        assertTrue(camera.intent.getBooleanExtra("add_page", false));
        // The target document travels inside the intent and is read back with ScannerIntentHelper,
        // together with the add_page flag.
        assertEquals("Receipt", ScannerIntentHelper.getDocumentFromIntent(camera.intent).getName(false));
    }

    @Test
    public void previewSwipesAndSavesRotationsToTheImagesAndThePdf() throws Exception {
        MTScanDocument made = TestDocuments.makeWithPdf("Lease", 3);
        MTScanDocumentActivity screen = open("Lease");
        // Robolectric only records started activities, so the preview is built by hand from the
        // intent the tap produced.
        Intent intent = preview(screen, 0);
        MTScanDocumentPagePreviewActivity preview = Robolectric.buildActivity(MTScanDocumentPagePreviewActivity.class, intent).setup().get();
        idle(100);
        // Sharing needs no wait when the document screen says the document is ready.
        assertNull(menu(preview).findItem(R.id.share).getActionView());

        // The test pages are 200 wide and 260 high; a quarter turn swaps these, which is why the
        // saved image is expected to be 260 wide.
        press(preview.findViewById(R.id.rotate));
        ((ViewPager) preview.findViewById(R.id.document_view_pager)).setCurrentItem(1);
        File firstPage = made.getPageImageFile(MTScanDocument.ENHANCED_DIRECTORY_NAME, 0);
        waitFor(() -> BitmapFactory.decodeFile(firstPage.getPath()).getWidth() == 260);
        // The page counter is 1-based: index 1 of three pages shows as "2 of 3".
        assertTrue(AppStart.shownTexts(preview.getWindow().getDecorView()).contains("2 of 3"));
        // The PDF follows a turn written on the swipe, as well as one written on back.
        File pdf = made.getPDFFile();
        // read() returns an empty string while the PDF cannot be read, so the count stays 0 and
        // waitFor keeps polling until exactly one image has turned sideways.
        waitFor(() -> pdf.isFile() && count(read(pdf), "/Width 260 /Height 200") == 1);
        press(preview.findViewById(R.id.rotate_left));
        // Back writes the left turn of page 1 and reports the page being shown, index 1, in
        // updated_index.
        preview.onBackPressed();
        assertEquals(1, shadowOf(preview).getResultIntent().getIntExtra("updated_index", -1));

        waitFor(() -> pdf.isFile() && count(read(pdf), "/Width 260 /Height 200") == 2);
        // Two pages are now turned and only the untouched third page keeps the upright 200 by 260
        // size.
        assertEquals(1, count(read(pdf), "/Width 200 /Height 260"));
        Bitmap right = BitmapFactory.decodeFile(made.getPageImageFile(MTScanDocument.ENHANCED_DIRECTORY_NAME, 0).getPath());
        Bitmap left = BitmapFactory.decodeFile(made.getPageImageFile(MTScanDocument.ENHANCED_DIRECTORY_NAME, 1).getPath());
        // The page's dark bar runs along its top: a right turn takes it to the right side.
        assertTrue(dark(right, 210, 100) && !dark(right, 48, 100));
        assertTrue(dark(left, 48, 100) && !dark(left, 210, 100));
        Bitmap thumbnail = BitmapFactory.decodeFile(made.getPageImageFile(MTScanDocument.PREVIEW_DIRECTORY_NAME, 0).getPath());
        // The thumbnail is rotated along with the page, so it comes out wider than it is tall.
        assertTrue(thumbnail.getWidth() > thumbnail.getHeight());
    }

    @Test
    public void previewRecropsThePageAndAMissingEnhancedPageAsAPdfReprocess() throws Exception {
        MTScanDocument made = TestDocuments.make("Form", 2);
        // Corner points are stored on page 1, the page the preview opens on, before the screen
        // reads the document.
        made.setCorners(new java.util.ArrayList<>(Arrays.asList(new android.graphics.PointF(0, 0),
                new android.graphics.PointF(1, 0), new android.graphics.PointF(1, 1), new android.graphics.PointF(0, 1))), 1);
        MTScanDocumentActivity screen = open("Form");
        MTScanDocumentPagePreviewActivity preview = Robolectric.buildActivity(MTScanDocumentPagePreviewActivity.class, preview(screen, 1)).setup().get();
        idle(100);

        press(preview.findViewById(R.id.reprocess));
        Intent crop = shadowOf(preview).getNextStartedActivity();
        assertEquals(CornerSelectionActivity.class.getName(), crop.getComponent().getClassName());
        // An ordinary recrop sets reprocessing and the page index but leaves pdf_reprocess false.
        assertTrue(crop.getBooleanExtra("reprocessing", false));
        assertEquals(1, crop.getIntExtra("pageIndex", -1));
        assertFalse(crop.getBooleanExtra("pdf_reprocess", false));
        assertEquals("Form", ScannerIntentHelper.getDocumentFromIntent(crop).getName(false));
        CornerSelectionActivity cropScreen = Robolectric.buildActivity(CornerSelectionActivity.class, crop).setup().get();
        idle(500);
        // The crop screen stays open after half a second of looper time instead of closing itself.
        assertFalse(cropScreen.isFinishing());

        // With the enhanced image of page 1 gone, sharing finds a page it cannot put into the PDF.
        assertTrue(made.getPageImageFile(MTScanDocument.ENHANCED_DIRECTORY_NAME, 1).delete());
        shadowOf(preview).clickMenuItem(R.id.share);
        button((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        AlertDialog recovery = (AlertDialog) ShadowDialog.getLatestDialog();
        // The recovery message names the page 1-based, so index 1 shows as 2.
        assertTrue(message(recovery).contains("2"));
        button(recovery, AlertDialog.BUTTON_POSITIVE);
        Intent pdfCrop = shadowOf(preview).getNextStartedActivity();
        assertTrue(pdfCrop.getBooleanExtra("pdf_reprocess", false));
        assertEquals(1, pdfCrop.getIntExtra("pageIndex", -1));
        CornerSelectionActivity pdfCropScreen = Robolectric.buildActivity(CornerSelectionActivity.class, pdfCrop).setup().get();
        // A crop screen opened with pdf_reprocess starts the filter step by itself during setup,
        // with no user action.
        Intent filter = shadowOf(pdfCropScreen).getNextStartedActivity();
        assertTrue(filter.getBooleanExtra("creating_pdf", false) && filter.getBooleanExtra("reprocessing", false));
        assertEquals(1, filter.getIntExtra("pageIndex", -1));
    }

    @Test
    public void previewDeletesThePageThenTheWholeDocument() throws Exception {
        MTScanDocument made = TestDocuments.makeWithPdf("Memo", 2);
        String second = made.getPageId(1);
        MTScanDocumentActivity screen = open("Memo");
        Intent intent = preview(screen, 0);
        MTScanDocumentPagePreviewActivity preview = Robolectric.buildActivity(MTScanDocumentPagePreviewActivity.class, intent).setup().get();
        idle(100);

        assertEquals("Delete this page?", confirm(preview, R.id.delete));
        // After page 0 is deleted, the former second page moves to index 0.
        assertEquals(Arrays.asList(second), Arrays.asList(reread("Memo").getPageId(0)));
        // The preview stays open on the remaining page, and its counter shrinks to "1 of 1".
        assertTrue(AppStart.shownTexts(preview.getWindow().getDecorView()).contains("1 of 1"));
        assertEquals("Delete this document?", confirm(preview, R.id.delete));
        assertTrue(preview.isFinishing());
        // Deleting the last page removes both the document folder and its PDF.
        assertFalse(made.getDocumentFile().exists() || made.getPDFFile().exists());

        // The preview's result is handed to the document screen as if the preview had returned,
        // which makes that screen finish too.
        shadowOf(screen).receiveResult(intent, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        assertBackOnMainWithout(screen);
    }

    @Test
    public void aPageDeletedInThePreviewLeavesThePdfOnBack() throws Exception {
        MTScanDocument made = TestDocuments.makeWithPdf("Note", 2);
        File pdf = made.getPDFFile();
        // Each page is one image object in the PDF, so counting /Subtype /Image counts pages.
        assertEquals(2, count(read(pdf), "/Subtype /Image"));
        MTScanDocumentActivity screen = open("Note");
        Intent intent = preview(screen, 0);
        MTScanDocumentPagePreviewActivity preview = Robolectric.buildActivity(MTScanDocumentPagePreviewActivity.class, intent).setup().get();
        idle(100);

        confirm(preview, R.id.delete);
        preview.onBackPressed();
        shadowOf(screen).receiveResult(intent, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        // The PDF is rewritten after back, and the test polls until it holds a single image.
        waitFor(() -> count(read(pdf), "/Subtype /Image") == 1);
    }

    @Test
    public void theShareSheetNameRenamesTheFolderAndThePdf() throws Exception {
        MTScanDocument made = TestDocuments.make("Scan", 2);
        MTScanDocumentActivity screen = open("Scan");
        File oldPdf = made.getPDFFile();
        // Opening the document produces its PDF, and the rename is checked against that file.
        waitFor(oldPdf::isFile);

        shadowOf(screen).clickMenuItem(R.id.share);
        Dialog sheet = ShadowDialog.getLatestDialog();
        EditText name = sheet.findViewById(R.id.file_name_view);
        name.setText("");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // An empty name is refused with a dialog, and confirming it puts the old name back in the
        // field.
        assertEquals(screen.getString(R.string.rename_document_message), message((AlertDialog) ShadowDialog.getLatestDialog()));
        button((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Scan", name.getText().toString());
        name.setText("Tax return");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        sheet.dismiss();
        idle(100);

        // The renamed folder is named after the new title plus the document extension, and still
        // holds both pages.
        File folder = new File(ScanStorage.getInstance().getDocumentsDir(), "Tax return" + MTScanDocument.DOCUMENT_DIRECTORY_EXTENSION);
        assertTrue(folder.isDirectory());
        assertFalse(made.getDocumentFile().exists());
        assertEquals(2, new MTScanDocument(folder, false).getNumberOfPages());
        // The PDF is renamed in its own folder, keeping the .pdf suffix.
        assertTrue(new File(oldPdf.getParentFile(), "Tax return.pdf").isFile());
        assertFalse(oldPdf.exists());
        assertEquals("Tax return", screen.getSupportActionBar().getTitle());

        screen.onBackPressed();
        // Passing the document screen's result back to main makes the main list show the new name.
        shadowOf(main).receiveResult(opened, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        idle(100);
        assertTrue(AppStart.shownTexts(main.findViewById(R.id.document_list_view)).contains("Tax return"));
    }

    @Test
    public void tagsAreSuggestedFromTheGlobalListAddedRemovedAndSaved() throws Exception {
        // Another document carries the Invoices tag, which reaches the global tag store once the
        // app runs.
        TestDocuments.make("Bills", 1).setTags(new String[]{"Invoices"});
        TestDocuments.make("Letter", 1);
        TagStore store = new TagStore(RuntimeEnvironment.getApplication());
        MTScanDocumentActivity screen = open("Letter");
        waitFor(() -> store.load().contains("Invoices"));

        shadowOf(screen).clickMenuItem(R.id.tags);
        idle(100);
        RecyclerView chips = screen.findViewById(R.id.tags_footer_chips_grid_view);
        assertEquals(Arrays.asList("Invoices"), AppStart.shownTexts(chips));
        chips.getChildAt(0).performClick();
        idle(100);
        RecyclerView tags = screen.findViewById(R.id.document_tags_view);
        EditText input = tags.findViewById(R.id.tag_layout_text);
        // Commas split the text into tags and spaces around them are dropped; Invoices is already
        // on the document, so it is not added a second time, leaving Invoices, Work and Home in
        // that order.
        input.setText("Work, Home,Invoices");
        idle(100);
        // Each tag now on the document is gone from the suggestion chips, leaving none.
        assertTrue(AppStart.shownTexts(chips).isEmpty());
        // Only the first three entries are checked, because the tag list also shows other text
        // after the tags.
        assertEquals(Arrays.asList("Invoices", "Work", "Home"), AppStart.shownTexts(tags).subList(0, 3));
        tags.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.tag_delete_icon).performClick();
        idle(100);
        // Removing Home at position 2 brings it back as a suggestion.
        assertEquals(Arrays.asList("Home"), AppStart.shownTexts(chips));

        shadowOf(screen).clickMenuItem(R.id.tags);
        // Closing the tag panel saves the tags to the document and to the global store.
        assertEquals(Arrays.asList("Invoices", "Work"), Arrays.asList(reread("Letter").getTags()));
        assertEquals(Arrays.asList("Invoices", "Work"), store.load());
        assertEquals(View.GONE, screen.findViewById(R.id.tags_view_container).getVisibility());
    }

    @Test
    public void thePasswordScreenLocksTheDocument() throws Exception {
        TestDocuments.make("Private", 1);
        MTScanDocumentActivity screen = open("Private");
        assertEquals("Lock Document", menu(screen).findItem(R.id.document_password).getTitle().toString());

        shadowOf(screen).clickMenuItem(R.id.document_password);
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(DocumentPasswordActivity.DOCUMENT_PASSWORD_SET_INTENT, started.intent.getStringExtra(DocumentPasswordActivity.INTENT_TYPE_KEY));
        DocumentPasswordActivity password = Robolectric.buildActivity(DocumentPasswordActivity.class, started.intent).setup().get();
        EditText field = password.findViewById(R.id.password_edit_text);
        // The same password is entered twice, the second entry confirming the first, after which
        // the password screen finishes.
        for (int i = 0; i < 2; i++) {
            field.setText("secret1");
            field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        assertTrue(password.isFinishing());
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(password).getResultIntent());
        idle(100);

        assertTrue(reread("Private").checkIfProtected());
        // The menu is rebuilt after the result, so its title shows whether the document is now
        // locked.
        assertEquals("Unlock Document", menu(screen).findItem(R.id.document_password).getTitle().toString());
    }

    /** Starts the app and opens the document from the main list, as the user taps it. */
    private MTScanDocumentActivity open(String name) throws Exception {
        main = TestDocuments.startApp();
        ListView list = main.findViewById(R.id.document_list_view);
        // Only rows that are laid out as children are searched, and every row showing the name is
        // clicked.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppStart.shownTexts(list.getChildAt(i)).contains(name)) {
                list.getChildAt(i).performClick();
            }
        }
        // Only the first activity started is taken, and it must carry the document screen's
        // request code.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MTScanDocumentActivity.REQUEST_CODE, started.requestCode);
        opened = started.intent;
        // setup() runs the activity through create, start and resume; the idle lets it load its
        // pages.
        MTScanDocumentActivity screen = Robolectric.buildActivity(MTScanDocumentActivity.class, opened).setup().get();
        idle(100);
        return screen;
    }

    /** Taps a page; returns the page preview's intent. */
    private static Intent preview(MTScanDocumentActivity screen, int position) {
        page(screen.findViewById(R.id.document_grid_view), position).performClick();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MTScanDocumentPagePreviewActivity.REQUEST_CODE, started.requestCode);
        // The tapped position travels as the selectedPage extra, and the preview opens on that
        // page.
        assertEquals(position, started.intent.getIntExtra("selectedPage", -1));
        return started.intent;
    }

    /**
     * Requires the screen to be finishing with document_deleted set, hands its result code and
     * intent to main, and expects main's list to be empty; it therefore fits only tests whose
     * deleted document was the last one.
     */
    private void assertBackOnMainWithout(MTScanDocumentActivity screen) throws Exception {
        assertTrue(screen.isFinishing());
        Intent result = shadowOf(screen).getResultIntent();
        assertTrue(result.getBooleanExtra("document_deleted", false));
        shadowOf(main).receiveResult(opened, shadowOf(screen).getResultCode(), result);
        idle(100);
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_view).getVisibility());
    }

    /** The options menu the screen builds. */
    private static Menu menu(Activity activity) {
        // A fresh menu is filled at each call, so it reflects the activity's state at that moment;
        // only onCreateOptionsMenu runs.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private static View page(RecyclerView pages, int position) {
        // Idling first lets pending layout run; a position that is not laid out has no view
        // holder, and the call then throws.
        idle(100);
        return pages.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Picks the menu item, and confirms the dialog it shows; returns the dialog's message. */
    private static String confirm(Activity activity, int menuItem) {
        shadowOf(activity).clickMenuItem(menuItem);
        // The latest dialog is assumed to be the one this menu item showed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = message(dialog);
        button(dialog, AlertDialog.BUTTON_POSITIVE);
        idle(100);
        return message;
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void button(AlertDialog dialog, int which) {
        // Idles after the click so whatever the button starts can run before the caller looks.
        dialog.getButton(which).performClick();
        idle(100);
    }

    /** A finger's tap on a button that acts on touches. */
    private static void press(View view) {
        // Down and up are both sent at (5, 5) inside the view with the same timestamp, reaching
        // views that act on touch events and not on click listeners.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, 5, 5, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        idle(500);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // One event per call, with a short idle after it so callbacks posted by the view run
        // between moves.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle(50);
    }

    private static MTScanDocument reread(String name) {
        // Builds a new document object straight from its folder, so it shows what is saved on disk
        // rather than any screen's copy.
        return new MTScanDocument(new File(ScanStorage.getInstance().getDocumentsDir(), name + MTScanDocument.DOCUMENT_DIRECTORY_EXTENSION), false);
    }

    private static boolean dark(Bitmap bitmap, int x, int y) {
        // Only the red channel is compared, against the midpoint 128.
        return Color.red(bitmap.getPixel(x, y)) < 128;
    }

    private static String read(File file) {
        try {
            // ISO-8859-1 maps each byte to one character, so a binary PDF can be searched with
            // indexOf without any decoding errors.
            return new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
        } catch (Exception e) {
            // An unreadable file counts as empty, so a polling check sees 0 matches instead of
            // throwing.
            return "";
        }
    }

    private static int count(String text, String part) {
        int count = 0;
        // The search restarts one character past each match, so overlapping matches count: "aa" in
        // "aaa" gives 2.
        for (int at = text.indexOf(part); at >= 0; at = text.indexOf(part, at + 1)) {
            count++;
        }
        return count;
    }

    private static void idle(long millis) {
        // Runs the main looper tasks that fall due while the looper clock moves ahead by millis.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds, each sleeping 20 ms of real time and idling 20 ms of looper time, so
        // the wait ends after about six seconds.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(20);
        }
        // The condition is checked once more, so a timeout fails with a plain assertion.
        assertTrue(condition.getAsBoolean());
    }
}
