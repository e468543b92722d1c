package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.util.Log;

import com.lambdaworks.crypto.SCryptUtil;
import com.teltatec.scanninglibrary.android.JotNotScannerApplication;
import com.teltatec.scanninglibrary.android.MTScanTransferHandler;
import com.teltatec.scanninglibrary.android.ScannerFileUtils;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * File work on page images and documents: loading, saving, rotating and scaling bitmaps, EXIF
 * orientation, PDF files, ".jot" (one document folder zipped) and ".bjot" (a zip of ".jot" files,
 * the backup of all documents) export and import, and the e-mail, share and print intents.
 * Exports and imported files are kept in the temp folder of {@link ScanStorage}, which the app's
 * FileProvider serves.
 */
public final class BitmapFileUtils {

    private static final String TAG = "BitmapFileUtils";

    /** Larger bitmaps cannot be drawn by a hardware-accelerated view. */
    private static final int MAX_BITMAP_DIMENSION = 4096;
    /** PDF points per inch. */
    private static final float POINTS_PER_INCH = 72f;
    private static final String JOT_EXTENSION = ".jot";
    private static final String BACKUP_EXTENSION = ".bjot";
    private static final String PDF_EXTENSION = ".pdf";
    private static final String CLOUD_INFO_FILE = "accounts.json";
    private static final String INDEX_FILE = "index.json";
    /**
     * Matches "Name (12)": group 1 is "Name" and group 2 is "12". A space must come before the
     * parenthesis, so "Name(2)" does not match.
     */
    private static final Pattern NUMBERED_NAME = Pattern.compile("^(.*) \\((\\d+)\\)$");

    private BitmapFileUtils() {
    }

    // ---------------------------------------------------------------------------------------------
    // Bitmaps

    /**
     * Reads a bitmap; with limitSize it is decoded at a power-of-two sample size so neither side
     * exceeds the largest size a view can draw. Returns null for a missing or unreadable file.
     */
    public static Bitmap loadBitmap(File file, boolean limitSize, Context context) {
        return loadBitmap(file, limitSize, MAX_BITMAP_DIMENSION);
    }

    /**
     * Reads a bitmap; with limitSize it is decoded at a power-of-two sample size so neither side
     * exceeds maxDimension. Returns null for a missing or unreadable file.
     */
    public static Bitmap loadBitmap(File file, boolean limitSize, int maxDimension) {
        if (file == null || !file.isFile()) {
            return null;
        }
        int sampleSize = 1;
        // A maxDimension of zero or less means no limit.
        if (limitSize && maxDimension > 0) {
            BitmapFactory.Options bounds = readBounds(file);
            if (bounds == null) {
                return null;
            }
            int largest = Math.max(bounds.outWidth, bounds.outHeight);
            // Integer division picks the smallest power of two that fits. For example, a 10000 px
            // side with a 4096 limit gives 10000, then 5000, then 2500, so the sample size is 4.
            while (largest / sampleSize > maxDimension) {
                sampleSize *= 2;
            }
        }
        return decodeFile(file, sampleSize);
    }

    /**
     * Reads the whole bitmap; when memory runs out it is read again at half size. Returns null for
     * a missing or unreadable file.
     */
    public static Bitmap readBitmap(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        return decodeFile(file, 1);
    }

