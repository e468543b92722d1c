/*
 * Drives the fax entry activity and the debug info screen under Robolectric on a phone-sized
 * screen. The tests follow screens one at a time. next() polls the main looper until an activity
 * starts the expected class, then checks the request code, stores the intent in lastStarted and
 * builds the started screen from it. press() taps views, and deliver() hands a finished screen's
 * result back to the fax entry. The three tests cover an imported fax image becoming a new
 * document or the camera opening, a document request returning the document screen's result, and
 * the debug screen listing the sizes it was given.
 */
package com.teltatec.scanninglibrary.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltatec.jotnotlite.android.AppStart;
import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.camera_controls.DebugInfoActivity;
import com.teltatec.scanninglibrary.android.camera_controls.ScannerCamera2Activity;
import com.teltatec.scanninglibrary.android.camera_controls.ScannerCameraActivity;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocumentActivity;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocumentPagePreviewActivity;
import com.teltatec.scanninglibrary.android.filter_controls.FilterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import unnamed.ScanStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FaxDebugTest {

    /** The intent of the screen next() opened last. */
    private static Intent lastStarted;

    @Before
    public void phone() {
        // A 360x740dp xxhdpi screen, so layouts inflate with phone dimensions before each test.
        RuntimeEnvironment.setQualifiers("w360dp-h740dp-xxhdpi");
        AppStart.warmUpGraphics();
        TestDocuments.grantPermissions();
    }

    @Test
    public void faxAppImageEndsInADocumentOrTheCameraOpens() throws Exception {
        // The 400x520 JPEG's width is checked at the end to show the stored original keeps the
        // imported pixels.
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "fax.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            TestDocuments.page(400, 520).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // An existing document and the temp folder path are taken first, so the test can see the
        // fax entry remove both.
        File old = TestDocuments.make("Old", 1).getDocumentFile();
        File temp = ScanStorage.getInstance().getTempDir();
        Activity intercept = Robolectric.buildActivity(JotNotFaxInterceptActivity.class, faxIntent()
                .putExtra("from_fax", true).putExtra("image_import", true).putExtra("image_uri", Uri.fromFile(image).toString())).setup().get();
        // The fax entry clears the documents and the temp folder left from before.
        waitFor(() -> !old.exists() && !temp.exists());

        // Request code 2222 is the same code the fax entry uses for the camera further down.
        CornerSelectionActivity crop = next(intercept, CornerSelectionActivity.class, 2222);
        assertTrue(crop.getIntent().getBooleanExtra("fax_image", false));
        // The arrow may not be enabled straight after setup, and a press before then would do
        // nothing, so the test polls first.
        waitFor(() -> crop.findViewById(R.id.front_arrow).isEnabled());
        press(crop.findViewById(R.id.front_arrow));
        FilterActivity filter = next(crop, FilterActivity.class, 3333);
        waitFor(() -> filter.findViewById(R.id.check_view).isEnabled());
        press(filter.findViewById(R.id.check_view));
        // This app is not the fax app, so the filter screen opens the new document itself.
        MTScanDocumentActivity opened = next(filter, MTScanDocumentActivity.class, -1);
        // The document is reopened from its folder, so the page count and image come from disk.
        MTScanDocument document = new MTScanDocument(ScannerIntentHelper.getDocumentFromIntent(opened.getIntent()).getDocumentFile(), false);
        assertEquals(1, document.getNumberOfPages());
        File original = document.getPageImageFile("Original", 0);
        // The original page image can appear after the screen opens, so the test polls for the
        // file before decoding it.
        waitFor(original::isFile);
        assertEquals(400, BitmapFactory.decodeFile(original.getPath()).getWidth());

        // Without an image the fax app gets the camera; without either extra nothing opens.
        Activity camera = Robolectric.buildActivity(JotNotFaxInterceptActivity.class, faxIntent().putExtra("from_fax", true)).setup().get();
        // Only from_fax, with no image extras, leads to the camera screen with code 2222.
        assertEquals(ScannerCameraActivity.class.getName(), startedFor(camera, 2222).getComponent().getClassName());
        // This is cleared so the leftover start cannot be mistaken for something the next activity
        // starts.
        shadowOf(camera).clearNextStartedActivities();
        Activity idle = Robolectric.buildActivity(JotNotFaxInterceptActivity.class, faxIntent()).setup().get();
        // With neither extra the fax entry starts nothing at all.
        assertNull(shadowOf(idle).getNextStartedActivity());
    }

    @Test
    public void documentRequestReturnsTheDocumentScreensResult() throws Exception {
        MTScanDocument document = TestDocuments.make("Fax", 1);
        Intent request = faxIntent().putExtra("document_request", true);
        ScannerIntentHelper.putDocumentExtra(request, document);
        ActivityController<JotNotFaxInterceptActivity> controller = Robolectric.buildActivity(JotNotFaxInterceptActivity.class, request).setup();
        JotNotFaxInterceptActivity intercept = controller.get();

        MTScanDocumentActivity screen = next(intercept, MTScanDocumentActivity.class, 3214);
        // Kept because the next call to next() overwrites lastStarted with the preview's intent,
        // and deliver() needs the document screen's intent.
        Intent documentIntent = lastStarted;
        assertTrue(screen.getIntent().getBooleanExtra("from_fax", false));
        RecyclerView pages = screen.findViewById(R.id.document_grid_view);
        // Sleeping and idling lets the RecyclerView lay out and bind row 0; before that
        // findViewHolderForAdapterPosition(0) can return null.
        idle(100);
        pages.findViewHolderForAdapterPosition(0).itemView.performClick();
        MTScanDocumentPagePreviewActivity preview = next(screen, MTScanDocumentPagePreviewActivity.class, 8877);
        // Going back from the preview sets the result that is then fed to the document screen.
        preview.onBackPressed();
        // The page preview's result goes through the document screen back to the fax app.
        shadowOf(screen).receiveResult(lastStarted, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        assertTrue(screen.isFinishing());
        deliver(controller, documentIntent, screen);
        assertTrue(intercept.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(intercept).getResultCode());
        // The preview was opened for page 0, so updated_index is 0; the default of -1 would mean
        // the extra is missing.
        assertEquals(0, shadowOf(intercept).getResultIntent().getIntExtra("updated_index", -1));

        // Leaving the document screen cancels the request.
        controller = Robolectric.buildActivity(JotNotFaxInterceptActivity.class, request).setup();
        screen = next(controller.get(), MTScanDocumentActivity.class, 3214);
        screen.onBackPressed();
        // lastStarted is still the document screen's intent here, because next() last ran for that
        // screen.
        deliver(controller, lastStarted, screen);
        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
    }

    @Test
    public void debugScreenShowsTheSizesItWasGiven() {
        // The static list is what the camera 2 path of the debug screen prints; it is set before
        // the screen is built.
        ScannerCamera2Activity.availableSizes = new Size[]{new Size(4032, 3024), new Size(1920, 1080)};
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DebugInfoActivity.class)
                .putExtra("camera_name", "Camera 2").putExtra("preview_width", "1440").putExtra("preview_height", "1080")
                .putExtra("screen_width", "1080").putExtra("screen_height", "2220").putExtra("picture_width", "4032");
        DebugInfoActivity debug = Robolectric.buildActivity(DebugInfoActivity.class, intent).setup().get();

        assertEquals("1440 1080 1080 2220 4032", text(debug, R.id.previewWidthText) + " " + text(debug, R.id.previewHeightText) + " "
                + text(debug, R.id.screenWidthText) + " " + text(debug, R.id.screenHeightText) + " " + text(debug, R.id.pictureWidthText));
        assertEquals("Camera 2", debug.getSupportActionBar().getTitle().toString());
        // Each size becomes "Size: n  width: w  height: h  " and a newline, numbered from 1 in
        // array order.
        String sizes = "Size: 1  width: 4032  height: 3024  \nSize: 2  width: 1920  height: 1080  \n";
        assertEquals(sizes, text(debug, R.id.previewSizesText));
        assertEquals(sizes, text(debug, R.id.pictureSizesText));

        // The camera 1 screen's sizes come only from its extras.
        DebugInfoActivity camera1 = Robolectric.buildActivity(DebugInfoActivity.class, new Intent(intent).putExtra("camera_1", true)).setup().get();
        // 4032 being absent shows the static camera 2 list is not read on this path.
        assertFalse(text(camera1, R.id.previewSizesText).contains("4032"));
        assertEquals("1440", text(camera1, R.id.previewWidthText));
    }

    private static Intent faxIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), JotNotFaxInterceptActivity.class);
    }

    /** The screen finished with its result, and the fax entry comes back to the front with it. */
    private static void deliver(ActivityController<JotNotFaxInterceptActivity> controller, Intent started, Activity finished) {
        // Pausing first and resuming after delivery matches the Android order, where
        // onActivityResult arrives before onResume.
        controller.pause();
        shadowOf(controller.get()).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        controller.resume();
        // Runs anything the fax entry posted while handling the result, such as finishing.
        ShadowLooper.idleMainLooper();
    }

    private static Intent startedFor(Activity from, int requestCode) {
        // Pops the next start-for-result record; a different request code fails the test here.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    private static String text(Activity activity, int id) {
        // The cast assumes every id passed in belongs to a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits until `from` starts cls (with requestCode; -1 for startActivity), then opens that screen. */
    private static <T extends Activity> T next(Activity from, Class<T> cls, int requestCode) throws InterruptedException {
        // Only the head of the started queue is checked, so an unrelated start ahead of cls makes
        // the wait time out.
        waitFor(() -> shadowOf(from).peekNextStartedActivityForResult() != null
                && cls.getName().equals(shadowOf(from).peekNextStartedActivityForResult().intent.getComponent().getClassName()));
        lastStarted = startedFor(from, requestCode);
        // The queue is emptied so later peeks see only starts made after this point.
        shadowOf(from).clearNextStartedActivities();
        T activity = Robolectric.buildActivity(cls, lastStarted).setup().get();
        // Lets work posted during the new screen's create and resume run before the test touches
        // it.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void press(View view) {
        long now = SystemClock.uptimeMillis();
        // A real DOWN then UP at (1,1), 50 ms apart, inside the view's bounds, so views that react
        // to touch handling and not only to performClick see a full tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    private static void idle(int millis) throws InterruptedException {
        // The real sleep gives background threads time, then the looper's clock moves forward by
        // the same amount.
        Thread.sleep(millis);
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 seconds, before the final check fails with the
        // condition still false.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
