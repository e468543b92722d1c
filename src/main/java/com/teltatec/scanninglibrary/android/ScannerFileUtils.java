/*
 * Static file helpers for scanned documents: hashing, copying, recursive deletion, counting and
 * moving documents between internal and external storage, reading a content Uri's display name and
 * EXIF-based rotation. Document folders come from the ScanStorage singleton, and toScanDocuments
 * is the shared filter that turns a directory listing into verified MTScanDocument objects for
 * counting and moving. moveDocuments runs moveDocument for each document on a worker thread and
 * reports back through Handlers bound to the calling thread, driving a progress dialog and a final
 * completion message. Failures are mostly recorded to Crashlytics and an analytics event instead
 * of being thrown.
 */
package com.teltatec.scanninglibrary.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;
import com.teltatec.scanninglibrary.android.eventtracking.JotNotException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.Semaphore;

import unnamed.AnalyticsLogger;
import unnamed.BitmapFileUtils;
import unnamed.ScanStorage;
import com.teltatec.scanninglibrary.android.ScannerFormatUtils;

public class ScannerFileUtils {

    /**
     * Each of the two locks holds a single permit, so it admits one holder at a time.
     */
    public static Semaphore writeLock = new Semaphore(1);
    public static Semaphore fileLock = new Semaphore(1);

    /**
     * Streams the file through SHA-1 in 8 KB chunks and returns the digest as uppercase hex, 40
     * characters for the 20-byte result.
     */
    public static String computeSha1(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        try(FileInputStream fis = new FileInputStream(file)){

            byte[] dataBytes = new byte[8192];

            int nread = 0;
            while ((nread = fis.read(dataBytes)) != -1) {
                digest.update(dataBytes, 0, nread);
            }
            byte[] mdbytes = digest.digest();

            if(mdbytes == null){
                return "";
            }

            // convert the bytes to hex
            StringBuffer sb = new StringBuffer(2*mdbytes.length);
            for (int i = 0; i < mdbytes.length; i++) {
                // The mask keeps only four bits, so a negative byte cannot index past the table:
                // byte 0xA3 is -93, and -93 >> 4 gives -6, which masked with 0xf is 10 and selects
                // 'A'; 0xA3 & 0xf is 3 and selects '3'.
                sb.append("0123456789ABCDEF".charAt((mdbytes[i] >> 4) & 0xf));
                sb.append("0123456789ABCDEF".charAt(mdbytes[i] & 0xf));
            }

            return sb.toString();
        }
    }

