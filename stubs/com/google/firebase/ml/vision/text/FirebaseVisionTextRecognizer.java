/*
 * Stand-in for com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer
 * (firebase-ml-vision, not served). processImage hands the Bitmap's pixels to Debian's Tesseract
 * (libtesseract 5, English data from tesseract-ocr-eng) through tess4j's JNA binding TessAPI, on a
 * background thread, and completes the returned play-services-tasks Task with the text blocks
 * Tesseract finds, or fails it when Tesseract can't be loaded or can't recognize. As with the real
 * recognizer, listeners added without an executor are called on the main thread.
 */
package com.google.firebase.ml.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.sun.jna.Pointer;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Unlike Firebase's recognizer, this one has no close(), and it reads only what Tesseract's
 * English data covers.
 */
public class FirebaseVisionTextRecognizer {

    /** Tesseract's language data used; tesseract-ocr-eng installs it. */
    private static final String LANGUAGE = "eng";

    /** One recognition at a time, off the caller's thread. */
    private static final ExecutorService RECOGNITION_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "FirebaseVisionTextRecognizer");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Unlike Firebase's, every call waits its turn on the one shared thread, so a slow image
     * delays the ones queued after it.
     */
    public Task<FirebaseVisionText> processImage(FirebaseVisionImage image) {
        final TaskCompletionSource<FirebaseVisionText> source = new TaskCompletionSource<>();
        final Bitmap bitmap = image.getBitmap();
        RECOGNITION_EXECUTOR.execute(() -> {
            try {
                source.setResult(recognize(bitmap));
            } catch (Exception e) {
                source.setException(e);
            } catch (LinkageError e) {
                source.setException(new IllegalStateException("Tesseract could not be loaded", e));
            }
        });
        return source.getTask();
    }

    private static FirebaseVisionText recognize(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Tesseract takes 4 bytes per pixel in R, G, B, A order.
        ByteBuffer rgba = ByteBuffer.allocateDirect(pixels.length * 4);
        for (int pixel : pixels) {
            rgba.put((byte) (pixel >> 16)).put((byte) (pixel >> 8)).put((byte) pixel).put((byte) (pixel >>> 24));
        }
        rgba.flip();

        TessAPI api = TessAPI.INSTANCE;
        ITessAPI.TessBaseAPI handle = api.TessBaseAPICreate();
        try {
            if (api.TessBaseAPIInit3(handle, null, LANGUAGE) != 0) {
                throw new IllegalStateException("Tesseract could not load its '" + LANGUAGE + "' language data");
            }
            api.TessBaseAPISetImage(handle, rgba, width, height, 4, width * 4);
            if (api.TessBaseAPIRecognize(handle, null) != 0) {
                throw new IllegalStateException("Tesseract could not recognize the image");
            }
            return readBlocks(api, handle);
        } finally {
            api.TessBaseAPIEnd(handle);
            api.TessBaseAPIDelete(handle);
        }
    }

    /** Reads the text of each block Tesseract found, in page order. */
    private static FirebaseVisionText readBlocks(TessAPI api, ITessAPI.TessBaseAPI handle) {
        List<FirebaseVisionText.TextBlock> blocks = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        ITessAPI.TessResultIterator results = api.TessBaseAPIGetIterator(handle);
        if (results != null) {
            try {
                ITessAPI.TessPageIterator page = api.TessResultIteratorGetPageIterator(results);
                api.TessPageIteratorBegin(page);
                do {
                    String blockText = blockText(api, results);
                    if (!blockText.isEmpty()) {
                        blocks.add(new FirebaseVisionText.TextBlock(blockText));
                        if (text.length() > 0) {
                            text.append('\n');
                        }
                        text.append(blockText);
                    }
                } while (api.TessPageIteratorNext(page, ITessAPI.TessPageIteratorLevel.RIL_BLOCK) == ITessAPI.TRUE);
            } finally {
                api.TessResultIteratorDelete(results);
            }
        }
        return new FirebaseVisionText(text.toString(), blocks);
    }

    /** The block's lines without blank ones, separated by a newline. */
    private static String blockText(TessAPI api, ITessAPI.TessResultIterator results) {
        Pointer utf8 = api.TessResultIteratorGetUTF8Text(results, ITessAPI.TessPageIteratorLevel.RIL_BLOCK);
        if (utf8 == null) {
            return "";
        }
        String raw;
        try {
            raw = utf8.getString(0, "UTF-8");
        } finally {
            api.TessDeleteText(utf8);
        }
        StringBuilder lines = new StringBuilder();
        for (String line : raw.split("\n")) {
            if (!line.trim().isEmpty()) {
                if (lines.length() > 0) {
                    lines.append('\n');
                }
                lines.append(line.trim());
            }
        }
        return lines.toString();
    }
}
