/*
 * Robolectric tests run text recognition on a one-page document whose page image is drawn with two
 * large words. The document is opened from the main screen, then the OCR screen or the page
 * preview is built from the intent each screen starts. Recognition finishes off the main thread,
 * so waitForText polls until some text appears, and the tests check only that both words are
 * present. Whether "Copy All" puts the recognized text or the upgrade text on the clipboard
 * depends on a recorded purchase.
 */
package com.teltatec.scanninglibrary.android;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocumentActivity;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocumentPagePreviewActivity;
import com.teltatec.scanninglibrary.android.ocr.MTScanDocumentOCRActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import androidx.recyclerview.widget.RecyclerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Text recognition of a page: the OCR screen from the document screen, and the page preview's OCR button. */
@RunWith(RobolectricTestRunner.class)
public class OcrTest {

    @Test
    public void ocrScreenShowsThePagesWordsAndTheFreeCopyAllGivesTheUpgradeText() throws Exception {
        wordsPage("Memo");
        MTScanDocumentActivity screen = openDocument(TestDocuments.startApp());

        shadowOf(screen).clickMenuItem(R.id.ocr_text);
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        // The document screen starts the OCR screen for a result with the OCR activity's own
        // request code.
        assertEquals(MTScanDocumentOCRActivity.REQUEST_CODE, started.requestCode);
        MTScanDocumentOCRActivity ocr = Robolectric.buildActivity(MTScanDocumentOCRActivity.class, started.intent).setup().get();
        // A free user sees the upgrade header above the results.
        assertEquals(View.VISIBLE, ocr.findViewById(R.id.pro_upgrade_ocr_header).getVisibility());
        RecyclerView list = ocr.findViewById(R.id.ocr_recyclerview);
        String text = waitForText(() -> rowText(list));
        // Recognition need not be exact, only contain both drawn words.
        assertTrue(text, text.contains("INVOICE") && text.contains("PAID"));

        shadowOf(ocr).clickMenuItem(R.id.copy_all);
        // Without a purchase, Copy All puts the upgrade text on the clipboard instead of the
        // recognized text.
        assertEquals(ocr.getString(R.string.ocr_upgrade_text), clip());
    }

    @Test
    public void ocrScreenCopiesAllTheTextOncePurchased() throws Exception {
        wordsPage("Memo");
        // The purchase is recorded before start so the OCR screen opens already upgraded.
        org.solovyev.android.checkout.Billing.recordTestPurchase(RuntimeEnvironment.getApplication(), "pro_upgrade");
        MTScanDocumentActivity screen = openDocument(TestDocuments.startApp());

        shadowOf(screen).clickMenuItem(R.id.ocr_text);
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        MTScanDocumentOCRActivity ocr = Robolectric.buildActivity(MTScanDocumentOCRActivity.class, intent).setup().get();
        // Once purchased, the upgrade header is hidden.
        assertEquals(View.GONE, ocr.findViewById(R.id.pro_upgrade_ocr_header).getVisibility());
        RecyclerView list = ocr.findViewById(R.id.ocr_recyclerview);
        String text = waitForText(() -> rowText(list));

        shadowOf(ocr).clickMenuItem(R.id.copy_all);
        // With one page, the clipboard holds that page's text followed by a newline.
        assertEquals(text + "\n", clip());
    }

    @Test
    public void previewOcrButtonShowsThePagesWordsOverThePage() throws Exception {
        wordsPage("Memo");
        MTScanDocumentActivity screen = openDocument(TestDocuments.startApp());
        // The document's pages are a RecyclerView under the id document_grid_view.
        RecyclerView pages = screen.findViewById(R.id.document_grid_view);
        // The first page's view holder exists only once the grid is laid out, which openDocument's
        // idle gives it time for.
        pages.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        MTScanDocumentPagePreviewActivity preview = Robolectric.buildActivity(MTScanDocumentPagePreviewActivity.class, intent).setup().get();
        // Gives the preview time to load and show the page before OCR is requested.
        idle(200);

        preview.findViewById(R.id.ocr_button).performClick();
        TextView shown = preview.findViewById(R.id.ocr_textview);
        String text = waitForText(() -> shown.getText().toString());
        assertTrue(text, text.contains("INVOICE") && text.contains("PAID"));
        assertEquals(View.VISIBLE, shown.getVisibility());
        // The preview shows the upgrade header for a free user.
        assertEquals(View.VISIBLE, preview.findViewById(R.id.pro_upgrade_ocr_header).getVisibility());
    }

    /** A one-page document whose page carries two large black words on white. */
    private static void wordsPage(String name) {
        Application app = RuntimeEnvironment.getApplication();
        MTScanDocument document = TestDocuments.make(name, 1);
        // 800 by 1000 pixels, white, with the words at size 90 set 200 pixels apart on the
        // vertical axis, at 300 and 500, so the two lines do not overlap.
        Bitmap page = Bitmap.createBitmap(800, 1000, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(90);
        canvas.drawText("INVOICE", 100, 300, paint);
        canvas.drawText("PAID", 100, 500, paint);
        // The same bitmap is written as both the enhanced and the display image, so whichever the
        // screens read holds the words.
        for (String type : new String[]{MTScanDocument.ENHANCED_DIRECTORY_NAME, MTScanDocument.DISPLAY_DIRECTORY_NAME}) {
            document.setImageForPage(type, page, 0, 0, app);
        }
    }

    private static MTScanDocumentActivity openDocument(MTScanMainActivity main) {
        ListView list = main.findViewById(R.id.document_list_view);
        // Taps the first shown row, so the document must already be laid out in the list.
        list.getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        MTScanDocumentActivity screen = Robolectric.buildActivity(MTScanDocumentActivity.class, intent).setup().get();
        // Lets the document screen load its pages before it is used.
        idle(100);
        return screen;
    }

    private static String rowText(RecyclerView list) {
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        // Gives an empty string while row 0 is not yet bound, so waitForText keeps polling.
        return row == null ? "" : ((TextView) row.itemView.findViewById(R.id.ocr_textview)).getText().toString();
    }

    private static String clip() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first item of the primary clip; it fails if nothing has been copied.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Waits, a bounded time, for Tesseract's text to come back to the main thread. */
    private static String waitForText(Supplier<String> text) throws InterruptedException {
        // Up to 600 rounds of a 50 ms real sleep and a 50 ms looper idle, about 30 s, stopping as
        // soon as any text appears. The text is returned even if still empty, and the callers'
        // asserts decide.
        for (int i = 0; i < 600 && text.get().isEmpty(); i++) {
            Thread.sleep(50);
            idle(50);
        }
        return text.get();
    }

    private static void idle(long millis) {
        // Runs main-looper tasks due within the given time.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }
}