    /**
     * A document counts as present when a file named by the given hash exists in either the
     * internal or the external documents directory.
     */
    public static boolean documentExists(String shaToFind){
        File internalDocumentsDir = ScanStorage.getInstance().internalDocumentsDir;
        File externalDocumentsDir = ScanStorage.getInstance().externalDocumentsDir;
        File shaFileInternal = new File(internalDocumentsDir, shaToFind);
        File shaFileExternal = new File(externalDocumentsDir, shaToFind);
        if(shaFileExternal.exists() || shaFileInternal.exists()){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Byte copy from src to dst with a 1 KB buffer; a null argument does nothing, and I/O errors
     * are recorded rather than thrown, so the caller cannot tell a partial copy from a full one.
     */
    public static void copyFile(File src, File dst) {
        if(src == null || dst == null)return;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            AnalyticsLogger.logEvent("non_fatal_event_occurred", null, JotNotScannerApplication.get());
        } finally {
            // Each stream is closed in its own try so that a failure closing the input still lets
            // the output be closed.
            try{
                if(in != null){
                    in.close();
                }
            }catch (IOException e){
                FirebaseCrashlytics.getInstance().recordException(e);
                AnalyticsLogger.logEvent("non_fatal_event_occurred", null, JotNotScannerApplication.get());
            }
            try{
                if(out != null){
                    out.close();
                }
            }catch (IOException e){
                FirebaseCrashlytics.getInstance().recordException(e);
                AnalyticsLogger.logEvent("non_fatal_event_occurred", null, JotNotScannerApplication.get());
            }
        }
    }

    /**
     * Depth first: children are removed before their directory, because a directory that still has
     * entries cannot be deleted; null or missing paths are ignored.
     */
    public static void deleteRecursively(File f) {
        if(f != null && f.exists()){
            if (f.isDirectory()) {
                for (File child : f.listFiles()) {
                    if (child.isDirectory()) {
                        deleteRecursively(child);
                    } else {
                        child.delete();
                    }
                }
            }
            f.delete();
        }
    }

    /**
     * Clears the whole ScanStorage temp directory, including the directory itself.
     */
    public static void deleteInternalDirectory(){
        File dir = ScanStorage.getInstance().getTempDir();
        deleteRecursively(dir);
    }

    /**
     * Euclidean distance between two points, for example (0,0) and (3,4) give 5.0.
     */
    public static double distance(PointF a, PointF b) {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * A null or empty listing gives an empty list, and entries whose verify() fails are dropped,
     * so the result may be shorter than the listing.
     */
    public static ArrayList<MTScanDocument> toScanDocuments(File[] files) {
        ArrayList<MTScanDocument> docs = new ArrayList<>();
        if (files != null && files.length > 0) {
            for (File f : files) {
                MTScanDocument doc = new MTScanDocument(f, false);
                if(doc.verify()){
                    docs.add(doc);
                }
            }
        }
        return docs;
    }

    /**
     * Blocks until the single fileLock permit is free; if the wait is interrupted, the exception
     * is recorded and the method returns without holding the permit.
     */
    public static void acquireLock(){
        try{
            fileLock.acquire();
        }catch (InterruptedException e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Resolves a display name: for a file Uri it is the last path segment, and for other schemes
     * it is the DISPLAY_NAME column from the content resolver; a missing scheme, a missing column
     * or a failed query all yield the default "Scan File".
     */
    public static String getFileName(Uri uri, Context context) {
        String defaultName = "Scan File";
        String scheme = uri.getScheme();
        if(scheme == null){
            FirebaseCrashlytics.getInstance().recordException(new JotNotException(context.getString(R.string.null_file_scheme)));
            return defaultName;
        }
        if (scheme.equals("file")) {
            defaultName = uri.getLastPathSegment();
        }
        else {
            String[] proj = { MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.SIZE };
            try{
                Cursor metaCursor = context.getContentResolver().query(uri, proj, null, null, null);
                if (metaCursor != null && metaCursor.getColumnCount() > 0) {
                    int nameIndex = metaCursor.getColumnIndex( MediaStore.Images.Media.DISPLAY_NAME);
                    if(nameIndex == -1){
                        return defaultName;
                    }
                    // Only the first row is read, because a single Uri describes one item.
                    metaCursor.moveToFirst();
                    String name = metaCursor.getString(nameIndex);
                    try {
                        metaCursor.close();
                        if(name != null){
                            defaultName =  name;
                        }
                    } catch (Exception closeEx) {
                        defaultName = name;
                    }
                }
            }catch(Exception ex){
                // the query failed, keep the default name
            }
        }

        return defaultName;
    }

    /**
     * Counts only entries that pass verification, so the number matches what moveDocuments will
     * actually process from that directory.
     */
    public static int countDocuments(boolean getInternal){
        File dir;
        if (!getInternal) {
            dir = ScanStorage.getInstance().externalDocumentsDir;
        }else{
            dir = ScanStorage.getInstance().internalDocumentsDir;
        }

        File[] files = dir.listFiles();
        return toScanDocuments(files).size();
    }

    /**
     * Deletes on a background thread and returns immediately; no completion is reported, so
     * callers cannot wait for the files to disappear.
     */
    public static void deleteDocumentAsync(final MTScanDocument document){
        if(document == null)return;
        Thread thread = new Thread(){
            @Override
            public void run() {
                deleteRecursively(document.getDocumentFile());
            }
        };
        thread.start();
    }

    /**
     * Clears the temp directory on a background thread without any completion signal.
     */
    public static void deleteAllAsync(){
        Thread thread = new Thread(){
            @Override
            public void run() {
                deleteInternalDirectory();
            }
        };
        thread.start();
    }

    /**
     * Moves every verified document from one storage area to the other: true moves external
     * documents into internal storage, false does the reverse. It must be called on a thread with
     * a Looper, usually the main thread, because the Handlers created here bind to the calling
     * thread and update the dialog there.
     */
    public static void moveDocuments(final boolean isMoveInternal, final Activity activity, final Handler responseHandler) {
        String message;
        if(isMoveInternal){
            message = activity.getString(R.string.moving_documents_internal);
        } else{
            message = activity.getString(R.string.moving_documents_external);
        }
        final Dialog progressDialog;
        Handler relativeHandler;
        // Below API 21 a platform ProgressDialog is used, otherwise a MaterialDialog; in both
        // cases the maximum is the document count of the source directory.
        if(Build.VERSION.SDK_INT < 21){
            final ProgressDialog d = ScannerFormatUtils.createProgressDialog(activity, message);
            progressDialog = d;
            d.setMax(countDocuments(!isMoveInternal));
            d.setProgress(0);
            d.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            d.setIndeterminate(false);
            // Each message from the worker thread advances the bar by exactly one, so one message
            // must be sent per processed document.
            relativeHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    d.setProgress(d.getProgress() + 1);
                    return false;
                }
            });
        }else{
            MaterialDialog.Builder builder =
                    new MaterialDialog.Builder(activity);
            builder.content(message);
            builder.progress(false, countDocuments(!isMoveInternal), true);
            builder.backgroundColor(ContextCompat.getColor(activity, R.color.background_color));
            builder.contentColor(ContextCompat.getColor(activity, R.color.textViewColor));
            builder.cancelable(false);
            final MaterialDialog d = builder.build();
            progressDialog = d;
            d.setProgress(0);
            relativeHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    d.setProgress(d.getCurrentProgress() + 1);
                    return false;
                }
            });
        }
        final Handler progressCallback = relativeHandler;
        // Runs after the worker finishes: it dismisses the dialog and then sends an empty message
        // to the caller's handler, if one was given.
        final Handler completionHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                progressDialog.dismiss();
                if(responseHandler != null){
                    responseHandler.sendMessage(Message.obtain());
                }
                return true;
            }
        });
        Thread moveDocumentsThread = new Thread() {
            @Override
            public void run() {
                final Activity a = activity;
                // The flag has the same value as the move direction, so true reads the external
                // directory as the source.
                boolean openExternal = isMoveInternal;
                final Handler pC = progressCallback;

                File dir;
                if (openExternal) {
                    dir = ScanStorage.getInstance().externalDocumentsDir;
                } else {
                    dir = ScanStorage.getInstance().internalDocumentsDir;
                }

                File[] files = dir.listFiles();
                ArrayList<MTScanDocument> toMove = ScannerFileUtils.toScanDocuments(files);
                // The source copy is deleted after each move unless moveDocument returned the
                // document unmoved, for example with the app password on.
                for (MTScanDocument d : toMove) {
                    if(d != null) {
                        MTScanDocument moved = moveDocument(a, d, openExternal);
                        if (moved != d) {
                            deleteRecursively(d.getDocumentFile());
                        }
                        if (pC != null) {
                            pC.sendEmptyMessage(0);
                        }
                    }
                }
                completionHandler.sendEmptyMessage(0);
            }
        };
        // The dialog is skipped for a finishing activity, but the move thread still starts.
        if(!activity.isFinishing()) {
            progressDialog.show();
        }
        moveDocumentsThread.start();
    }

    /**
     * Returns the document unchanged when it already sits where toInternal asks, or when the app
     * password is on and the document is internal. Otherwise the folder is moved under a fixed
     * two-level path in external storage or the app files directory and removed from its source,
     * and a new MTScanDocument for the new location is returned. Callers compare the returned
     * object with the input to detect a real move.
     */
    public static MTScanDocument moveDocument(Context context, MTScanDocument document, boolean toInternal) {
        boolean isFileInternal = document.isInternal(context);

        if ((toInternal && isFileInternal) || (!toInternal && !isFileInternal)){
            return document;
        }

        if(context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean("app_password_on", false) && isFileInternal){
            // internal documents are not moved out while the app password is on
            return document;
        }

        File fileDir;
        if (isFileInternal) {
            fileDir = Environment.getExternalStorageDirectory();
        } else {
            fileDir = context.getFilesDir();
        }

        File directoryAndroid = new File(fileDir, "JotNot Scanner");
        File directoryDocuments = new File(directoryAndroid, "Documents");
        // mkdir creates only the last level, so the parent folder must already exist for this to
        // succeed.
        if (!directoryDocuments.exists()) {
            directoryDocuments.mkdir();
        }

        File toMoveTo = new File(directoryDocuments, document.getDocumentFile().getName());
        // While the target name is taken, another candidate is built with
        // BitmapFileUtils.nextFileName from the original name.
        while(toMoveTo.exists()){
            toMoveTo = new File(directoryDocuments, BitmapFileUtils.nextFileName(document.getDocumentFile().getName()));
        }

        BitmapFileUtils.moveFile(context, document.getDocumentFile(), toMoveTo);
        deleteRecursively(document.getDocumentFile());
        return new MTScanDocument(toMoveTo, false);
    }

    /**
     * Returns a rotated copy only when the EXIF orientation is non-zero; it returns null both when
     * no rotation is needed and when reading EXIF fails, so callers must keep the original bitmap
     * in those cases.
     */
    public static Bitmap rotateWithExif(Bitmap bitmap, File file){
        try{
            int rotation = BitmapFileUtils.getExifOrientation(file.getPath());
            if(rotation != 0){
                return BitmapFileUtils.rotateBitmap(bitmap, rotation);
            }
        }catch (IOException e){
            FirebaseCrashlytics.getInstance().recordException(e);
            AnalyticsLogger.logEvent("non_fatal_event_occurred", null, JotNotScannerApplication.get());
        }
        return null;
    }

}
