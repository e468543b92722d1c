package com.teltatec.scanninglibrary.android;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.core.content.FileProvider;

import com.teltatec.jotnotlite.android.AppStart;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;

import unnamed.BitmapFileUtils;
import unnamed.ScanStorage;

import static org.robolectric.Shadows.shadowOf;

/** Makes documents on disk through the app's own MTScanDocument, and starts the app. */
public final class TestDocuments {

    /**
     * Static helpers only.
     */
    private TestDocuments() {
    }

    /** A page: a white sheet with a dark bar, so filters and thumbnails have something to show. */
    public static Bitmap page(int width, int height) {
        // For 200 x 260, the bar spans x 25 to 175 and y 32.5 to 65.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.DKGRAY);
        canvas.drawRect(width / 8f, height / 8f, width * 7 / 8f, height / 4f, paint);
        return bitmap;
    }

    /** A document of the given pages in the current documents folder, as the filter screen saves one. */
    public static MTScanDocument make(String name, int pages) {
        AppStart.warmUpGraphics();
        Application app = RuntimeEnvironment.getApplication();
        // The folder name is the document name plus the document extension. mkdir returns false
        // for an existing folder, which is then reused.
        File dir = new File(ScanStorage.getInstance().getDocumentsDir(), name + MTScanDocument.DOCUMENT_DIRECTORY_EXTENSION);
        dir.mkdir();
        MTScanDocument document = new MTScanDocument(dir, true);
        for (int i = 0; i < pages; i++) {
            // The page must be added before images are set at index i. All four image kinds get
            // the same bitmap.
            document.addPage();
            Bitmap bitmap = page(200, 260);
            for (String type : new String[]{MTScanDocument.ORIGINAL_DIRECTORY_NAME, MTScanDocument.ENHANCED_DIRECTORY_NAME,
                    MTScanDocument.DISPLAY_DIRECTORY_NAME, MTScanDocument.PREVIEW_DIRECTORY_NAME}) {
                document.setImageForPage(type, bitmap, i, 0, app);
            }
        }
        document.setModifiedDate(new Date());
        return document;
    }

    /**
     * A document with its PDF, made on the test's thread, so the list doesn't start background PDF
     * threads at the app's start.
     */
    public static MTScanDocument makeWithPdf(String name, int pages) {
        MTScanDocument document = make(name, pages);
        // Written before startApp, so the list already finds a PDF for this document.
        BitmapFileUtils.createPdfFile(document, false);
        return document;
    }

    /** Grants the permissions a user grants at the first start. */
    public static void grantPermissions() {
        // Robolectric grants these outright, so no permission prompt stops the start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Starts the app from its launcher, with the permissions granted. FileProvider keeps its roots
     * in a static cache: each test's app has new folders, as a new process would.
     */
    public static MTScanMainActivity startApp() throws Exception {
        // "sCache" is FileProvider's private static field. If the library renames it,
        // getDeclaredField throws and every test that starts the app fails. Clearing it makes the
        // next lookup build roots from this test's folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        grantPermissions();
        // The cast fails unless the launcher opens MTScanMainActivity.
        Activity activity = AppStart.startLauncher();
        ShadowLooper.idleMainLooper();
        return (MTScanMainActivity) activity;
    }
}
