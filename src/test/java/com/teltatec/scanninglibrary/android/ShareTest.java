/*
 * Robolectric tests for the share options on documents and on a selection of documents. Each test
 * makes documents with TestDocuments, opens the main list or a document screen, and opens the
 * share grid through the share menu item. It then clicks an option by its grid position and
 * inspects what gets started: usually an ACTION_CHOOSER wrapping the real intent, sometimes a
 * direct intent or a dialog. The PDF behind the stream Uri or file is read back, and checkedPdf
 * verifies its header, trailer, xref offsets and page count before pages are counted. waitFor
 * polls background PDF generation while idling the main looper.
 */
package com.teltatec.scanninglibrary.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.teltatec.jotnotlite.android.AppStart;
import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocumentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.solovyev.android.checkout.Billing;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.PaperSize;
import unnamed.ScanStorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * The stream Uris handed to other apps must carry this content authority.
     */
    private static final String AUTHORITY = "com.teltatec.jotnotlite.android.provider";
    /**
     * These are adapter positions in the share grid, which click passes straight to
     * performItemClick.
     */
    private static final int EMAIL = 0, EMAIL_MYSELF = 1, OPEN_PDF = 2, PRINT = 3, FAX = 4;

    @Test
    public void generatePdfsWritesOnePdfPagePerScannedPageAtItsPaperSize() throws Exception {
        // Two pages are made, and a paper size of 8.27 by 11.69 inches is set on the document.
        MTScanDocument document = TestDocuments.make("Two", 2);
        document.setPaperSize(new PaperSize(8.27f, 11.69f), "inches", 1);
        MTScanMainActivity main = TestDocuments.startApp();
        File pdf = new File(ScanStorage.getInstance().getPdfDir(), "Two.pdf");
        // Starting the app writes the PDF in the background. The test waits for it and then
        // deletes it, so the file checked below comes from the menu action.
        waitFor(pdf::isFile);
        assertTrue(pdf.delete());

        shadowOf(main).clickMenuItem(R.id.generate_pdfs);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof MaterialDialog && progress.isShowing());
        // The end of generation is detected by a shown text on the main screen that contains the
        // PDF directory's path.
        waitFor(() -> AppStart.shownTexts(main.getWindow().getDecorView()).toString().contains(ScanStorage.getInstance().getPdfDir().getPath()));

        assertFalse(progress.isShowing());
        String text = checkedPdf(read(pdf));
        // The pattern counts "/Type /Page" objects but not "/Type /Pages", the page-tree node, so
        // the result is 2 for two pages.
        assertEquals(2, count(text, "/Type /Page\\b(?!s)"));
        // One page is expected at 612 by 792 points, which is 8.5 by 11 inches at 72 points per
        // inch.
        assertTrue(text, text.contains("/MediaBox [0 0 612.00 792.00]"));
        // The other page is at the set size: 8.27 × 72 = 595.44 and 11.69 × 72 = 841.68 points.
        assertTrue(text, text.contains("/MediaBox [0 0 595.44 841.68]"));
        // DCTDecode means the page images are stored as JPEG data.
        assertTrue(text, text.contains("/Filter /DCTDecode"));
    }

    @Test
    public void emailSendsTheDocumentPdfWithTheSubjectTemplate() throws Exception {
        TestDocuments.make("Lease", 2);
        // The subject template uses the [DocumentName] tag, and ".pdf" is appended, giving "Scan
        // of Lease.pdf".
        prefs().edit().putString("default_email_subject_path", "Scan of [DocumentName]").commit();
        MTScanDocumentActivity screen = openDocument(TestDocuments.startApp(), 0);

        click(share(screen), EMAIL);

        Intent send = chooserTarget(screen);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("message/rfc822", send.getType());
        assertEquals("Scan of Lease.pdf", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Plain email leaves the recipients empty for the user to fill in the mail app.
        assertNull(send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(AUTHORITY, stream.getAuthority());
        assertEquals(2, count(checkedPdf(read(stream)), "/Type /Page\\b(?!s)"));
        // The read-grant flag lets the receiving app open the content Uri.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void emailPastTheLimitWarnsFirstUntilToldNotTo() throws Exception {
        MTScanDocument document = TestDocuments.make("Big", 1);
        // Trailing bytes after the JPEG's end go into the PDF as they are: an 11 MiB attachment.
        try (FileOutputStream out = new FileOutputStream(document.getPageFromIndex(MTScanDocument.ENHANCED_DIRECTORY_NAME, 0), true)) {
            // 11 × 1024 × 1024 = 11,534,336 zero bytes are appended after the JPEG data.
            out.write(new byte[11 * 1024 * 1024]);
        }
        MTScanDocumentActivity screen = openDocument(TestDocuments.startApp(), 0);

        click(share(screen), EMAIL);
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        String message = ((TextView) warning.findViewById(R.id.support_dialog_message)).getText().toString();
        // The warning text must mention the size in MiB, 11.
        assertTrue(message, message.contains("11"));
        // While the warning is up, nothing has been started yet.
        assertNull(shadowOf(screen).getNextStartedActivity());
        ((CheckBox) warning.findViewById(R.id.support_dialog_checkbox)).setChecked(true);
        // With the checkbox ticked, confirming goes on to the email chooser.
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("message/rfc822", chooserTarget(screen).getType());

        // The second email shows no warning and goes straight to the chooser, because the ticked
        // box was remembered.
        click(share(screen), EMAIL);
        assertEquals("message/rfc822", chooserTarget(screen).getType());
    }

    @Test
    public void openInSendsTheSelectedPagesAsAPdfThroughTheFileProvider() throws Exception {
        TestDocuments.make("Invoice", 2).setPaperSize(new PaperSize(8.27f, 11.69f), "inches", 1);
        MTScanDocumentActivity screen = openDocument(TestDocuments.startApp(), 0);
        RecyclerView pages = screen.findViewById(R.id.document_grid_view);
        // Idling lets the RecyclerView lay out its holders, so position 1 has a view holder to
        // long-click.
        ShadowLooper.idleMainLooper();
        // A long-click selects page 1 alone, so the exported PDF below has one page.
        pages.findViewHolderForAdapterPosition(1).itemView.performLongClick();

        click(share(screen), OPEN_PDF);

        Intent send = chooserTarget(screen);
        assertEquals("application/pdf", send.getType());
        assertEquals("Invoice", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(AUTHORITY, stream.getAuthority());
        assertTrue(stream.getPath(), stream.getPath().endsWith("/Invoice.pdf"));
        String pdf = checkedPdf(read(stream));
        assertEquals(1, count(pdf, "/Type /Page\\b(?!s)"));
        // The single exported page is expected at 595.44 by 841.68 points, the size set on the
        // document above.
        assertTrue(pdf, pdf.contains("/MediaBox [0 0 595.44 841.68]"));
    }

    @Test
    public void faxGoesToTheFaxAppOrElseItsStorePage() throws Exception {
        TestDocuments.make("Form", 1);
        MTScanDocumentActivity screen = openDocument(TestDocuments.startApp(), 0);
        // At first only the store can resolve this intent; no app answers the fax package.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.teltatec.jotnotfax.android"));
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(market, resolveInfo("com.android.vending"));

        click(share(screen), FAX);
        Intent store = shadowOf(screen).getNextStartedActivity();
        // With no fax app present, FAX opens the store page for that package, with the same data
        // Uri.
        assertEquals(market.getData(), store.getData());

        // Once a resolver exists for ACTION_SEND to the fax package, FAX sends the PDF to it
        // directly, without a chooser.
        Intent fax = new Intent(Intent.ACTION_SEND).setPackage("com.teltatec.jotnotfax.android").setType("application/pdf");
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(fax, resolveInfo("com.teltatec.jotnotfax.android"));
        click(share(screen), FAX);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.teltatec.jotnotfax.android", sent.getPackage());
        assertEquals("application/pdf", sent.getType());
        checkedPdf(read(sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)));
    }

    @Test
    public void printOfAProtectedDocumentAsksForItsPassword() throws Exception {
        TestDocuments.make("Secret", 1).setDocumentPassword("pw1");
        MTScanDocumentActivity screen = openDocument(TestDocuments.startApp(), 0);
        // The printed PDF is expected in the temp directory under the document's name.
        File printed = new File(ScanStorage.getInstance().getTempDir(), "Secret.pdf");

        click(share(screen), PRINT);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        EditText password = ask.findViewById(R.id.print_password_text);
        password.setText("wrong");
        // A wrong password keeps the dialog open, clears the field and writes no file.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(ask.isShowing());
        assertEquals("", password.getText().toString());
        assertFalse(printed.exists());

        password.setText("pw1");
        // The correct password closes the dialog and writes a one-page PDF.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(ask.isShowing());
        assertEquals(1, count(checkedPdf(read(printed)), "/Type /Page\\b(?!s)"));
    }

    @Test
    public void emailMyselfStaysBehindTheProGateUnpaid() throws Exception {
        TestDocuments.make("Memo", 1);
        MTScanDocumentActivity screen = openDocument(TestDocuments.startApp(), 0);

        Dialog sheet = share(screen);
        // Without a recorded purchase, email-myself is gated.
        click(sheet, EMAIL_MYSELF);

        // The sheet stays open and nothing is started. The latest dialog shows the
        // purchase_unavailable text, and no address is stored.
        assertTrue(sheet.isShowing());
        assertNull(shadowOf(screen).getNextStartedActivity());
        TextView shown = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(screen.getString(R.string.purchase_unavailable), shown.getText().toString());
        assertEquals("", prefs().getString("email", ""));
    }

    @Test
    public void emailMyselfAfterThePurchaseAsksForTheAddressOnce() throws Exception {
        TestDocuments.make("Memo", 1);
        // The purchase is recorded before the app starts, which lets email-myself through the
        // gate.
        Billing.recordTestPurchase(RuntimeEnvironment.getApplication(), "pro_upgrade");
        MTScanDocumentActivity screen = openDocument(TestDocuments.startApp(), 0);

        click(share(screen), EMAIL_MYSELF);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.user_email)).setText("not an address");
        Button confirm = ask.getButton(AlertDialog.BUTTON_POSITIVE);
        confirm.performClick();
        // An invalid address keeps the dialog open. A valid one is stored under "email" and
        // becomes the sole EXTRA_EMAIL.
        assertTrue(ask.isShowing());
        ((EditText) ask.findViewById(R.id.user_email)).setText("me@example.org");
        confirm.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("me@example.org", prefs().getString("email", ""));
        assertArrayEquals(new String[]{"me@example.org"}, chooserTarget(screen).getStringArrayExtra(Intent.EXTRA_EMAIL));

        click(share(screen), EMAIL_MYSELF);
        // The second time, no new address dialog is on top; the stored address is reused, and the
        // subject is just the PDF name.
        assertTrue(ShadowDialog.getLatestDialog() != ask);
        Intent send = chooserTarget(screen);
        assertArrayEquals(new String[]{"me@example.org"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Memo.pdf", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void selectionSharesEveryChosenDocument() throws Exception {
        TestDocuments.make("Alpha", 1);
        TestDocuments.make("Beta", 2);
        MTScanMainActivity main = TestDocuments.startApp();
        ListView list = main.findViewById(R.id.document_list_view);
        // The long-click starts selection on the first row, and the plain click adds the second
        // row.
        row(list, 0).performLongClick();
        row(list, 1).performClick();

        shadowOf(main).clickMenuItem(R.id.share);
        Dialog sheet = ShadowDialog.getLatestDialog();
        GridView options = sheet.findViewById(R.id.share_grid_view);
        // Print is disabled in the grid when several documents are selected.
        assertFalse(options.getAdapter().getView(PRINT, null, options).isEnabled());
        click(sheet, OPEN_PDF);

        Intent send = chooserTarget(main);
        // Several documents go out as ACTION_SEND_MULTIPLE with one PDF Uri per document: 1 + 2 =
        // 3 pages in all.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("application/pdf", send.getType());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(2, streams.size());
        int pages = 0;
        for (Uri uri : streams) {
            pages += count(checkedPdf(read(uri)), "/Type /Page\\b(?!s)");
        }
        assertEquals(3, pages);
        String subject = send.getStringExtra(Intent.EXTRA_SUBJECT);
        // The subject must end with the plural suffix formatted for a quantity of 1.
        assertTrue(subject, subject.endsWith(main.getResources().getQuantityString(R.plurals.multiple_attachments_suffix, 1, 1)));
    }

    // ---------------------------------------------------------------------------------------------

    private static android.content.SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE, the same file the settings tests use.
        return RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0);
    }

    private static android.view.View row(ListView list, int position) {
        // The attached child showing that position is preferred, so clicks go through the list's
        // real row. A fresh getView is used only when no child is attached for it.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getPositionForView(list.getChildAt(i)) == position) {
                return list.getChildAt(i);
            }
        }
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps the document's row and opens the screen the list starts for it. */
    private static MTScanDocumentActivity openDocument(MTScanMainActivity main, int position) {
        // Clicking the row makes the main screen start the document screen, which is built from
        // that intent and then idled so its grid fills.
        row(main.findViewById(R.id.document_list_view), position).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        MTScanDocumentActivity screen = Robolectric.buildActivity(MTScanDocumentActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    private static Dialog share(Activity screen) {
        // The sheet must be showing, or the caller's option clicks would hit a stale dialog.
        shadowOf(screen).clickMenuItem(R.id.share);
        ShadowLooper.idleMainLooper();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        return sheet;
    }

    private static void click(Dialog sheet, int option) {
        GridView options = sheet.findViewById(R.id.share_grid_view);
        // The option's view is built fresh from the adapter and passed with its position and id 0.
        // Idling runs whatever the click posts.
        options.performItemClick(options.getAdapter().getView(option, null, options), option, 0);
        ShadowLooper.idleMainLooper();
    }

    private static Intent chooserTarget(Activity activity) {
        // The next started activity must be a chooser; the intent it wraps is returned.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    private static ResolveInfo resolveInfo(String packageName) {
        // The ResolveInfo is minimal, with only a package and an activity name, which is enough
        // for the shadow package manager to resolve the intent.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        return info;
    }

    private static byte[] read(Object source) throws Exception {
        // A Uri is read through the ContentResolver, as a receiving app would; anything else must
        // be a File. transferTo reads to the end.
        try (InputStream in = source instanceof Uri
                ? RuntimeEnvironment.getApplication().getContentResolver().openInputStream((Uri) source)
                : new java.io.FileInputStream((File) source)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /** The PDF as Latin-1 text, after checking its header, its trailer and every xref offset. */
    private static String checkedPdf(byte[] bytes) {
        // Latin-1 maps each byte to one char, so string indexes equal byte offsets and the xref
        // offsets can be checked with startsWith.
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF-1.4"));
        assertTrue(text.endsWith("%%EOF\n"));
        // The number after startxref must sit right before the final %%EOF line, and it must point
        // at "xref\n0 ".
        Matcher start = Pattern.compile("startxref\n(\\d+)\n%%EOF\n$").matcher(text);
        assertTrue(start.find());
        int xref = Integer.parseInt(start.group(1));
        assertTrue(text.startsWith("xref\n0 ", xref));
        // Only in-use entries, ending in " n ", match. The free entry 0 is skipped, so the entries
        // are checked in order against objects 1, 2, 3 and so on.
        Matcher entry = Pattern.compile("(\\d{10}) 00000 n \n").matcher(text.substring(xref));
        int object = 1;
        while (entry.find()) {
            assertTrue(text.startsWith(object++ + " 0 obj\n", Integer.parseInt(entry.group(1))));
        }
        // The first /Count in the file must equal the number of page objects.
        Matcher kids = Pattern.compile("/Count (\\d+)").matcher(text);
        assertTrue(kids.find());
        assertEquals(Integer.parseInt(kids.group(1)), count(text, "/Type /Page\\b(?!s)"));
        return text;
    }

    private static int count(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        int n = 0;
        // Matches do not overlap, and an empty text gives 0.
        while (m.find()) {
            n++;
        }
        return n;
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The loop makes up to 500 tries 20 ms apart, about 10 seconds, and idles the main looper
        // each round so posted results arrive.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // If the condition never held, the final check fails the test instead of returning
        // silently.
        assertTrue(condition.getAsBoolean());
    }
}