    private static Bitmap decodeFile(File file, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        // ARGB_8888 takes four bytes per pixel, which is why the retry on out of memory halves the
        // size.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try {
            return BitmapFactory.decodeFile(file.getPath(), options);
        } catch (OutOfMemoryError e) {
            Log.w(TAG, "Out of memory decoding " + file + " at sample size " + sampleSize);
            // Starting at 1, the tries are at 1, 2, 4, 8 and 16; after that, null is returned
            // instead of trying again.
            if (sampleSize >= 16) {
                return null;
            }
            return decodeFile(file, sampleSize * 2);
        }
    }

    private static BitmapFactory.Options readBounds(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read, so no pixel memory is allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        // A file that does not decode leaves the size negative, so anything not above zero counts
        // as unreadable.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        return options;
    }

    /** True when the file decodes as an image with a nonzero size. */
    public static boolean isValidImage(File file) {
        return readBounds(file) != null;
    }

    /** True when the content behind the uri decodes as an image with a nonzero size. */
    public static boolean isReadableImage(Context context, Uri uri) {
        if (context == null || uri == null) {
            return false;
        }
        // A missing uri throws FileNotFoundException and a denied one throws SecurityException;
        // both are caught below, and the stream is closed either way.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return false;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            return options.outWidth > 0 && options.outHeight > 0;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Cannot read " + uri, e);
            return false;
        }
    }

    /**
     * Writes the bitmap into dir under the name: PNG for a ".png" name, JPEG at the given quality
     * otherwise (a quality outside 1 to 100 uses the attachment quality setting). Returns the
     * file, or null when there was nothing to write or the write failed.
     */
    public static File saveBitmap(File dir, Bitmap bitmap, String name, int quality, Context context) {
        if (dir == null || bitmap == null || bitmap.isRecycled() || name == null) {
            return null;
        }
        if (!dir.exists()) {
            // The result of mkdirs is not checked; a folder that could not be made shows up as the
            // IOException from opening the file.
            dir.mkdirs();
        }
        if (quality < 1 || quality > 100) {
            quality = getCompressionQuality(context);
        }
        File file = new File(dir, name);
        // Locale.US keeps the lower-casing independent of the device language.
        Bitmap.CompressFormat format = name.toLowerCase(Locale.US).endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(format, quality, out)) {
                Log.w(TAG, "Cannot encode " + file);
                return null;
            }
        } catch (IOException e) {
            Log.w(TAG, "Cannot write " + file, e);
            return null;
        }
        return file;
    }

    /** The JPEG quality of page images: the attachment size setting, 80 unless changed. */
    public static int getCompressionQuality(Context context) {
        // With no context, 80 is used. The setting is clamped to 1 to 100 because Bitmap.compress
        // rejects any other quality.
        int quality = context != null ? AppUtils.getAttachmentSize(context) : 80;
        return Math.max(1, Math.min(100, quality));
    }

    /**
     * Always returns a new bitmap, turned clockwise by degrees (any multiple of 90), so callers
     * may recycle the source.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        // Brings any angle into 0 to 359. For example, -90 becomes 270 and 450 becomes 90.
        int normalized = ((degrees % 360) + 360) % 360;
        if (normalized == 0) {
            // createBitmap may hand back the source itself for an identity matrix, so the unturned
            // case copies to keep the result always new. getConfig can be null, hence the
            // ARGB_8888 fallback.
            return bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, true);
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(normalized);
        // For 90 and 270, the result's width and height are swapped.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Scales the bitmap to fit inside width x height keeping its shape; returns the bitmap itself
     * when the size is already right or the box is empty.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null || bitmap.isRecycled() || width <= 0 || height <= 0) {
            return bitmap;
        }
        // Example: 2000x1000 into 500x500 gives a scale of min(0.25, 0.5) = 0.25, so the result is
        // 500x250.
        float scale = Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
        // At least 1, so a very thin image never rounds a side down to 0.
        int newWidth = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int newHeight = Math.max(1, Math.round(bitmap.getHeight() * scale));
        // The result may be the input itself, so a caller must compare the two before recycling
        // the source.
        if (newWidth == bitmap.getWidth() && newHeight == bitmap.getHeight()) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * Stretches one side so that width / height equals aspect, lengthening rather than shortening
     * so no detail is lost; returns the bitmap itself when it already has that shape.
     */
    public static Bitmap resizeToAspect(Bitmap bitmap, float aspect) {
        if (bitmap == null || bitmap.isRecycled() || aspect <= 0) {
            return bitmap;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float current = width / (float) height;
        // Shapes within 0.001 of each other count as equal.
        if (Math.abs(current - aspect) < 0.001f) {
            return bitmap;
        }
        // Example: 1000x2000 (0.5) at aspect 0.75 becomes 1500x2000. At aspect 0.25, the height
        // grows instead, to 4000.
        if (aspect > current) {
            width = Math.round(height * aspect);
        } else {
            height = Math.round(width / aspect);
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, width), Math.max(1, height), true);
    }

    /**
     * A blank page of the given width / height ratio fitted into width x height, shown for a page
     * whose image cannot be read.
     */
    public static Bitmap createPlaceholderBitmap(Context context, int width, int height, float ratio) {
        if (width <= 0 || height <= 0) {
            // An empty box falls back to 100x100.
            width = 100;
            height = 100;
        }
        if (ratio <= 0 || Float.isNaN(ratio) || Float.isInfinite(ratio)) {
            // Falls back to a portrait page of 8.5 by 11.
            ratio = 8.5f / 11f;
        }
        int pageWidth = width;
        // Example: a 100x100 box at ratio 8.5/11 would need a height of 129, so the height is
        // capped at 100 and the width becomes 77.
        int pageHeight = Math.round(width / ratio);
        if (pageHeight > height) {
            pageHeight = height;
            pageWidth = Math.round(height * ratio);
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, pageWidth), Math.max(1, pageHeight), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint border = new Paint();
        border.setStyle(Paint.Style.STROKE);
        border.setColor(Color.LTGRAY);
        border.setStrokeWidth(2f);
        // The 2 px stroke is centred on the rectangle, so a 1 px inset keeps all of it inside the
        // bitmap.
        canvas.drawRect(1f, 1f, bitmap.getWidth() - 1f, bitmap.getHeight() - 1f, border);
        return bitmap;
    }

    // ---------------------------------------------------------------------------------------------
    // EXIF

    /** The clockwise turn in degrees the file's EXIF orientation asks for (0, 90, 180 or 270). */
    public static int getExifOrientation(String path) throws IOException {
        ExifInterface exif = new ExifInterface(path);
        // Mirrored tags count as their turn only, and the mirroring is dropped; FLIP_HORIZONTAL
        // and a missing tag give 0. An unreadable file throws IOException.
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_TRANSPOSE:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * The file's EXIF orientation tag (2 to 8), or 0 when the image is already upright or carries
     * no orientation.
     */
    public static int readExifOrientation(String path) throws IOException {
        ExifInterface exif = new ExifInterface(path);
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        if (orientation == ExifInterface.ORIENTATION_NORMAL || orientation < 0 || orientation > 8) {
            return 0;
        }
        return orientation;
    }

    /**
     * Returns a new bitmap turned and mirrored as the EXIF orientation tag says; an upright tag
     * returns the bitmap itself.
     */
    public static Bitmap applyExifOrientation(Bitmap bitmap, int orientation) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        Matrix matrix = new Matrix();
        // Each turn is about the origin and the mirror is applied after it. createBitmap places
        // the result by the transformed bounds, so no translation is needed.
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    // ---------------------------------------------------------------------------------------------
    // Files and names

    /**
     * Copies the content behind the uri into a new file in the temp folder, which the caller may
     * delete. Returns null when it cannot be read or is not an image.
     */
    public static File resolveUriToFile(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        // The ".jpg" name is fixed whatever the content is; the content is checked by decoding it,
        // not by its name.
        File file = new File(ScanStorage.getInstance().getTempDir(), "import_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            copyStream(in, file);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Cannot copy " + uri, e);
            // A partly written copy is removed, so a failed import leaves no file behind.
            file.delete();
            return null;
        }
        if (!isValidImage(file)) {
            file.delete();
            return null;
        }
        return file;
    }

    /** Writes the stream into a file of that name in the temp folder, and closes the stream. */
    public static File copyStreamToFile(Context context, InputStream inputStream, String name) throws IOException {
        if (inputStream == null) {
            throw new IOException("No stream to copy into " + name);
        }
        // getName drops any folder part of name, so "a/b.jpg" is written as "b.jpg" in the temp
        // folder. A file already there under that name is replaced.
        File file = new File(ScanStorage.getInstance().getTempDir(), new File(name).getName());
        // The caller's stream is closed here, even when the copy fails.
        try (InputStream in = inputStream) {
            copyStream(in, file);
        }
        return file;
    }

    private static void copyStream(InputStream in, File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            copyStream(in, out);
        }
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16384];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Moves a file or folder: renamed when both sides are on one volume, copied otherwise (the
     * caller deletes the source).
     */
    public static void moveFile(Context context, File from, File to) {
        if (from == null || to == null || !from.exists()) {
            return;
        }
        // renameTo fails between volumes; only then is the file copied. On copy, the source is
        // left in place.
        if (from.renameTo(to)) {
            return;
        }
        copyRecursively(from, to);
    }

    private static void copyRecursively(File from, File to) {
        if (from.isDirectory()) {
            to.mkdirs();
            File[] children = from.listFiles();
            if (children != null) {
                for (File child : children) {
                    copyRecursively(child, new File(to, child.getName()));
                }
            }
        } else {
            ScannerFileUtils.copyFile(from, to);
        }
    }

    /** "Name" becomes "Name (1)", "Name (1)" becomes "Name (2)". */
    public static String nextDocumentName(String name) {
        Matcher matcher = NUMBERED_NAME.matcher(name);
        if (matcher.matches()) {
            try {
                // Example: "Scan (9)" becomes "Scan (10)". A number too long for a long throws,
                // and the name falls through to get " (1)" appended.
                return matcher.group(1) + " (" + (Long.parseLong(matcher.group(2)) + 1) + ")";
            } catch (NumberFormatException ignored) {
                // too long to count on: start a new number
            }
        }
        return name + " (1)";
    }

    /** Numbers the name before its extension: "Name.pdf" becomes "Name (1).pdf". */
    public static String nextFileName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // With no dot or only a leading one, the whole name is numbered, so ".hidden" becomes
        // ".hidden (1)". "a.b.pdf" becomes "a.b (1).pdf".
        if (dot <= 0) {
            return nextDocumentName(fileName);
        }
        return nextDocumentName(fileName.substring(0, dot)) + fileName.substring(dot);
    }

    private static File freeFile(File dir, String name) {
        File file = new File(dir, name);
        // Repeats until a name is free. For example, with "Name.pdf" and "Name (1).pdf" taken, it
        // returns "Name (2).pdf".
        while (file.exists()) {
            name = nextFileName(name);
            file = new File(dir, name);
        }
        return file;
    }

    // ---------------------------------------------------------------------------------------------
    // PDF

    /**
     * Writes the document's PDF (its PDF folder, named after the document): one page per scanned
     * page at the page's paper size. Returns the file, or null when no page could be written.
     */
    public static File createPdfFile(MTScanDocument document, boolean showWaterMark) {
        File pdfFile = document.getPDFFile();
        return writeDocumentPdf(document, allPages(document), pdfFile, showWaterMark) ? pdfFile : null;
    }

    /** A PDF of the whole document in the temp folder, named after the document. */
    public static File exportDocumentPdf(MTScanDocument document, boolean showWaterMark) {
        File pdfFile = new File(ScanStorage.getInstance().getTempDir(), document.getName(false) + PDF_EXTENSION);
        return writeDocumentPdf(document, allPages(document), pdfFile, showWaterMark) ? pdfFile : null;
    }

    /** A PDF of the given pages in the temp folder, named after the document. */
    public static File createPdf(MTScanDocument document, int[] pages, boolean showWaterMark) {
        File pdfFile = new File(ScanStorage.getInstance().getTempDir(), document.getName(false) + PDF_EXTENSION);
        return writeDocumentPdf(document, pages, pdfFile, showWaterMark) ? pdfFile : null;
    }

    /** A one-page PDF of the page in the temp folder, under the given name. */
    public static File exportPagePdf(MTScanDocument document, int page, String name, boolean showWaterMark) {
        File pdfFile = new File(ScanStorage.getInstance().getTempDir(), name + PDF_EXTENSION);
        return writeDocumentPdf(document, new int[]{page}, pdfFile, showWaterMark) ? pdfFile : null;
    }

    private static int[] allPages(MTScanDocument document) {
        int[] pages = new int[document.getNumberOfPages()];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = i;
        }
        return pages;
    }

    /** One page of a PDF: its JPEG image and its size in points. */
    private static final class PdfPage {
        File jpegFile;
        byte[] jpegBytes;
        int pixelWidth;
        int pixelHeight;
        int components;
        float width;
        float height;

        /**
         * This is written as /Length before the stream, so the file must not change between this
         * call and its copy into the PDF.
         */
        long length() {
            return jpegBytes != null ? jpegBytes.length : jpegFile.length();
        }
    }

    private static boolean writeDocumentPdf(MTScanDocument document, int[] pageIndexes, File pdfFile, boolean showWaterMark) {
        List<PdfPage> pages = new ArrayList<>();
        if (pageIndexes != null) {
            for (int index : pageIndexes) {
                // Indexes out of range are skipped without error; an index given twice gives two
                // pages.
                if (index < 0 || index >= document.getNumberOfPages()) {
                    continue;
                }
                File image = document.getPageFromIndex(MTScanDocument.ENHANCED_DIRECTORY_NAME, index);
                // The enhanced image is used when it reads; otherwise the original is used.
                if (image == null || !isValidImage(image)) {
                    image = document.getPageFromIndex(MTScanDocument.ORIGINAL_DIRECTORY_NAME, index);
                }
                PdfPage page = readPdfImage(image);
                if (page == null) {
                    Log.w(TAG, "Page " + index + " of " + document.getName(false) + " has no readable image");
                    continue;
                }
                // Must follow readPdfImage, which sets the pixel size the missing sides are
                // derived from.
                setPageSize(page, document, index);
                pages.add(page);
            }
        }
        if (pages.isEmpty()) {
            return false;
        }
        String watermark = showWaterMark ? watermarkText() : null;
        File parent = pdfFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // The PDF is written under ".part" first, so a failed write never leaves half a PDF under
        // the real name, and the old file stays until the new one is complete.
        File partial = new File(parent, pdfFile.getName() + ".part");
        try (OutputStream out = new FileOutputStream(partial)) {
            writePdf(out, pages, document.getName(false), watermark);
        } catch (IOException e) {
            Log.w(TAG, "Cannot write " + pdfFile, e);
            partial.delete();
            return false;
        }
        // Between this delete and the rename, no PDF exists under that name; if the rename fails,
        // neither file is kept.
        pdfFile.delete();
        if (!partial.renameTo(pdfFile)) {
            partial.delete();
            return false;
        }
        return true;
    }

    /**
     * Free copies carry the app's name at the foot of each page; an upgraded user's PDFs do not.
     */
    private static String watermarkText() {
        JotNotScannerApplication application = JotNotScannerApplication.get();
        if (application == null || JotNotScannerApplication.didUserUpgraded()) {
            return null;
        }
        CharSequence label = application.getApplicationInfo().loadLabel(application.getPackageManager());
        return label != null ? label.toString() : null;
    }

    /**
     * The page's paper size in points, in the units stored with it; a missing side follows the
     * image's shape, and with no size at all the page is 8.5 inches wide.
     */
    private static void setPageSize(PdfPage page, MTScanDocument document, int index) {
        float width = 0;
        float height = 0;
        // Points per inch unless the page's units say otherwise. Centimetres give 28.35 points per
        // unit and millimetres 2.835, so a 21 x 29.7 cm page becomes 595.3 x 841.9 points.
        float perUnit = POINTS_PER_INCH;
        try {
            PaperSize size = document.getPageSize(index);
            width = size.width;
            height = size.height;
            String units = document.getDocumentPage(index).getUnits();
            if ("cm".equalsIgnoreCase(units) || "centimeters".equalsIgnoreCase(units)) {
                perUnit = POINTS_PER_INCH / 2.54f;
            } else if ("mm".equalsIgnoreCase(units) || "millimeters".equalsIgnoreCase(units)) {
                perUnit = POINTS_PER_INCH / 25.4f;
            }
        } catch (RuntimeException e) {
            // A page whose size cannot be read keeps both sides at 0 and so gets the default size
            // below.
            Log.w(TAG, "Page " + index + " has no readable paper size", e);
        }
        // pixelWidth is never 0 here, because readPdfImage returns null for an empty image.
        float imageRatio = page.pixelHeight / (float) page.pixelWidth;
        // !(x > 0) also catches NaN.
        if (!(width > 0) && !(height > 0)) {
            width = 8.5f;
            // The 8.5 is in inches, so the units are reset even when the page says cm or mm.
            perUnit = POINTS_PER_INCH;
        }
        if (!(height > 0)) {
            // Example: 8.5 in wide with a 1000x1500 image gives 12.75 in, so the page is 612 x 918
            // points.
            height = width * imageRatio;
        } else if (!(width > 0)) {
            width = height / imageRatio;
        }
        page.width = width * perUnit;
        page.height = height * perUnit;
    }

    /**
     * Reads the size and colour components from the JPEG's frame header, so the file goes into
     * the PDF as it is; any other image is decoded and encoded as JPEG first.
     */
    private static PdfPage readPdfImage(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        PdfPage page = new PdfPage();
        // A JPEG goes into the PDF byte for byte, with no loss from encoding it again.
        if (readJpegHeader(file, page)) {
            page.jpegFile = file;
            return page;
        }
        Bitmap bitmap = readBitmap(file);
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        page.jpegBytes = bytes.toByteArray();
        page.pixelWidth = bitmap.getWidth();
        page.pixelHeight = bitmap.getHeight();
        // A JPEG written by Bitmap.compress is treated as three-component colour.
        page.components = 3;
        bitmap.recycle();
        return page;
    }

    private static boolean readJpegHeader(File file, PdfPage page) {
        try (DataInputStream in = new DataInputStream(new java.io.BufferedInputStream(new FileInputStream(file)))) {
            if (in.readUnsignedByte() != 0xFF || in.readUnsignedByte() != 0xD8) {
                return false;
            }
            while (true) {
                // Every segment must start with 0xFF; anything else means the file cannot be
                // walked.
                int marker = in.readUnsignedByte();
                if (marker != 0xFF) {
                    return false;
                }
                int type = in.readUnsignedByte();
                // Extra 0xFF bytes before a marker type are fill and are skipped.
                while (type == 0xFF) {
                    type = in.readUnsignedByte();
                }
                // SOI, TEM and RST0 to RST7 carry no length field.
                if (type == 0xD8 || type == 0x01 || (type >= 0xD0 && type <= 0xD7)) {
                    continue;
                }
                // Reaching EOI or the start of scan before a frame header leaves the size unknown.
                if (type == 0xD9 || type == 0xDA) {
                    return false;
                }
                int length = in.readUnsignedShort();
                // SOF markers run from C0 to CF; C4 (DHT), C8 (JPG) and CC (DAC) in that range are
                // not frames.
                boolean frame = type >= 0xC0 && type <= 0xCF && type != 0xC4 && type != 0xC8 && type != 0xCC;
                if (frame) {
                    in.readUnsignedByte(); // sample precision
                    page.pixelHeight = in.readUnsignedShort();
                    page.pixelWidth = in.readUnsignedShort();
                    page.components = in.readUnsignedByte();
                    // Only 1, 3 or 4 components map to a PDF colour space below.
                    return page.pixelWidth > 0 && page.pixelHeight > 0
                            && (page.components == 1 || page.components == 3 || page.components == 4);
                }
                // The segment length counts its own two bytes.
                long toSkip = length - 2;
                while (toSkip > 0) {
                    long skipped = in.skip(toSkip);
                    // skip may move less than asked; 0 at the end of the file fails instead of
                    // looping forever.
                    if (skipped <= 0) {
                        return false;
                    }
                    toSkip -= skipped;
                }
            }
        } catch (IOException e) {
            return false;
        }
    }

    /** Counts the bytes written so the cross-reference table can give each object's offset. */
    private static final class PdfWriter {
        final OutputStream out;
        long position;
        final long[] offsets;

        PdfWriter(OutputStream out, int objectCount) {
            this.out = out;
            // Index 0 stays unused; objects are numbered from 1 to objectCount.
            this.offsets = new long[objectCount + 1];
        }

        void write(String text) throws IOException {
            // ISO_8859_1 writes one byte per character, so position stays a true byte offset for
            // the cross-reference table.
            write(text.getBytes(StandardCharsets.ISO_8859_1));
        }

        void write(byte[] bytes) throws IOException {
            out.write(bytes);
            position += bytes.length;
        }

        void beginObject(int number) throws IOException {
            offsets[number] = position;
            write(number + " 0 obj\n");
        }

        void endObject() throws IOException {
            write("endobj\n");
        }
    }

    private static String number(float value) {
        // Locale.US keeps the decimal point a '.'; a comma would break the PDF syntax.
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * A PDF 1.4 file: catalog, page tree, info and font, then per page its page object, content
     * stream and JPEG image (DCTDecode), drawn centred at the largest size that fits the page.
     */
    private static void writePdf(OutputStream stream, List<PdfPage> pages, String title, String watermark) throws IOException {
        // Four fixed objects, then three per page: page i is 5 + 3i, its content 6 + 3i and its
        // image 7 + 3i. Two pages give objects 5 to 10.
        final int catalog = 1, pageTree = 2, info = 3, font = 4, firstPage = 5;
        int objectCount = 4 + pages.size() * 3;
        PdfWriter pdf = new PdfWriter(new java.io.BufferedOutputStream(stream, 65536), objectCount);
        pdf.write("%PDF-1.4\n");
        // A comment of bytes above 127 marks the file as binary for tools that move it.
        pdf.write(new byte[]{'%', (byte) 0xE2, (byte) 0xE3, (byte) 0xCF, (byte) 0xD3, '\n'});

        pdf.beginObject(catalog);
        pdf.write("<< /Type /Catalog /Pages " + pageTree + " 0 R >>\n");
        pdf.endObject();

        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            kids.append(firstPage + i * 3).append(" 0 R ");
        }
        pdf.beginObject(pageTree);
        pdf.write("<< /Type /Pages /Kids [ " + kids + "] /Count " + pages.size() + " >>\n");
        pdf.endObject();

        pdf.beginObject(info);
        pdf.write("<< /Title " + pdfText(title) + " >>\n");
        pdf.endObject();

        pdf.beginObject(font);
        pdf.write("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>\n");
        pdf.endObject();

        for (int i = 0; i < pages.size(); i++) {
            PdfPage page = pages.get(i);
            int pageObject = firstPage + i * 3;
            int contentObject = pageObject + 1;
            int imageObject = pageObject + 2;

            pdf.beginObject(pageObject);
            pdf.write("<< /Type /Page /Parent " + pageTree + " 0 R /MediaBox [0 0 " + number(page.width) + " "
                    + number(page.height) + "] /Resources << /XObject << /Im0 " + imageObject + " 0 R >> /Font << /F1 "
                    + font + " 0 R >> >> /Contents " + contentObject + " 0 R >>\n");
            pdf.endObject();

            // Points per pixel. Example: a 612x792 page and a 1000x1500 image give min(0.612,
            // 0.528), so the image is drawn at 528x792 with a left margin of 42.
            float scale = Math.min(page.width / page.pixelWidth, page.height / page.pixelHeight);
            float drawWidth = page.pixelWidth * scale;
            float drawHeight = page.pixelHeight * scale;
            StringBuilder content = new StringBuilder();
            // The cm matrix maps the image's unit square onto the centred draw rectangle.
            content.append("q\n").append(number(drawWidth)).append(" 0 0 ").append(number(drawHeight)).append(' ')
                    .append(number((page.width - drawWidth) / 2)).append(' ')
                    .append(number((page.height - drawHeight) / 2)).append(" cm\n/Im0 Do\nQ\n");
            if (watermark != null && !watermark.isEmpty()) {
                // The size is page width / 40, kept between 6 and 10. A 612-point page gives 15.3,
                // capped to 10.
                float fontSize = Math.max(6f, Math.min(10f, page.width / 40f));
                content.append("BT\n0.5 g\n/F1 ").append(number(fontSize)).append(" Tf\n")
                        .append(number(fontSize)).append(' ').append(number(fontSize * 0.8f)).append(" Td\n")
                        .append(pdfLiteral(watermark)).append(" Tj\nET\n");
            }
            // pdfLiteral has replaced every character above 255, so /Length is the true byte
            // count.
            byte[] contentBytes = content.toString().getBytes(StandardCharsets.ISO_8859_1);
            pdf.beginObject(contentObject);
            pdf.write("<< /Length " + contentBytes.length + " >>\nstream\n");
            pdf.write(contentBytes);
            pdf.write("endstream\n");
            pdf.endObject();

            String colorSpace;
            String decode = "";
            if (page.components == 1) {
                colorSpace = "/DeviceGray";
            } else if (page.components == 4) {
                colorSpace = "/DeviceCMYK";
                // Each CMYK component is inverted when drawn; a CMYK JPEG stored uninverted would
                // show as a negative.
                decode = " /Decode [1 0 1 0 1 0 1 0]";
            } else {
                colorSpace = "/DeviceRGB";
            }
            pdf.beginObject(imageObject);
            pdf.write("<< /Type /XObject /Subtype /Image /Width " + page.pixelWidth + " /Height " + page.pixelHeight
                    + " /ColorSpace " + colorSpace + " /BitsPerComponent 8" + decode + " /Filter /DCTDecode /Length "
                    + page.length() + " >>\nstream\n");
            if (page.jpegBytes != null) {
                pdf.write(page.jpegBytes);
            } else {
                try (InputStream in = new FileInputStream(page.jpegFile)) {
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // This copy bypasses pdf.write, so position is advanced here by hand to
                        // keep the offsets right.
                        pdf.out.write(buffer, 0, read);
                        pdf.position += read;
                    }
                }
            }
            // The newline before endstream is not counted in /Length.
            pdf.write("\nendstream\n");
            pdf.endObject();
        }

        long xref = pdf.position;
        StringBuilder table = new StringBuilder();
        // Each cross-reference entry must be exactly 20 bytes, including the trailing " \n".
        // Object 0 is the head of the free list.
        table.append("xref\n0 ").append(objectCount + 1).append("\n0000000000 65535 f \n");
        for (int i = 1; i <= objectCount; i++) {
            table.append(String.format(Locale.US, "%010d 00000 n \n", pdf.offsets[i]));
        }
        table.append("trailer\n<< /Size ").append(objectCount + 1).append(" /Root ").append(catalog)
                .append(" 0 R /Info ").append(info).append(" 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        pdf.write(table.toString());
        pdf.out.flush();
    }

    /** A PDF text string: UTF-16BE with a byte order mark, written in hex. */
    private static String pdfText(String text) {
        StringBuilder hex = new StringBuilder("<FEFF");
        // Characters are UTF-16 units, so a character outside the BMP becomes its surrogate pair,
        // as UTF-16BE needs. For example, "Ab" gives <FEFF00410062>.
        for (char c : (text == null ? "" : text).toCharArray()) {
            hex.append(String.format(Locale.US, "%04X", (int) c));
        }
        return hex.append('>').toString();
    }

    /** A literal string for a WinAnsi font; characters outside Latin-1 become '?'. */
    private static String pdfLiteral(String text) {
        StringBuilder literal = new StringBuilder("(");
        for (char c : text.toCharArray()) {
            // These three would end or break the literal if they were not escaped.
            if (c == '(' || c == ')' || c == '\\') {
                literal.append('\\').append(c);
            } else if (c < 32 || c > 255) {
                literal.append('?');
            } else {
                literal.append(c);
            }
        }
        return literal.append(')').toString();
    }

    // ---------------------------------------------------------------------------------------------
    // .jot and .bjot export and import

    /**
     * Zips the document folder into "<name>.jot" in the temp folder: index.json and the Images
     * folders, with accounts.json (the upload state of this device's cloud accounts) only when
     * includeCloudInfo is set. Returns null when the zip cannot be written.
     */
    public static File createJotFile(MTScanDocument document, Context context, boolean includeCloudInfo) {
        File documentDir = document.getDocumentFile();
        File jotFile = new File(ScanStorage.getInstance().getTempDir(), document.getName(false) + JOT_EXTENSION);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jotFile))) {
            File[] children = documentDir.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (!includeCloudInfo && child.getName().equals(CLOUD_INFO_FILE)) {
                        continue;
                    }
                    // Entry names are relative to the document folder, so index.json sits at the
                    // top of the zip, where importContact looks for it.
                    zipFile(zip, child, child.getName());
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "Cannot export " + documentDir, e);
            jotFile.delete();
            return null;
        }
        return jotFile;
    }

    private static void zipFile(ZipOutputStream zip, File file, String entryName) throws IOException {
        if (file.isDirectory()) {
            // A trailing "/" is what marks a zip entry as a folder.
            zip.putNextEntry(new ZipEntry(entryName + "/"));
            zip.closeEntry();
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    zipFile(zip, child, entryName + "/" + child.getName());
                }
            }
        } else {
            zip.putNextEntry(new ZipEntry(entryName));
            try (InputStream in = new FileInputStream(file)) {
                copyStream(in, zip);
            }
            zip.closeEntry();
        }
    }

    /**
     * Zips the files, each under its own name (numbered when two share one), into "<name>.zip" in
     * the temp folder. Returns null when the zip cannot be written.
     */
    public static File createZipFile(Context context, File[] files, String name) {
        File zipFile = new File(ScanStorage.getInstance().getTempDir(), name + ".zip");
        return zipFiles(files, zipFile) ? zipFile : null;
    }

    /**
     * The backup of all documents: the ".jot" files zipped into a ".bjot" named by the file name
     * template of the settings, in the cache folder (the export deletes the temp folder while its
     * share sheet still offers the backup). The ".jot" files are removed afterwards.
     */
    public static File createBackupFile(Context context, File[] jotFiles) {
        // With no context, the name is empty and becomes "Backup".
        String name = context != null ? AppUtils.defaultFileName(context) : "";
        if (name == null || name.trim().isEmpty()) {
            name = "Backup";
        }
        File backupFile = new File(context != null ? context.getCacheDir() : ScanStorage.getInstance().getTempDir(), name + BACKUP_EXTENSION);
        if (!zipFiles(jotFiles, backupFile)) {
            return null;
        }
        if (jotFiles != null) {
            for (File jot : jotFiles) {
                // The ".jot" files are deleted only after the backup was written; a failed zip
                // leaves them in place.
                if (jot != null && jot.getName().endsWith(JOT_EXTENSION)) {
                    jot.delete();
                }
            }
        }
        return backupFile;
    }

    private static boolean zipFiles(File[] files, File zipFile) {
        Set<String> names = new HashSet<>();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            if (files != null) {
                for (File file : files) {
                    // Folders and missing files are skipped.
                    if (file == null || !file.isFile()) {
                        continue;
                    }
                    String entryName = file.getName();
                    // Two files named "Scan.jot" go in as "Scan.jot" and "Scan (1).jot".
                    while (!names.add(entryName)) {
                        entryName = nextFileName(entryName);
                    }
                    zipFile(zip, file, entryName);
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "Cannot write " + zipFile, e);
            zipFile.delete();
            return false;
        }
        return true;
    }

    /**
     * Imports every ".jot" of a ".bjot" backup as a new document. When a transfer handler is
     * given, its progress handler gets "init" with the count in arg1, then int[]{done} after each
     * document.
     */
    public static void importBjot(Context context, File backupFile, MTScanTransferHandler transferHandler) throws IOException {
        try (ZipFile zip = new ZipFile(backupFile)) {
            List<ZipEntry> jots = new ArrayList<>();
            java.util.Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // The extension is matched case-insensitively; folders and other files in the
                // backup are ignored.
                if (!entry.isDirectory() && entry.getName().toLowerCase(Locale.US).endsWith(JOT_EXTENSION)) {
                    jots.add(entry);
                }
            }
            if (jots.isEmpty()) {
                throw new IOException("No documents in " + backupFile.getName());
            }
            if (transferHandler != null) {
                android.os.Message init = android.os.Message.obtain();
                init.obj = "init";
                init.arg1 = jots.size();
                transferHandler.progressHandler.sendMessage(init);
            }
            int done = 0;
            for (ZipEntry entry : jots) {
                // getName drops the entry's folder part, so the copy stays in the temp folder.
                String name = new File(entry.getName()).getName();
                File jotFile = new File(ScanStorage.getInstance().getTempDir(), name);
                try (InputStream in = zip.getInputStream(entry)) {
                    copyStream(in, jotFile);
                }
                try {
                    // An IOException from one document stops the rest; documents already imported
                    // stay.
                    importContact(jotFile, name, context);
                } finally {
                    jotFile.delete();
                }
                done++;
                if (transferHandler != null) {
                    android.os.Message progress = android.os.Message.obtain();
                    // "init" comes as a String and progress as int[], so the progress handler can
                    // tell them apart by the type of obj.
                    progress.obj = new int[]{done};
                    transferHandler.progressHandler.sendMessage(progress);
                }
            }
        }
    }

    /**
     * Imports one ".jot" as a new document in the documents folder, named after the file (with a
     * number added when that name is taken). A zip without index.json or without pages is
     * refused with an IOException and leaves nothing behind.
     */
    public static void importContact(File jotFile, String name, Context context) throws IOException {
        String documentName = new File(name).getName();
        if (documentName.toLowerCase(Locale.US).endsWith(JOT_EXTENSION)) {
            documentName = documentName.substring(0, documentName.length() - JOT_EXTENSION.length());
        }
        if (documentName.isEmpty()) {
            documentName = "Document";
        }
        File documentsDir = ScanStorage.getInstance().getDocumentsDir();
        if (!documentsDir.exists()) {
            documentsDir.mkdirs();
        }
        File documentDir = freeFile(documentsDir, documentName + MTScanDocument.DOCUMENT_DIRECTORY_EXTENSION);
        // The trailing separator stops a sibling folder such as "Doc2" passing as inside "Doc".
        // Entries outside the folder are skipped rather than failing the import.
        String rootPath = documentDir.getCanonicalPath() + File.separator;
        boolean hasIndex = false;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(jotFile))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(documentDir, entry.getName());
                // entries must stay inside the new document folder
                if (!target.getCanonicalPath().startsWith(rootPath)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // ZipInputStream reads only to the end of the current entry. copyStream also
                    // makes any parent folders that had no folder entry of their own.
                    copyStream(zip, target);
                    // Only an index.json at the top of the zip counts, not one in a subfolder.
                    if (entry.getName().equals(INDEX_FILE)) {
                        hasIndex = true;
                    }
                }
                zip.closeEntry();
            }
        } catch (IOException e) {
            // A failed unpack removes the half-made document folder before the error is passed on.
            ScannerFileUtils.deleteRecursively(documentDir);
            throw e;
        }
        if (!hasIndex) {
            ScannerFileUtils.deleteRecursively(documentDir);
            throw new IOException(name + " holds no document");
        }
        MTScanDocument document = new MTScanDocument(documentDir, true);
        if (document.getNumberOfPages() == 0) {
            ScannerFileUtils.deleteRecursively(documentDir);
            throw new IOException(name + " holds no pages");
        }
    }

    // ---------------------------------------------------------------------------------------------
    // E-mail, share and print

    /**
     * Opens a chooser of e-mail apps with the recipients (when given), subject, body and the
     * attachments, readable by the app that is picked.
     */
    public static void sendEmail(Activity activity, String[] emails, String subject, String body, String chooserTitle, Uri[] attachments) {
        Intent intent = buildSendIntent("message/rfc822", subject, body, attachments);
        if (emails != null && emails.length > 0) {
            intent.putExtra(Intent.EXTRA_EMAIL, emails);
        }
        startChooser(activity, intent, chooserTitle);
    }

    /** Opens a chooser of the apps that take the attachments' MIME type. */
    public static void shareWithChooser(Activity activity, String mimeType, String subject, String text, String chooserTitle, Uri[] attachments) {
        startChooser(activity, buildSendIntent(mimeType, subject, text, attachments), chooserTitle);
    }

    private static Intent buildSendIntent(String mimeType, String subject, String text, Uri[] attachments) {
        int count = attachments != null ? attachments.length : 0;
        // A single attachment uses ACTION_SEND with one EXTRA_STREAM; more than one need
        // ACTION_SEND_MULTIPLE with a list.
        Intent intent = new Intent(count > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        intent.setType(mimeType);
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        if (count == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, attachments[0]);
        } else if (count > 1) {
            ArrayList<Uri> uris = new ArrayList<>();
            for (Uri uri : attachments) {
                uris.add(uri);
            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        if (count > 0) {
            // The read grant covers the URIs in the ClipData, so all attachments are put there,
            // not just in EXTRA_STREAM.
            ClipData clip = ClipData.newRawUri(subject != null ? subject : "", attachments[0]);
            for (int i = 1; i < count; i++) {
                clip.addItem(new ClipData.Item(attachments[i]));
            }
            intent.setClipData(clip);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return intent;
    }

    private static void startChooser(Activity activity, Intent intent, String chooserTitle) {
        Intent chooser = Intent.createChooser(intent, chooserTitle);
        // The chooser carries the grant as well, so it reaches the app picked through it.
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app takes " + intent.getType(), e);
        }
    }

    /** Hands the PDF to the system print service. */
    public static void printPdf(Activity activity, File pdfFile) {
        if (activity == null || pdfFile == null || !pdfFile.isFile()) {
            return;
        }
        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        if (printManager == null) {
            return;
        }
        printManager.print(pdfFile.getName(), new PdfPrintAdapter(pdfFile), new PrintAttributes.Builder().build());
    }

    /** Prints a finished PDF file as it is. */
    private static final class PdfPrintAdapter extends PrintDocumentAdapter {
        private final File pdfFile;

        PdfPrintAdapter(File pdfFile) {
            this.pdfFile = pdfFile;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                             LayoutResultCallback callback, Bundle extras) {
            if (cancellationSignal != null && cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }
            PrintDocumentInfo info = new PrintDocumentInfo.Builder(pdfFile.getName())
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                    .build();
            // The file is the same for any layout; only a change of attributes is reported as new
            // content.
            callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
                            WriteResultCallback callback) {
            try (InputStream in = new FileInputStream(pdfFile);
                 OutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                copyStream(in, out);
                // Whatever ranges were asked for, the whole file is written and reported as all
                // pages.
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            } catch (IOException e) {
                callback.onWriteFailed(e.getMessage());
            }
        }
    }
}
