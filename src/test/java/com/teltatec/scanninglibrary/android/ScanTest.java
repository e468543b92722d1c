/*
 * Robolectric tests that drive the scanning flow end to end. A synthetic page is drawn, warped by
 * a perspective matrix onto a dark table and saved as a JPEG. That photo is then fed through the
 * camera, import, share or open-document screens into the crop screen, the filter screen and a
 * saved document. Helpers move from screen to screen by taking the intent an activity started,
 * checking its request code and building the next activity from it. waitFor polls while advancing
 * the main looper. QUAD and the 720x820 photo size tie the drawn photo to the corner assertions.
 */
package com.teltatec.scanninglibrary.android;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import com.teltatec.jotnotlite.android.AppStart;
import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.camera_controls.ScannerCamera2Activity;
import com.teltatec.scanninglibrary.android.camera_controls.ScannerCameraActivity;
import com.teltatec.scanninglibrary.android.crop_utils.CropLayout;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocumentActivity;
import com.teltatec.scanninglibrary.android.filter_controls.FilterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import unnamed.ContourPoint;
import unnamed.ScanStorage;
import unnamed.ScannerUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric supplies the Android framework, so each test runs the real activities in one JVM,
 * and files go to the application's cache dir.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    /** The page's corners in the photo: top left, top right, bottom right, bottom left. */
    private static final float[] QUAD = {130, 150, 560, 120, 600, 760, 100, 750};

    /** The upright page: near white, left-aligned lines of text of two lengths, a red line under them. */
    private static Bitmap page() {
        // 340x440 is the ratio 0.773, the same as Letter's 8.5/11, which is why the first test
        // expects an 11-inch page height.
        Bitmap page = Bitmap.createBitmap(340, 440, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        // The near-white background at grey 235 gives detection a strong edge against the table's
        // colour of about 36.
        canvas.drawColor(Color.rgb(235, 235, 235));
        Paint paint = new Paint();
        // Six black bars 10 px high at y 60, 100, …, 260; bars for even i run to x 280 and bars
        // for odd i to 160, so a turned or mirrored page would not match the upright page.
        for (int i = 0; i < 6; i++) canvas.drawRect(40, 60 + i * 40, i % 2 == 0 ? 280 : 160, 70 + i * 40, paint);
        paint.setColor(Color.rgb(210, 30, 30));
        // The red line spans y 330 to 340; the filter test samples it at height*335/440, the
        // line's middle.
        canvas.drawRect(40, 330, 300, 340, paint);
        return page;
    }

    /** A photo of the page: the light quadrilateral on a dark table, as a JPEG file. */
    private static File photo() throws Exception {
        // The width and height here are the divisors assertCorners uses to turn QUAD into
        // fractions, so they must change together.
        Bitmap photo = Bitmap.createBitmap(720, 820, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.rgb(40, 35, 30));
        Matrix matrix = new Matrix();
        // Maps the page's corners in the same order as QUAD, so page (0,0) lands at (130,150) and
        // page (340,440) lands at (600,760).
        matrix.setPolyToPoly(new float[]{0, 0, 340, 0, 340, 440, 0, 440}, 0, QUAD, 0, 4);
        canvas.drawBitmap(page(), matrix, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        // A fixed name, so each call overwrites the same file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /**
     * Runs before each test, so every screen is built at this size.
     */
    @Before
    public void phone() {
        // A phone's screen: the crop screen shows the photo at its size, and detection runs on that.
        RuntimeEnvironment.setQualifiers("w360dp-h740dp-xxhdpi");
        // Called once the qualifiers are set and before any test starts an activity.
        AppStart.warmUpGraphics();
    }

    @Test
    public void importedPhotoBecomesANewDocumentOfTheUprightPage() throws Exception {
        File photo = photo();
        MTScanMainActivity main = TestDocuments.startApp();
        main.findViewById(R.id.camera_option).performClick();
        // 1235 is the request code the main screen starts the camera with; next fails if it
        // differs.
        ScannerCameraActivity camera = next(main, ScannerCameraActivity.class, 1235);
        CornerSelectionActivity crop = pick(camera, photo);
        assertCorners(crop);
        File dir = confirm(crop);

        // Reopens the saved folder from disk, so the checks read what was written rather than what
        // the screens held.
        MTScanDocument saved = new MTScanDocument(dir, false);
        assertEquals(1, saved.getNumberOfPages());
        assertTrue(new File(dir, "index.json").isFile());
        // Polled rather than asserted once, since confirm returns as soon as the document screen
        // starts.
        for (String type : new String[]{"Original", "Enhanced", "Display", "Preview"}) waitFor(saved.getPageImageFile(type, 0)::isFile);
        // The Original image keeps the photo's full 720 px width, uncropped.
        assertEquals(720, BitmapFactory.decodeFile(saved.getPageImageFile("Original", 0).getPath()).getWidth());
        assertUpright(page(), saved.getPageImageFile("Enhanced", 0));
        // AUTO, the default page size, takes Letter from the page's ratio.
        assertEquals(11f, saved.getPageSize(0).height, 0.01);
        // Assumes the counter starts below 1 on a fresh start; importing a photo into a new
        // document raises it to 1.
        assertEquals(1, main.getSharedPreferences("preferences", 0).getInt("scanned_documents", 0));
    }

    @Test
    public void photoTakenWithTheShutterBecomesANewDocumentOfTheUprightPage() throws Exception {
        // The back camera's sensor lies a quarter turn left of the upright phone.
        Bitmap photo = BitmapFactory.decodeFile(photo().getPath());
        Matrix sensor = new Matrix();
        // Turns the 720x820 photo into an 820x720 one; assertCorners still expects fractions of
        // 720x820, so the app has to turn it back.
        sensor.postRotate(-90);
        File taken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "taken.jpg");
        try (FileOutputStream out = new FileOutputStream(taken)) {
            Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), sensor, true).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The shutter's capture uses this file; it is cleared in finally so later tests in the
        // same JVM don't see it.
        System.setProperty("camera.picture", taken.getPath());
        try {
            MTScanMainActivity main = TestDocuments.startApp();
            main.findViewById(R.id.camera_option).performClick();
            ScannerCameraActivity camera = next(main, ScannerCameraActivity.class, 1235);
            camera.findViewById(R.id.camera_button).performClick();
            // -1 because the camera opens the crop screen with startActivity, not for a result.
            CornerSelectionActivity crop = next(camera, CornerSelectionActivity.class, -1);
            assertCorners(crop);
            MTScanDocument saved = new MTScanDocument(confirm(crop), false);
            assertEquals(1, saved.getNumberOfPages());
            assertUpright(page(), saved.getPageImageFile("Enhanced", 0));
        } finally {
            System.clearProperty("camera.picture");
        }
    }

    @Test
    public void cameraOpensAgainWhenTheUserComesBackFromTheCropScreenOfAnImportedPhoto() throws Exception {
        File photo = photo();
        System.setProperty("camera.picture", photo.getPath());
        try {
            MTScanMainActivity main = TestDocuments.startApp();
            main.findViewById(R.id.camera_option).performClick();
            ScannerCameraActivity camera = next(main, ScannerCameraActivity.class, 1235);
            Instrumentation screen = InstrumentationRegistry.getInstrumentation();
            // Paused first, as when the system picker covers the camera.
            screen.callActivityOnPause(camera);
            pick(camera, photo);
            // Resumed with the result, covered by the crop screen, then back from it.
            screen.callActivityOnResume(camera);
            screen.callActivityOnPause(camera);
            screen.callActivityOnResume(camera);
            // The shutter still leads to the crop screen only if the camera reopened after the two
            // resumes.
            camera.findViewById(R.id.camera_button).performClick();
            next(camera, CornerSelectionActivity.class, -1);
        } finally {
            System.clearProperty("camera.picture");
        }
    }

    @Test
    public void sharedPhotoIsCroppedAtItsCornersToTheChosenSizeAndFiltered() throws Exception {
        File photo = photo();
        TestDocuments.grantPermissions();
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        // Both SEND and VIEW of a JPEG must resolve to the crop screen.
        assertEquals(CornerSelectionActivity.class.getName(), resolve(share));
        assertEquals(CornerSelectionActivity.class.getName(), resolve(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(photo), "image/jpeg")));
        // setup runs the lifecycle up to resume with the share intent as its launch intent.
        CornerSelectionActivity crop = Robolectric.buildActivity(CornerSelectionActivity.class, share).setup().get();
        assertCorners(crop);

        // On the photo itself the corners are found within two pixels of the 8x reduced copy detection runs on.
        ArrayList<PointF> found = new ArrayList<>();
        // Scaling each point by 8 returns it to photo pixels; for example, a detected (16.25,
        // 18.75) becomes (130, 150).
        for (Object point : ScannerUtils.detectDocumentCorners(BitmapFactory.decodeFile(photo.getPath()), null)) {
            found.add(new PointF((float) ((ContourPoint) point).x * 8, (float) ((ContourPoint) point).y * 8));
        }
        // Reorders the points into QUAD's order (top left, top right, bottom right, bottom left)
        // before comparing them index by index.
        found = ScannerUtils.orderCorners(found);
        for (int i = 0; i < 4; i++) {
            // The tolerance of 16 photo pixels is two pixels at the 8x reduced scale.
            assertEquals(found.toString(), QUAD[2 * i], found.get(i).x, 16);
            assertEquals(found.toString(), QUAD[2 * i + 1], found.get(i).y, 16);
        }

        // A corner dragged past the image's edge stops there; the crop toggle selects the whole
        // image, then the detected corners again, and shows which it holds.
        CropLayout cropLayout = crop.findViewById(R.id.crop_layout);
        // Corners taken with false are in the layout's own coordinates, the same ones drag's touch
        // points use.
        PointF topLeft = cropLayout.getCorners(false).get(0);
        drag(cropLayout, topLeft.x, topLeft.y, topLeft.x - 500, topLeft.y + 20);
        // x is clamped at 0 while the 20 px vertical move is kept.
        assertEquals(new PointF(0, topLeft.y + 20), cropLayout.getCorners(false).get(0));
        ImageView toggle = crop.findViewById(R.id.crop_toggle);
        toggle.performClick();
        // Index 2 is the bottom right corner, at (1,1) as a fraction once the whole image is
        // selected.
        assertEquals(new PointF(1, 1), cropLayout.getCorners(true).get(2));
        assertEquals(R.drawable.ic_crop_off, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        toggle.performClick();
        assertCorners(crop);
        assertEquals(R.drawable.ic_mtscan_crop, shadowOf(toggle.getDrawable()).getCreatedFromResId());

        press(crop.findViewById(R.id.page_size));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();
        assertEquals("Legal", ((TextView) crop.findViewById(R.id.page_size)).getText().toString());
        press(crop.findViewById(R.id.front_arrow));
        FilterActivity filter = next(crop, FilterActivity.class, 3333);
        Bitmap shown = apply(filter, null);
        // Legal is 8.5 by 14 inches, a width-to-height ratio of about 0.607.
        assertEquals(8.5 / 14, shown.getWidth() / (double) shown.getHeight(), 0.01);

        // Photo levels run from darkest to lightest.
        GridView levels = filter.findViewById(R.id.filter_grid_view);
        // The grid's children 0 and 4 are taken as the darkest and lightest levels; their mean
        // grey must differ by more than 20.
        double darkest = mean(apply(filter, levels.getChildAt(0))), lightest = mean(apply(filter, levels.getChildAt(4)));
        assertTrue(darkest + " < " + lightest, darkest + 20 < lightest);
        assertTwoTone(apply(filter, filter.findViewById(R.id.black_white_selection_container)));
        shown = apply(filter, filter.findViewById(R.id.color_selection_container));
        // At the image's middle column and the red line's row, so after the colour filter red must
        // still exceed green by over 80.
        int line = shown.getPixel(shown.getWidth() / 2, shown.getHeight() * 335 / 440);
        assertTrue(Integer.toHexString(line), Color.red(line) > Color.green(line) + 80);
    }

    @Test
    public void aPageAddedToAnOpenDocumentIsAppendedTurnedAsTheUserTurnedIt() throws Exception {
        File photo = photo();
        // Keeps the existing page's id to show that adding a page leaves it first.
        String first = TestDocuments.make("Receipt", 1).getPageId(0);
        MTScanMainActivity main = TestDocuments.startApp();
        // Read before the scan, since only a new document may raise it.
        int scans = main.getSharedPreferences("preferences", 0).getInt("scanned_documents", 0);
        ((ListView) main.findViewById(R.id.document_list_view)).getChildAt(0).performClick();
        MTScanDocumentActivity document = next(main, MTScanDocumentActivity.class, MTScanDocumentActivity.REQUEST_CODE);
        document.findViewById(R.id.camera_option).performClick();
        CornerSelectionActivity crop = pick(next(document, ScannerCameraActivity.class, 1235), photo);
        assertCorners(crop);
        press(crop.findViewById(R.id.rotate_right));
        MTScanDocument saved = new MTScanDocument(confirm(crop), false);
        assertEquals(2, saved.getNumberOfPages());
        assertEquals(first, saved.getPageId(0));
        Matrix clockwise = new Matrix();
        clockwise.postRotate(90);
        Bitmap page = page();
        // The page turned a quarter clockwise is 440x340, matching how rotate_right was pressed.
        assertUpright(Bitmap.createBitmap(page, 0, 0, page.getWidth(), page.getHeight(), clockwise, true), saved.getPageImageFile("Enhanced", 1));
        // Only a new document counts as a scan.
        assertEquals(scans, main.getSharedPreferences("preferences", 0).getInt("scanned_documents", 0));
    }

    @Test
    public void aFileThatIsNoImageShowsTheImportError() throws Exception {
        File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        Files.write(text.toPath(), "not an image".getBytes());
        MTScanMainActivity main = TestDocuments.startApp();
        // With these flags set, the camera option opens ScannerCamera2Activity instead.
        main.getSharedPreferences("preferences", 0).edit().putBoolean("used_camera", true).putBoolean("uses_camera_2", true).commit();
        main.findViewById(R.id.camera_option).performClick();
        // pick returns null for a name not ending in .jpg, without waiting for a crop screen.
        assertNull(pick(next(main, ScannerCamera2Activity.class, 1235), text));
        assertTrue(dialogTexts().contains("Unable to import this image."));

        // The JPEG type is declared, but the content is text, so the error must come from
        // decoding.
        CornerSelectionActivity crop = Robolectric.buildActivity(CornerSelectionActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(text), "image/jpeg")).setup().get();
        waitFor(() -> dialogTexts().contains("Unable to import this image."));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(crop.isFinishing());
    }

    @Test
    public void deniedPermissionsShowWhyTheyAreNeeded() throws Exception {
        // Started through the launcher, so permissions are not granted beforehand and the first
        // click asks for them.
        MTScanMainActivity main = (MTScanMainActivity) AppStart.startLauncher();
        main.findViewById(R.id.camera_option).performClick();
        deny(main);
        assertTrue(dialogTexts().contains("The app needs access to storage to save, open and import your documents."));

        // With storage granted, the camera screen's last request is the camera permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ScannerCameraActivity camera = Robolectric.buildActivity(ScannerCameraActivity.class).setup().get();
        deny(camera);
        assertTrue(dialogTexts().contains("The app needs access to the camera to scan documents."));
        assertFalse(camera.findViewById(R.id.camera_button).isEnabled());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CornerSelectionActivity crop = Robolectric.buildActivity(CornerSelectionActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(photo()), "image/jpeg")).setup().get();
        deny(crop);
        assertTrue(dialogTexts().contains(ScannerErrorHandler.Errors.PERMISSION_DENIED_ACQUIRING_IMAGE.messageText));
        // The back arrow stays enabled so the user can still leave the crop screen.
        assertTrue(crop.findViewById(R.id.back_arrow).isEnabled());
    }

    /** The user refuses the permission the activity asked for last. */
    private static void deny(Activity activity) {
        // The shadow records each permission request; only the latest is answered.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // Runs the posted work so the explanation dialog is showing before the caller reads it.
        ShadowLooper.idleMainLooper();
    }

    private static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An empty list when no dialog is open or showing, so contains checks fail instead of
        // throwing.
        return dialog == null || !dialog.isShowing() ? new ArrayList<>() : AppStart.shownTexts(dialog.getWindow().getDecorView());
    }

    /** Mean absolute difference of the grey values, after scaling b to a's size. */
    private static double difference(Bitmap a, Bitmap b) {
        // Scaling with filtering lets images of other sizes be compared, such as the 340x440 page
        // against a saved page of any resolution.
        Bitmap scaled = Bitmap.createScaledBitmap(b, a.getWidth(), a.getHeight(), true);
        double sum = 0;
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                sum += Math.abs(grey(a.getPixel(x, y)) - grey(scaled.getPixel(x, y)));
            }
        }
        // The result lies from 0 to 255; assertUpright accepts under 12.
        return sum / (a.getWidth() * a.getHeight());
    }

    private static int grey(int argb) {
        // Integer mean of the channels; for example, the red line (210, 30, 30) gives 90.
        return (Color.red(argb) + Color.green(argb) + Color.blue(argb)) / 3;
    }

    private static CornerSelectionActivity pick(Activity camera, File image) throws InterruptedException {
        // The import control opens a picker for a result; its intent is then answered directly,
        // not run.
        camera.findViewById(R.id.import_image_container).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(2345, pick.requestCode);
        // Cleared so next() doesn't find the picker intent instead of the crop screen's.
        shadowOf(camera).clearNextStartedActivities();
        shadowOf(camera).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // The name decides whether a crop screen is awaited.
        return image.getName().endsWith(".jpg") ? next(camera, CornerSelectionActivity.class, -1) : null;
    }

    /** The corners the crop screen shows, as fractions of the image, are the page's corners. */
    private static void assertCorners(CornerSelectionActivity crop) throws InterruptedException {
        // The front arrow turns on once the corners are ready, so reading them before that would
        // compare stale values.
        waitFor(() -> crop.findViewById(R.id.front_arrow).isEnabled());
        ArrayList<PointF> corners = ((CropLayout) crop.findViewById(R.id.crop_layout)).getCorners(true);
        for (int i = 0; i < 4; i++) {
            // For example, the top right corner must be near 560/720 = 0.778 and 120/820 = 0.146;
            // 0.02 allows about 14 px across and 16 px down.
            assertEquals(corners.toString(), QUAD[2 * i] / 720, corners.get(i).x, 0.02);
            assertEquals(corners.toString(), QUAD[2 * i + 1] / 820, corners.get(i).y, 0.02);
        }
    }

    private static String resolve(Intent intent) {
        // Asks the package manager which activity the manifest routes the intent to.
        return RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    }

    /** Touches the filter screen's control (none: only waits) and returns the image it then shows. */
    private static Bitmap apply(FilterActivity filter, View control) throws InterruptedException {
        if (control != null) press(control);
        // The check button's enabled state is the sign that the filter has finished and the image
        // view holds its output.
        waitFor(() -> filter.findViewById(R.id.check_view).isEnabled());
        return ((BitmapDrawable) ((ImageView) filter.findViewById(R.id.filter_image_view)).getDrawable()).getBitmap();
    }

    /** Confirms the crop, keeps the filter and returns the document folder once it is saved. */
    private static File confirm(CornerSelectionActivity crop) throws InterruptedException {
        waitFor(() -> crop.findViewById(R.id.front_arrow).isEnabled());
        press(crop.findViewById(R.id.front_arrow));
        FilterActivity filter = next(crop, FilterActivity.class, 3333);
        apply(filter, null);
        press(filter.findViewById(R.id.check_view));
        MTScanDocumentActivity opened = next(filter, MTScanDocumentActivity.class, -1);
        // Waits until the temporary filter image is gone from the temp dir before the folder is
        // returned.
        waitFor(() -> !new File(ScanStorage.getInstance().getTempDir(), "filterBitmap.jpg").exists());
        // The folder is read back from the intent that opened the document screen.
        return ScannerIntentHelper.getDocumentFromIntent(opened.getIntent()).getDocumentFile();
    }

    private static double mean(Bitmap bitmap) {
        // A freshly created bitmap is all zero, grey 0, so the difference from it is the bitmap's
        // mean grey.
        return difference(Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888), bitmap);
    }

    /** Black and white only, but for the JPEG's fringes at the edges. */
    private static void assertTwoTone(Bitmap bitmap) {
        int grey = 0, all = bitmap.getWidth() * bitmap.getHeight();
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int p = bitmap.getPixel(x, y);
                // Counts a pixel when it is mid-grey (between 60 and 195 exclusive) or when its
                // red and green differ by more than 40.
                if (grey(p) > 60 && grey(p) < 195 || Math.abs(Color.red(p) - Color.green(p)) > 40) grey++;
            }
        }
        // Fewer than one pixel in a hundred may fail, which leaves room for the JPEG's fringes.
        assertTrue(grey + " of " + all, grey < all / 100);
    }

    private static void assertUpright(Bitmap page, File image) {
        double difference = difference(page, BitmapFactory.decodeFile(image.getPath()));
        assertTrue("difference " + difference, difference < 12);
    }

    /** Waits until `from` starts cls (with requestCode; -1 for startActivity), then opens that screen. */
    private static <T extends Activity> T next(Activity from, Class<T> cls, int requestCode) throws InterruptedException {
        // Peeks without removing, so a different activity started first keeps the wait going until
        // the expected one is next.
        waitFor(() -> shadowOf(from).peekNextStartedActivityForResult() != null
                && cls.getName().equals(shadowOf(from).peekNextStartedActivityForResult().intent.getComponent().getClassName()));
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        // Cleared so a later call on the same activity doesn't see this intent again.
        shadowOf(from).clearNextStartedActivities();
        // setup runs create, start and resume with the captured intent, as the system would.
        T activity = Robolectric.buildActivity(cls, started.intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** A finger down at (x, y), moved to (toX, toY) and lifted, as the crop and filter screens' touch listeners take it. */
    private static void drag(View view, float x, float y, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        // All three events share one down time, 20 ms apart, so they read as a single gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, toX, toY, 0));
        ShadowLooper.idleMainLooper();
    }

    private static void press(View view) {
        // A tap at (1,1) inside the view goes through its touch listener, unlike performClick.
        drag(view, 1, 1, 1, 1);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds, each a 20 ms real sleep for background threads plus 20 ms of looper
        // time, about 10 s in all.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        // Fails the test if the condition never became true.
        assertTrue(condition.getAsBoolean());
    }
}
