/*
 * Manages one scanned document that lives on disk as a directory. An index.json file holds the
 * page list, tags, password, sharing flag and modified date, and four image folders (Original,
 * Enhanced, Display, Preview) hold one JPEG per page, named after the page id. Page edits change
 * the in-memory index and then write it back through ScannerUtils.saveDocumentIndex. Per-account
 * upload status is a separate list, loaded and saved through ScannerUtils under a static lock;
 * most read-modify-write paths reload that list first. Preview reads and writes share a one-permit
 * semaphore, missing previews are built on a background thread that reports through a Handler, and
 * PDF export runs as the writer in a readers-writer scheme.
 */
package com.teltatec.scanninglibrary.android.document_controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.googlecode.fenladex.android.Enhance;
import com.googlecode.fenladex.android.Pix;
import com.googlecode.fenladex.android.Projective;
import com.googlecode.fenladex.android.Pta;
import com.googlecode.fenladex.android.PtaBasic;
import com.googlecode.fenladex.android.ReadFile;
import com.googlecode.fenladex.android.WriteFile;
import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.JotNotScannerApplication;
import com.teltatec.scanninglibrary.android.ScannerFileUtils;
import com.teltatec.scanninglibrary.android.document_controls.document_json_utils.DocumentJSONObj;
import com.teltatec.scanninglibrary.android.document_controls.document_json_utils.DocumentPage;
import com.teltatec.scanninglibrary.android.eventtracking.JotNotException;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccount;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccountHelper;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_file_picker_controls.document_cloud_helpers.DocumentCloudInfo;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_file_picker_controls.document_cloud_helpers.DocumentCloudInfoJsonObj;
import com.squareup.moshi.Moshi;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import unnamed.PaperSize;
import unnamed.PathBuilder;
import unnamed.AnalyticsLogger;
import unnamed.BitmapFileUtils;
import unnamed.ScannerUtils;
import unnamed.ScanStorage;
import unnamed.AppUtils;

public class MTScanDocument implements Parcelable {

    /**
     * Paths relative to the document directory; the bare folder names below are the type keys that
     * getDirectoryFromType and getPageFromIndex accept.
     */
    private static final String ORIGINAL_DIRECTORY_NAME_PATH = "Images/Original";
    private static final String ENHANCED_DIRECTORY_NAME_PATH = "Images/Enhanced";
    private static final String DISPLAY_DIRECTORY_NAME_PATH = "Images/Display";
    private static final String PREVIEW_DIRECTORY_NAME_PATH = "Images/Preview";
    private static final String NO_MEDIA_FILE_NAME = ".nomedia";
    public static final String DOCUMENT_DIRECTORY_EXTENSION = ".jotnot";
    public static final String IMAGES_DIRECTORY_NAME = "Images";
    public static final String ORIGINAL_DIRECTORY_NAME = "Original";
    public static final String ENHANCED_DIRECTORY_NAME = "Enhanced";
    public static final String DISPLAY_DIRECTORY_NAME = "Display";
    public static final String PREVIEW_DIRECTORY_NAME = "Preview";

    /**
     * Root directory of the document. renameDocument, reload and verify can replace it, so always
     * read it through this field or getDocumentFile instead of caching it.
     */
    private File documentFile = null;

    // the file format that documents are saved in
    private static final String DOCUMENT_PAGE_EXTENSION = ".jpg";
    /**
     * In-memory copy of index.json. Mutating methods change it first and then save the whole
     * object, so later saves also write any unsaved changes, such as setEnhancedOrientation.
     */
    private DocumentJSONObj index;
    /**
     * Public preview state set by callers; this class does not read these three fields itself and
     * only carries them through the parcel.
     */
    public boolean previewIsDirty = false;

    public int previewRotation = 0;
    public int updatedPreviewPosition = -1;
    /**
     * Cached upload status entries for each cloud account. Several methods replace it from disk
     * before searching it, so a reference kept by a caller may go stale.
     */
    private DocumentCloudInfoJsonObj cloudInfoIndex = null;
    /**
     * Held while accounts.json is read, changed and written: each account's upload thread, with
     * its own or a shared document object, stores its status in the same file.
     */
    private static final Object CLOUD_INFO_LOCK = new Object();
    /**
     * A single permit, so a preview load in getFileWithDimensions and the move of a new preview
     * file in setImageForPage never overlap on this instance.
     */
    private Semaphore previewSemaphore = new Semaphore(1);
    /**
     * Counters for the lockRead/unlockRead and savePDF readers-writer scheme; every change to them
     * happens inside synchronized blocks on this object.
     */
    private LockState readWriteLock = new LockState();

    /**
     * Reads fields in exactly the order writeToParcel writes them: file, index, rotation, dirty
     * flag as an int, position, then the cloud info list. Changing one side without the other
     * corrupts the parcel.
     */
    public MTScanDocument(Parcel parcel) {
        documentFile = (File) parcel.readSerializable();
        index = parcel.readParcelable(DocumentJSONObj.class.getClassLoader());
        previewRotation = parcel.readInt();
        previewIsDirty = parcel.readInt() != 0;
        updatedPreviewPosition = parcel.readInt();
        ArrayList<DocumentCloudInfo> documentInfoList = new ArrayList<>();
        parcel.readList(documentInfoList, DocumentCloudInfo.class.getClassLoader());
        cloudInfoIndex = new DocumentCloudInfoJsonObj(documentInfoList);
    }

    /**
     * Opens the document in the given directory and loads its index.json
     *
     * @param documentFile the document directory
     * @param isNew        if true all image directories are created
     */
    public MTScanDocument(File documentFile, boolean isNew) {
        // The path is set before any directory work because initializeDirectories and
        // createNoMediaFileIfNeeded both build on documentFile.
        this.documentFile = documentFile;
        // A new document gets all four image folders. An existing one only gets the .nomedia
        // marker, which is created if it is absent.
        if (isNew) {
            initializeDirectories();
        } else {
            createNoMediaFileIfNeeded();
        }
        // Starts from an empty index, so a missing file or a failed read still leaves a usable
        // object with no pages.
        DocumentJSONObj documentIndex = new DocumentJSONObj();
        try {
            File indexFile = new File(getDocumentFile(), "index.json");
            // The path is rebuilt here rather than reusing indexFile; both point at the same
            // index.json.
            if (indexFile.exists()) {
                InputStream stream = new FileInputStream(new File(getDocumentFile(), "index.json"));
                // The buffer is sized from available() and filled by a single read call before the
                // bytes are decoded as UTF-8.
                byte[] buffer = new byte[stream.available()];
                stream.read(buffer);
                stream.close();
                String json = new String(buffer, "UTF-8");
                // Moshi maps the JSON text straight onto DocumentJSONObj.
                documentIndex = new Moshi.Builder().build().adapter(DocumentJSONObj.class).fromJson(json);
            } else {
                // A missing index.json is created empty, and the default index from above stays in
                // use.
                indexFile.createNewFile();
            }
        } catch (IOException e) {
            // Read or create failures are reported to Crashlytics and are not rethrown, so the
            // constructor always finishes.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // The cloud info list is loaded last because ScannerUtils.loadCloudInfo receives this
        // object and can rely on documentFile and index being set.
        index = documentIndex;
        reloadCloudInfo();
    }

    /**
     * Required by Parcelable; each entry is rebuilt by the Parcel constructor.
     */
    public static final Parcelable.Creator<MTScanDocument> CREATOR = new Parcelable.Creator<MTScanDocument>() {
        public MTScanDocument createFromParcel(Parcel in) {
            return new MTScanDocument(in);
        }

        public MTScanDocument[] newArray(int size) {
            return new MTScanDocument[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields are public and unsynchronized on their own; they are only safe to read or change
     * while holding the monitor of the LockState instance.
     */
    public class LockState {
        public int activeReaders = 0;
        public int activeWriters = 0;
        public int waitingWriters = 0;
    }

    /**
     * Returns document file
     *
     * @return File
     */
    public File getDocumentFile() {
        return documentFile;
    }

    /**
     * Adds page to document and saves changes
     */
    public void addPage() {
        // Appends a fresh DocumentPage and saves at once. No image files are written here, so
        // setImageForPage must be called for the new last index.
        List<DocumentPage> pages = index.getPages();
        DocumentPage page = new DocumentPage();
        pages.add(page);
        index.setPages(pages);
        ScannerUtils.saveDocumentIndex(this, index);
    }

    /**
     * getPageFromIndex already returns null for a missing file; the image check also rejects files
     * that exist but are not valid images.
     */
    public boolean checkIfEnhancedAvailable(int page) {
        File f = getPageFromIndex(ENHANCED_DIRECTORY_NAME, page);
        return f != null && f.exists() && BitmapFileUtils.isValidImage(f);
    }

    public boolean checkIfOriginalAvailable(int page) {
        File f = getPageFromIndex(ORIGINAL_DIRECTORY_NAME, page);
        return f != null && f.exists() && BitmapFileUtils.isValidImage(f);
    }

    /**
     * Unlike checkIfOriginalAvailable, getPageImageFile creates the Original folder if it is
     * absent and does not check that the file exists, so the exists call here does that work.
     */
    public boolean checkIfOriginalPageAvailable(int page) {
        File f = getPageImageFile(ORIGINAL_DIRECTORY_NAME, page);
        return f != null && f.exists() && BitmapFileUtils.isValidImage(f);
    }

    /**
     * Protected means the stored password is non-null and non-empty.
     */
    public boolean checkIfProtected() {
        String password = index.getGrapefruit();
        return password != null && !password.isEmpty();
    }

    /**
     * Returns document cloud info for given account
     *
     * @param accountId
     * @param accountType
     * @return DocumentCloudInfo
     */
    public DocumentCloudInfo getDocumentCloudInfo(String accountId, String accountType) {

        // Searches only the cached list without reloading it; returns the first entry whose id and
        // type both match, or null.
        for (DocumentCloudInfo info : cloudInfoIndex.documentInfos) {
            if (info.accountId.equals(accountId) && info.accountType.equals(accountType)) {
                return info;
            }
        }
        return null;
    }

    public List<DocumentCloudInfo> getDocumentInfoList() {
        return cloudInfoIndex.documentInfos;
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the page list.
     */
    public DocumentPage getDocumentPage(int index) {
        return this.index.getPages().get(index);
    }

    public String getDocumentPassword() {
        return index.getGrapefruit();
    }

    /**
     * Folds the per-account statuses into one value with the priority error > pending >
     * successful, counting only accounts in enabledAccountList.
     */
    public String getDocumentStatus(List<CloudAccount> enabledAccountList) {
        // Reloads first, so the result reflects status written by upload threads or other document
        // objects.
        reloadCloudInfo();
        String overallDocumentStatus = "";
        // With no enabled accounts the result is the empty string, not "pending".
        if (enabledAccountList == null || enabledAccountList.isEmpty()) {
            return overallDocumentStatus;
        } else {
            for (DocumentCloudInfo info : cloudInfoIndex.documentInfos) {
                if (verifyAccountIsEnabled(enabledAccountList, info)) {
                    // One failing account decides the result; the loop stops at once.
                    if (info.status.equals("error") || checkIfAccountError(info)) {
                        overallDocumentStatus = "error";
                        break;
                    } else {
                        // A pending status replaces an earlier successful one; successful is only
                        // taken while nothing is set. Example: statuses [successful, pending] give
                        // "pending", and [pending, successful] stay "pending".
                        if (info.status.equals("pending")) {
                            overallDocumentStatus = info.status;
                        } else if (info.status.equals("successful") &&
                                overallDocumentStatus.isEmpty()) {
                            overallDocumentStatus = info.status;
                        }
                    }
                }
            }
            // default to pending if no current status exists
            if (overallDocumentStatus.isEmpty()) {
                // Reached when no enabled account has an entry, or none has a recognised status.
                overallDocumentStatus = "pending";
            }
            return overallDocumentStatus;
        }
    }

    /**
     * The orientation is stored as a string, so a non-numeric value throws NumberFormatException.
     */
    public int getEnhancedOrientation(int index) {
        DocumentPage page = this.index.getPages().get(index);
        return Integer.parseInt(page.getEnhancedOrientation());
    }

    /**
     * Loads the image of the given type for a page, scaling it when it is smaller than the given size.
     *
     * @param type     The image type: Original, Enhanced, Display or Preview
     * @param page     The page index
     * @param width    the minimum width
     * @param height   the minimum height
     * @param h        (only for preview) handler notified when a missing preview has been created
     * @param rotation the rotation used when creating a missing preview
     * @param context  context
     */
    public Bitmap getFileWithDimensions(String type, int page,
                                        int width, int height, Handler h, int rotation, Context context) {
        // Only preview loads take the permit; all other types read without locking.
        if (type.equals(PREVIEW_DIRECTORY_NAME)) {
            try {
                previewSemaphore.acquire();
            } catch (InterruptedException ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }


        Bitmap theImage;
        // getPageImageFile picks the folder by type (Original for unknown types) and returns null
        // when the page has no name.
        File originalFile = getPageImageFile(type, page);
        //don't release this bitmap unless it's assigned and not the resized one
        theImage = BitmapFileUtils.loadBitmap(originalFile, !type.equals(PREVIEW_DIRECTORY_NAME), context);
        // A missing preview is built in the background and the caller gets null now; the Handler
        // later receives a message with arg1 set to 1 or 0.
        if (theImage == null) {
            // Compares with the literal "Preview", which equals PREVIEW_DIRECTORY_NAME. A null
            // handler means nothing is generated.
            if (type.equals("Preview") && h != null) {
                launchPreviewCreationThread(h, width, height, page, rotation, context);
            }
            theImage = null;
        } else if (theImage.getWidth() < width ||
                theImage.getHeight() < height) {
            // Scales only when the bitmap is smaller than the requested size in at least one
            // dimension; larger images are returned as they are.
            Bitmap changed = BitmapFileUtils.scaleBitmap(theImage, width, height);
            // The source is recycled only when scaleBitmap returned a different bitmap, so the
            // returned image is never a recycled one.
            if (theImage != changed) {
                theImage.recycle();
            }
            theImage = changed;
        }
        // Only preview loads release the semaphore, matching the acquire above.
        if (type.equals(PREVIEW_DIRECTORY_NAME)) {
            previewSemaphore.release();
        }
        return theImage;
    }

    /**
     * Parses the index date with the same pattern that setModifiedDate writes: full month name,
     * day, four-digit year, hour and minute. Throws ParseException for any other text.
     */
    public Date getModifiedDate() throws ParseException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("LLLL d, yyyy HH mm", Locale.US);
        String dateString = index.getModifiedDate();

        return dateFormat.parse(dateString);
    }

    /**
     * String.replace removes every occurrence of the extension, for example "Receipts.jotnot"
     * becomes "Receipts".
     */
    public String getName(boolean includeExtension) {
        String name = documentFile.getName();
        if (!includeExtension) {
            name = name.replace(DOCUMENT_DIRECTORY_EXTENSION, "");
        }
        return name;
    }

    /**
     * @return the number of pages of this document
     */
    public int getNumberOfPages() {
        return index.getNumOfPages();
    }

    /**
     * Named after the document without its extension, for example "Receipts.jotnot" maps to
     * "Receipts.pdf" in the storage PDF folder.
     */
    public File getPDFFile() {
        File pdfDir = ScanStorage.getInstance().getPdfDir();
        String fileName = getName(false);
        return new File(pdfDir, fileName + ".pdf");
    }

    /**
     * Gets the files that correspond to the given type.
     *
     * @param type The type of files you want returned, e.g. ORIGINAL_DIRECTORY_NAME,
     *             ENHANCED_DIRECTORY_NAME etc.
     * @return Files corresponding to all the pages in this document
     */
    public File[] getPageFiles(String type) {
        // The array has one slot for each page in the index; a slot stays null when that page has
        // no file of the requested type.
        File[] pages = new File[getNumberOfPages()];
        for (int i = 0; i < pages.length; i++) {
            File f = getPageFromIndex(type, i);
            pages[i] = f;
        }
        return pages;
    }

    /**
     * Returns the page's file in Images/type only if it exists; it returns null both for a
     * position past the end and for a missing file. It never creates folders.
     */
    public File getPageFromIndex(String type, int position) {
        List<DocumentPage> pages = index.getPages();
        int size = pages.size();
        // Only the upper bound is checked; a negative position throws from List.get.
        if (position >= size) {
            return null;
        }

        DocumentPage p = pages.get(position);

        String id = p.getId();
        File imagesDir = new File(documentFile, IMAGES_DIRECTORY_NAME);
        File destination = new File(imagesDir, type);
        String name = PathBuilder.concat(id, DOCUMENT_PAGE_EXTENSION);
        File ent = new File(destination, name);
        File orig = null;
        // The orig variable only carries ent out; the result is ent when it exists, otherwise
        // null.
        if (!ent.exists()) {
            return null;
        } else {
            orig = ent;
        }
        return orig;
    }

    public String getPageId(int position) {
        DocumentPage p = index.getPages().get(position);
        String id = p.getId();
        return id;
    }

    /**
     * Builds the expected path without checking that it exists, and creates the type's folder as a
     * side effect of getDirectoryFromType.
     */
    public File getPageImageFile(String type, int page) {
        File directory = getDirectoryFromType(type);
        String name = getPageName(page);
        // A null name means the page index is out of range or the page entry is null.
        if (name == null) return null;
        return new File(directory, name);
    }

    /**
     * Returns null instead of throwing for a null page list, an index past the end, or a null
     * page. The name is the page id plus ".jpg".
     */
    public String getPageName(int index) {
        List<DocumentPage> pages = this.index.getPages();
        if (pages == null) {
            return null;
        }
        int size = pages.size();
        if (size > index) {
            DocumentPage page = pages.get(index);
            if (page == null) {
                return null;
            }

            return page.getId() + DOCUMENT_PAGE_EXTENSION;
        }
        return null;
    }

    //returns the size set previously by the user.
    public PaperSize getPageSize(int index) {
        // Paper size is stored as two numeric strings, width first and height second; a bad value
        // throws NumberFormatException.
        DocumentPage page = this.index.getPages().get(index);

        String[] size = page.getPaperSize();
        float w = Float.parseFloat(size[0]);
        float h = Float.parseFloat(size[1]);
        return new PaperSize(w, h);
    }

    /*
    * Returns the preview directory for this document
    * @return File
    */
    public File getPreviewDirectory() {
        // Creates Images/Preview on demand, so callers can write into the returned folder
        // directly.
        File file = new File(documentFile, PREVIEW_DIRECTORY_NAME_PATH);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * The thumbnail size comes from dimension resources in pixels and is cast to int, dropping any
     * fraction.
     */
    public Bitmap getPreviewImage(Context context, int index, Handler handler, int rotation) {
        int thumbnailWidth = (int) context.getResources().getDimension(R.dimen.thumbnail_width);
        int thumbnailHeight = (int) context.getResources().getDimension(R.dimen.thumbnail_height);
        return getFileWithDimensions(PREVIEW_DIRECTORY_NAME, index, thumbnailWidth, thumbnailHeight,
                handler, rotation, context);
    }

    public String[] getTags() {
        return index.getTags();
    }

    /**
     * True only when a document folder of the same name exists under Documents in the app's
     * internal files directory; documentFile itself is not checked.
     */
    public boolean isInternal(Context context) {
        String internalFilePath = context.getFilesDir().getAbsolutePath();
        internalFilePath += "/JotNot Scanner/Documents";
        internalFilePath += "/" + getDocumentFile().getName();
        File internalFile = new File(internalFilePath);
        return internalFile.exists();
    }

    /**
     * Any account with a non-empty error makes the result false and stops the scan. Example:
     * [pending, error "x"] is false, and [pending, successful] is true.
     */
    public boolean isPending() {
        boolean isPending = false;
        for (DocumentCloudInfo info : cloudInfoIndex.documentInfos) {
            if (info.status.equals("pending")) {
                isPending = true;
            }
            if (!info.error.isEmpty()) {
                isPending = false;
                break;
            }
        }
        return isPending;
    }

    public boolean isShared() {
        return index.isShared();
    }


    /**
     * Readers wait while a writer is active or already waiting, so a queued savePDF is not held
     * off by a stream of new readers. Each call must be paired with unlockRead.
     */
    public void lockRead() {
        try {
            synchronized (readWriteLock) {
                // Loops because wait can return on notifyAll or spuriously; the condition is
                // checked again each time.
                while (readWriteLock.activeWriters > 0 || readWriteLock.waitingWriters > 0)
                    readWriteLock.wait();
                readWriteLock.activeReaders++;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Recreates enhancement for document from original file
     *
     * @param page
     * @param position
     * @param context
     */
    public void recreateEnhancedImage(int page, int position, Context context) {
        // load the original image of the page
        File originalFile = getPageFromIndex(ORIGINAL_DIRECTORY_NAME, page);
        // Rebuilds Images/Enhanced for one page from its original file, its saved corners and a
        // perspective transform. A missing original skips everything.
        Bitmap originalImage = BitmapFileUtils.loadBitmap(originalFile, true, context);
        if (originalImage != null) {

            // The EXIF-rotated bitmap replaces the loaded one, and the unrotated copy is recycled
            // when a different bitmap came back.
            Bitmap temp =
                    ScannerFileUtils.rotateWithExif(originalImage, originalFile);
            if (temp != null && originalImage != temp) {
                originalImage.recycle();
                originalImage = temp;
            }
            Bitmap result = null;
            // Corners are scaled to pixels of the rotated image, so width and height must be read
            // after the rotation step.
            float[] corners = getPageCorners(page,
                    originalImage.getWidth(), originalImage.getHeight());
            ArrayList<PointF> adjustedPoints = cornersToList(corners);
            // Without exactly eight stored corner values there is nothing to crop; the bitmap is
            // freed and no enhanced file is written.
            if (adjustedPoints != null) {
                adjustedPoints = ScannerUtils.orderCorners(adjustedPoints);
            } else {
                // Recycling here is needed because this early return skips the recycle at the end
                // of the method.
                originalImage.recycle();
                return;
            }
            try {
                // After orderCorners the four points are paired below with the rectangle corners
                // (0,0), (wd,0), (wd,hd) and (0,hd) in that order.
                PointF p1 = adjustedPoints.get(0);
                PointF p2 = adjustedPoints.get(1);
                PointF p3 = adjustedPoints.get(2);
                PointF p4 = adjustedPoints.get(3);
                // The transform works on a Pix built from the bitmap; a null result leaves result
                // null, and the save step then only logs.
                Pix orig = ReadFile.readBitmap(originalImage);
                if (orig != null) {

                    int width = orig.getWidth();
                    int height = orig.getHeight();

                    // The output width is the longer of the edges p1-p2 and p3-p4, so a skewed
                    // page is never squeezed. Example: edges of 980 and 1010 give wd 1010.
                    double wd1 = ScannerFileUtils.distance(p1, p2);
                    double wd2 = ScannerFileUtils.distance(p3, p4);
                    float wd = (float) Math.max(wd1, wd2);

                    // The output height is the longer of the edges p1-p4 and p2-p3, chosen the
                    // same way as the width.
                    float hd1 = (float) ScannerFileUtils.distance(p1, p4);
                    float hd2 = (float) ScannerFileUtils.distance(p2, p3);
                    float hd = Math.max(hd1, hd2);

                    float corner0x, corner0y;
                    float corner1x, corner1y;
                    float corner2x, corner2y;
                    float corner3x, corner3y;
                    // How far the output rectangle exceeds the image in each direction. Example:
                    // wd 1200 on a 1000-pixel-wide image gives a marginWidth of 200.
                    int marginWidth = (int) wd - width;
                    int marginHeight = (int) hd - height;
                    // Enhance.a is called only when at least one margin is positive, and a
                    // non-positive margin is passed as 0.
                    if (marginWidth > 0 && marginHeight > 0) {
                        orig = Enhance.a(orig, 0, marginWidth, 0, marginHeight);
                    } else if (marginWidth > 0) {
                        orig = Enhance.a(orig, 0, marginWidth, 0, 0);
                    } else if (marginHeight > 0) {
                        orig = Enhance.a(orig, 0, 0, 0, marginHeight);
                    }

                    // Both point lists are sized for the four corner pairs; pta1 gets the page
                    // corners and pta2 the rectangle corners.
                    Pta pta1 = new Pta(4);
                    Pta pta2 = new Pta(4);

                    PtaBasic.a(pta1, p1.x, p1.y);
                    corner0x = 0;
                    corner0y = 0;
                    PtaBasic.a(pta2, corner0x, corner0y);

                    PtaBasic.a(pta1, p2.x, p2.y);
                    corner1x = wd;
                    corner1y = 0;
                    PtaBasic.a(pta2, corner1x, corner1y);


                    PtaBasic.a(pta1, p3.x, p3.y);
                    corner2x = wd;
                    corner2y = hd;
                    PtaBasic.a(pta2, corner2x, corner2y);

                    PtaBasic.a(pta1, p4.x, p4.y);
                    corner3x = 0;
                    corner3y = hd;
                    PtaBasic.a(pta2, corner3x, corner3y);

                    // Rect.contains excludes its right and bottom edges, so the extra 1 lets a
                    // corner lying exactly on the image edge count as inside. Example: width 1000
                    // accepts x of 1000 and rejects 1001.
                    Rect bounds = new Rect(0, 0, orig.getWidth() + 1
                            , orig.getHeight() + 1);

                    // A corner outside the image in either axis sets the flag; its negation is
                    // passed to Projective.a.
                    boolean outOfBounds = !bounds.contains((int) p1.x, (int) p1.y);
                    outOfBounds |= !bounds.contains((int) p2.x, (int) p2.y);
                    outOfBounds |= !bounds.contains((int) p3.x, (int) p3.y);
                    outOfBounds |= !bounds.contains((int) p4.x, (int) p4.y);

                    // -256 is the fill colour for pixels outside the source image
                    Pix projectiveResult = Projective.a(orig, pta2, pta1,
                            -256, (int) wd, (int) hd, !outOfBounds);

                    // WriteFile.a builds the bitmap that is saved, after which the native Pix and
                    // Pta objects are released.
                    Pix finalProjective = Enhance.b(projectiveResult,
                            (int) wd, (int) hd);
                    result = WriteFile.a(finalProjective, false);
                    orig.recycle();
                    pta1.b();
                    pta2.b();
                    finalProjective.recycle();
                }

            } catch (Exception e) {
                // Any failure in the transform leaves result null, so setImageForPage logs a
                // non-fatal event and keeps the old enhanced file.
                result = null;
            }
            // Checked because the early-return path and a rotation step may already have recycled
            // a bitmap.
            if (!originalImage.isRecycled()) {
                originalImage.recycle();
            }
            // The position argument is passed as the rotation value used when the bitmap is saved.
            setImageForPage(ENHANCED_DIRECTORY_NAME, result, page, position, context);
        }
    }

    /**
     * Points the document at a folder of the same name inside the current storage documents
     * directory, for when that directory has moved. Nothing on disk is changed.
     */
    public void reload() {
        String documentFileName = getName(true);
        File documentsDirectory = ScanStorage.getInstance().getDocumentsDir();
        File newDocumentFile = new File(documentsDirectory, documentFileName);
        if (!documentFile.getAbsolutePath().equals(newDocumentFile.getAbsolutePath())) {
            documentFile = newDocumentFile;
        }
    }

    /**
     * Replaces the cached list with the file's contents under the static lock, so the read never
     * overlaps a save from another thread or another instance.
     */
    public void reloadCloudInfo() {
        synchronized (CLOUD_INFO_LOCK) {
            //reload current document info
            MTScanDocument mtDoc = this;
            cloudInfoIndex = ScannerUtils.loadCloudInfo(mtDoc);
        }
    }

    /**
     * Removes the page at the given index
     *
     * @param index
     */
    public void removePageAtIndex(int index) {
        // An invalid index gives a null page here, and the method does nothing.
        DocumentPage page = this.index.getPage(index);
        if (page == null) {
            return;
        }
        String id = page.getId();
        // Deletes the page's JPEG from all four image folders before removing the entry; a missing
        // file is just a failed delete.
        String[] imageDirectories = {ORIGINAL_DIRECTORY_NAME_PATH,
                DISPLAY_DIRECTORY_NAME_PATH, ENHANCED_DIRECTORY_NAME_PATH,
                PREVIEW_DIRECTORY_NAME_PATH};
        for (String directory : imageDirectories) {
            File imageDirectory = new File(this.documentFile, directory);
            File imageFile = new File(imageDirectory, PathBuilder.concat(id, DOCUMENT_PAGE_EXTENSION));
            imageFile.delete();
        }
        // The index is saved after the removal, so each later page shifts down by one position.
        this.index.removePage(index);
        ScannerUtils.saveDocumentIndex(this, this.index);
    }

    /**
     * Renames the folder in place to newName plus the document extension. documentFile changes
     * only when renameTo succeeds, and the return value reports that.
     */
    public boolean renameDocument(String newName) {
        File parentDirectory = documentFile.getParentFile();
        File oldDirectory = new File(parentDirectory, documentFile.getName());
        File newDirectory = new File(parentDirectory, PathBuilder.concat(newName, DOCUMENT_DIRECTORY_EXTENSION));
        if (oldDirectory.renameTo(newDirectory)) {
            documentFile = newDirectory;
            return true;
        } else {
            return false;
        }

    }

    /**
     * Resets the page at the given index. Removes display image so
     * that is must be regenerated.
     *
     * @param index
     */
    public boolean resetPageAtIndex(int index) {
        // The bound check guards getPage; a negative index is not checked here.
        if (index >= this.index.getNumOfPages()) {
            return false;
        }
        DocumentPage page = this.index.getPage(index);
        String id = page.getId();
        // Only the Display image is deleted, so it must be rebuilt from Original or Enhanced,
        // while the page entry and its other images stay.
        String[] imageDirectories = {DISPLAY_DIRECTORY_NAME_PATH};
        for (String directory : imageDirectories) {
            File imageDirectory = new File(this.documentFile, directory);
            File imageFile = new File(imageDirectory, PathBuilder.concat(id, DOCUMENT_PAGE_EXTENSION));
            imageFile.delete();
        }

        // The index is saved even though this method did not change it, which also writes any
        // pending in-memory edits.
        ScannerUtils.saveDocumentIndex(this, this.index);
        return true;
    }

    public void savePDF(final Context context) {
        // Runs the export off the calling thread and returns at once; callers get no completion
        // signal from this method.
        Thread t = new Thread() {
            public void run() {
                try {
                    // Registers as a waiting writer first, which makes new lockRead calls block
                    // until this export finishes.
                    synchronized (readWriteLock) {
                        readWriteLock.waitingWriters++;
                        // Waits until all readers have called unlockRead and no other export is
                        // running.
                        while (readWriteLock.activeReaders > 0 || readWriteLock.activeWriters > 0) {
                            readWriteLock.wait();
                        }
                        readWriteLock.waitingWriters--;
                        readWriteLock.activeWriters++;
                    }
                    // The finally block releases the writer slot and wakes waiters even if PDF
                    // creation throws.
                    try {
                        BitmapFileUtils.createPdfFile(MTScanDocument.this, checkIfProtected());
                    } finally {
                        // notifyAll wakes both blocked readers and any other waiting export
                        // thread.
                        synchronized (readWriteLock) {
                            readWriteLock.activeWriters--;
                            readWriteLock.notifyAll();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();
    }

    /**
     * Throws IndexOutOfBoundsException for an invalid page. The page object is put back in the
     * list and the whole index is saved.
     */
    public void setCorners(ArrayList<PointF> corners, int page) {
        DocumentPage documentPage = getPageAtIndex(page);
        documentPage.setCorners(corners);
        index.getPages().set(page, documentPage);
        ScannerUtils.saveDocumentIndex(this, this.index);
    }

    /**
     * The password is stored in the index as given; an empty string makes checkIfProtected return
     * false.
     */
    public void setDocumentPassword(String password) {
        index.setGrapefruit(password);
        ScannerUtils.saveDocumentIndex(this, this.index);
    }

    /**
     * Changes only the in-memory page; the value reaches index.json the next time any method saves
     * the index.
     */
    public void setEnhancedOrientation(int orientation, int index) {
        List<DocumentPage> pages = this.index.getPages();
        DocumentPage page = pages.get(index);
        page.setEnhancedOrientation(orientation);
    }

    /**
     * Stores document info containing an error
     *
     * @param error
     * @param info
     */
    public void setError(String error, DocumentCloudInfo info) {
        // A null info makes the call do nothing, so callers can pass a lookup result directly.
        if (info != null) {
            // A null or empty error marks the account successful and clears the stored error.
            if (error == null || error.isEmpty()) {
                //presume this is a call from upload success
                info.status = "successful";
                info.error = "";
            } else {
                info.status = "error";
                info.error = error;
            }
        }
    }

    /**
     * Stores the error in the document info of the given account
     *
     * @param error
     * @param account
     */
    public void setError(String error, CloudAccount account) {
        // Looks up the account's entry, which reloads the list, and updates it in memory only;
        // nothing is saved.
        setError(error, findDocumentInfo(account));
    }

    /**
     * Stores the error in the document info of the given account, updates its
     * needsUpdate flag and saves the info list
     *
     * @param account
     * @param error
     */
    public void setError(CloudAccount account, String error) {
        // Holds the static lock across lookup, change and save, so another thread cannot save its
        // own copy of the list in between.
        synchronized (CLOUD_INFO_LOCK) {
            DocumentCloudInfo info = findDocumentInfo(account);
            if (info != null) {
                setError(error, info);
                // Authentication, missing-folder and success leave needsUpdate false, so no retry
                // is queued; any other error sets it to true for another upload.
                if (error.equals("authentication") || error.equals("missing_folder") || error.isEmpty()) {
                    info.needsUpdate = false;
                } else {
                    info.needsUpdate = true;
                }
                updateCurrentInfoList();
            }
        }
    }

    /*
     * Sets the image for the given page index. In order to avoid copying,
     * This is going to write the bitmap to a file, and then store the file in the
     * document
     * @param type the image type, currently Original, Enhanced, Display, Preview
     * @param image the image
     * @param index the index to set the image at, (not the file name, the index of the jsonobject)
     * @param rotation the rotation the image is written with
     */
    public void setImageForPage(String type, Bitmap image, int index, int rotation, Context context) {
        // Checks the name and bitmap first; either one missing is reported as a non-fatal event
        // and nothing is written.
        String name = getPageName(index);
        if (image == null || name == null) {
            FirebaseCrashlytics.getInstance().recordException(
                    new JotNotException(context.getString(R.string.document_set_image_exception)));
            AnalyticsLogger.logEvent("non_fatal_event_occurred", null, context);
            return;
        }
        // Previews are written to a temporary file first and then renamed into place, so a preview
        // load holding the semaphore never sees a half-written file.
        if (type.equals(PREVIEW_DIRECTORY_NAME)) {
            try {
                // The temporary file has a fixed name in the shared temp folder.
                File cTemp = ScanStorage.getInstance().getTempDir();
                File temp = new File(cTemp, "previewTemp.jpg");
                temp.createNewFile();
                BitmapFileUtils.saveBitmap(temp.getParentFile(), image, temp.getName(), rotation, context);
                // The target path is built from the same type and page name that getPageImageFile
                // uses for preview loads.
                File previewFile = new File(documentFile,
                        IMAGES_DIRECTORY_NAME + "/" + type + "/" + getPageName(index));
                // The permit is held only for the rename, not for the slower JPEG write above.
                previewSemaphore.acquire();
                temp.renameTo(previewFile);

            } catch (InterruptedException | IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                AnalyticsLogger.logEvent("non_fatal_event_occurred", null, JotNotScannerApplication.get());
            }
            // Reached after both success and failure. The return skips the general write path
            // below.
            previewSemaphore.release();
            return;
        }
        //get the directory for this image type
        File d = new File(documentFile, PathBuilder.concat(IMAGES_DIRECTORY_NAME + "/", type));
        // Creates only the last folder level; Images is expected to exist already from
        // initializeDirectories.
        if (!d.exists()) {
            d.mkdir();
        }
        BitmapFileUtils.saveBitmap(d, image, name, rotation, context);
    }

    public void setIsShared(boolean shared) {
        index.setIsShared(shared);
        ScannerUtils.saveDocumentIndex(this, this.index);
    }

    /**
     * The date goes through AppUtils.toUtcDate before formatting. The pattern has no seconds, so
     * getModifiedDate returns whole minutes.
     */
    public void setModifiedDate(Date date) {
        Date roundedDate = AppUtils.toUtcDate(date);
        String formattedDate = new SimpleDateFormat("LLLL d, yyyy HH mm", Locale.US).format(roundedDate);
        index.setModifiedDate(formattedDate);
        ScannerUtils.saveDocumentIndex(this, this.index);
    }

    /**
     * Delegates to the CloudAccountHelper singleton, which receives this document and the account.
     */
    public void setNeedsUpdate(Context context, CloudAccount account) {
        CloudAccountHelper accountHelper = CloudAccountHelper.getInstance(context);
        accountHelper.setNeedsUpdate(this, account);
    }

    /**
     * Copies the tags into an array one slot longer and puts the new tag last, for example
     * ["a","b"] plus "c" gives ["a","b","c"]. Duplicates are not checked.
     */
    public void setNewTag(String tag) {
        String[] tags = index.getTags();
        String[] newTags = new String[tags.length + 1];
        for (int i = 0; i < tags.length; i++) {
            newTags[i] = tags[i];
        }
        newTags[tags.length] = tag;
        index.setTags(newTags);
        ScannerUtils.saveDocumentIndex(this, this.index);
    }

    /**
     * Stores size and units on the page, puts the page back and saves the whole index.
     */
    public void setPaperSize(PaperSize size, String units, int index) {
        DocumentPage page = getPageAtIndex(index);
        page.setPaperSize(size);
        page.setUnits(units);
        this.index.getPages().set(index, page);
        ScannerUtils.saveDocumentIndex(this, this.index);
    }

    /**
     * Sets the pending status of the document for the given account
     */
    public void setPending(CloudAccount lastAccessedAccount, boolean rename) {
        // Reloads and rewrites the list under one lock hold so a status saved by another thread is
        // not lost.
        synchronized (CLOUD_INFO_LOCK) {
            cloudInfoIndex = ScannerUtils.loadCloudInfo(this);
            boolean didSetPending = false;
            // The first entry matching both account name and type is marked pending, and the
            // rename or content flag is set according to the request.
            for (DocumentCloudInfo info : cloudInfoIndex.documentInfos) {
                if (info.accountId.equals(lastAccessedAccount.accountName) &&
                        info.accountType.equals(lastAccessedAccount.accountType)) {
                    didSetPending = true;
                    info.status = "pending";

                    if (rename) {
                        info.needsRenameUpdate = true;
                    } else {
                        info.needsUpdate = true;
                    }
                    updateCurrentInfoList();
                    break;
                }
            }
            // With no entry for the account, a new pending entry is appended and saved, so each
            // account has at most one entry added by this method.
            if (!didSetPending) {
                DocumentCloudInfo newInfo = new DocumentCloudInfo();
                newInfo.status = "pending";
                if (rename) {
                    newInfo.needsRenameUpdate = true;
                } else {
                    newInfo.needsUpdate = true;
                }
                newInfo.accountType = lastAccessedAccount.accountType;
                newInfo.accountId = lastAccessedAccount.accountName;
                // Appends to the just-reloaded list, so the save below keeps entries written by
                // other threads.
                cloudInfoIndex.documentInfos.add(newInfo);
                updateCurrentInfoList();
            }
        }
    }

    public void setTags(String[] tags) {
        index.setTags(tags);
        ScannerUtils.saveDocumentIndex(this, this.index);
    }

    /**
     * Stores given document info for account
     *
     * @param account
     * @param documentId
     * @param version
     * @param error
     * @param rename
     */
    public void storeDocumentStatus(CloudAccount account,
                                    String documentId, String version, String error, boolean rename) {
        // The static lock also covers the nested lookup, setError and save calls; Java monitors
        // are reentrant, so those nested synchronized blocks do not deadlock.
        synchronized (CLOUD_INFO_LOCK) {
            // if no errors, error is empty string
            if (error == null) {
                error = "";
            }
            // try to find existing info for account
            DocumentCloudInfo info = findDocumentInfo(account);
            // Without a matching entry, the branch below builds a new one with the same flags and
            // adds it through addDocumentInfo.
            if (info != null) {
                setError(error, info);
                // The same three cases that end a retry in setError(account, error), applied to
                // the rename flag or the content flag as requested.
                if (error.equals("authentication") || error.equals("missing_folder") || error.isEmpty()) {
                    if (rename) {
                        info.needsRenameUpdate = false;
                    } else {
                        info.needsUpdate = false;
                    }
                } else {
                    if (rename) {
                        info.needsRenameUpdate = true;
                    } else {
                        info.needsUpdate = true;
                    }
                }
                // A null version keeps the stored one, but documentId is always overwritten,
                // including with null.
                if (version != null) {
                    info.version = version;
                }
                info.documentId = documentId;
                updateCurrentInfoList();

            } else {
                // The new entry gets the account name as its id, so later lookups by accountName
                // find it.
                DocumentCloudInfo newInfo = new DocumentCloudInfo(account.accountName,
                        account.accountType, documentId, false);
                setError(error, newInfo);
                if (error.equals("authentication") || error.equals("missing_folder") || error.isEmpty()) {
                    if (rename) {
                        newInfo.needsRenameUpdate = false;
                    } else {
                        newInfo.needsUpdate = false;
                    }
                } else {
                    if (rename) {
                        newInfo.needsRenameUpdate = true;
                    } else {
                        newInfo.needsUpdate = true;
                    }
                }
                if (version != null) {
                    newInfo.version = version;
                }
                // addDocumentInfo reloads the list before appending, so entries saved by other
                // threads stay.
                addDocumentInfo(newInfo);
            }
        }
    }

    /*
     * Perform a swap. Basically this is a move the fromPos will end up at toPos
     */
    public void swapPages(int from, int to) {
        // A move, not an exchange. Example: [A,B,C,D] with from 0 and to 2 becomes [B,C,A,D],
        // because removal shifts the later pages before the insert.
        List<DocumentPage> pages = index.getPages();
        DocumentPage moved = pages.remove(from);
        pages.add(to, moved);
        index.setPages(pages);
        ScannerUtils.saveDocumentIndex(this, index);
    }

    /**
     * Decrements without checking that a matching lockRead happened, so each call must follow
     * exactly one lockRead.
     */
    public void unlockRead() {
        synchronized (readWriteLock) {
            readWriteLock.activeReaders--;
            readWriteLock.notifyAll();
        }
    }

    /**
     * Writes the cached list as it stands; callers should have reloaded and changed it under the
     * same lock first.
     */
    public void updateCurrentInfoList() {
        synchronized (CLOUD_INFO_LOCK) {
            ScannerUtils.saveCloudInfo(this, cloudInfoIndex);
        }
    }

    /**
     * Returns false only when the document folder is unusable and has no pages. Otherwise it tries
     * to move a misnamed folder into the documents directory.
     */
    public boolean verify() {
        //verify that the file exists.
        boolean deepCorruption = false;
        // IMAGES_DIRECTORY_NAME matches no case in getDirectoryFromType, so the default branch
        // checks Images/Original, creating it when absent.
        if (!documentFile.exists() || !documentFile.getName().endsWith(DOCUMENT_DIRECTORY_EXTENSION) ||
                !getDirectoryFromType(IMAGES_DIRECTORY_NAME).exists()) {
            // A document that still has pages in its index is kept and renamed instead of being
            // reported corrupt.
            if (index.getNumOfPages() > 0) {

                String name = documentFile.getName();
                // Adds the extension to the current name and places the folder in the storage
                // documents directory.
                name = PathBuilder.concat(name, DOCUMENT_DIRECTORY_EXTENSION);
                File f = new File(ScanStorage.getInstance().getDocumentsDir(), name);
                // documentFile changes only if the rename succeeds; a failed rename still returns
                // true.
                if (documentFile.renameTo(f)) {
                    documentFile = f;
                }
            } else {
                deepCorruption = true;
            }
        }
        return !deepCorruption;
    }

    /**
     * Adds document info to index for account
     *
     * @param newInfo
     */
    public void addDocumentInfo(DocumentCloudInfo newInfo) {
        // Reloads under the lock before appending so the save does not overwrite entries added
        // elsewhere.
        synchronized (CLOUD_INFO_LOCK) {
            reloadCloudInfo();
            cloudInfoIndex.documentInfos.add(newInfo);
            ScannerUtils.saveCloudInfo(this, cloudInfoIndex);
        }
    }

    /**
     * Returns true if account for document info has error status.
     * This indicates that the account is not authenticated or there is
     * a missing folder.
     *
     * @param info
     * @return
     */
    private boolean checkIfAccountError(DocumentCloudInfo info) {
        // Evaluates to true exactly when the stored error is "authentication" or "missing_folder",
        // the two errors that getDocumentStatus counts as account failures.
        return !info.error.isEmpty() && info.error.equals("authentication") ||
                info.error.equals("missing_folder");
    }

    //simple method to convert inputs to pointfs
    private ArrayList<PointF> cornersToList(float[] corners) {
        // Needs exactly four x,y pairs in order; any other length gives null, which stops
        // recreateEnhancedImage.
        if (corners == null || corners.length != 8) return null;
        ArrayList<PointF> points = new ArrayList<>();
        points.add(new PointF(corners[0], corners[1]));
        points.add(new PointF(corners[2], corners[3]));
        points.add(new PointF(corners[4], corners[5]));
        points.add(new PointF(corners[6], corners[7]));
        return points;
    }

    /**
     * The marker is placed inside Images, so all four page folders below it are covered.
     */
    private void createNoMediaFileIfNeeded() {
        // create .nomedia file so gallery app won't show document pages.
        File f = new File(documentFile, IMAGES_DIRECTORY_NAME);
        File nomediaFile = new File(f, NO_MEDIA_FILE_NAME);
        // A failed create is only printed; the document still opens.
        if (!nomediaFile.exists()) {
            try {
                nomediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Searches cloud info index for match with given account
     *
     * @param lastAccessedAccount
     * @return DocumentCloudInfo
     */
    private DocumentCloudInfo findDocumentInfo(CloudAccount lastAccessedAccount) {
        // Always reloads first, so the returned object belongs to the fresh list, and changes to
        // it are saved by updateCurrentInfoList.
        reloadCloudInfo();
        DocumentCloudInfo info = null;
        for (DocumentCloudInfo existingInfo : cloudInfoIndex.documentInfos) {
            if (existingInfo.accountId.equals(lastAccessedAccount.accountName) &&
                    existingInfo.accountType.equals(lastAccessedAccount.accountType)) {
                info = existingInfo;
                break;
            }
        }
        return info;
    }

    /**
     * Returns a directory based on type.
     *
     * @param type
     * @return
     */
    private File getDirectoryFromType(String type) {
        // Each branch creates its folder on demand.
        switch (type) {
            case ORIGINAL_DIRECTORY_NAME:
                return getOriginalDirectory();
            case ENHANCED_DIRECTORY_NAME:
                return getEnhanceDirectory();
            case DISPLAY_DIRECTORY_NAME:
                return getDisplayDirectory();
            case PREVIEW_DIRECTORY_NAME:
                return getPreviewDirectory();
            // Unknown types fall back to the Original folder instead of failing.
            default:
                return getOriginalDirectory();
        }
    }

    /*
     * Returns the cropped directory for this document
     * @return File
     */
    private File getDisplayDirectory() {
        // Creates Images/Display with any missing parents on first access.
        File file = new File(this.documentFile, DISPLAY_DIRECTORY_NAME_PATH);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /*
     * Returns the enhanced directory for this document
     * @return File
     */
    private File getEnhanceDirectory() {
        // Creates Images/Enhanced with any missing parents on first access.
        File file = new File(this.documentFile, ENHANCED_DIRECTORY_NAME_PATH);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Chooses the best source for a preview: Display, then Enhanced, then Original. A fallback is
     * taken only when the earlier file is missing or not a valid image.
     */
    private File getFileForPreview(int page) {
        File file = getPageFromIndex(DISPLAY_DIRECTORY_NAME, page);
        if (file == null || !file.exists() || !BitmapFileUtils.isValidImage(file)) {
            file = getPageFromIndex(ENHANCED_DIRECTORY_NAME, page);
        }
        // The result may still be null or invalid if the original is also missing; the caller
        // checks existence again.
        if (file == null || !file.exists() || !BitmapFileUtils.isValidImage(file)) {
            file = getPageFromIndex(ORIGINAL_DIRECTORY_NAME, page);
        }
        return file;
    }

    /*
     * Returns the original directory for this document
     * @return File
     */
    private File getOriginalDirectory() {
        // Creates Images/Original with any missing parents on first access.
        File file = new File(documentFile, ORIGINAL_DIRECTORY_NAME_PATH);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Throws IndexOutOfBoundsException for an invalid position.
     */
    private DocumentPage getPageAtIndex(int indexPosition) {
        DocumentPage p = index.getPages().get(indexPosition);
        return p;
    }

    /**
     * Turns stored corner fractions into pixels: even indices are multiplied by the width, odd
     * ones by the height. Example: "0.25" at index 0 with width 2000 gives 500.
     */
    private float[] getPageCorners(int index, float baseWidth, float baseHeight) {
        DocumentPage p = this.index.getPages().get(index);
        String[] strCorners = p.getCorners();
        // One null value makes the whole set unusable, so null is returned and no enhanced image
        // is built.
        for (String s : strCorners) {
            if (s == null) return null;
        }
        float[] corners = new float[strCorners.length];
        for (int x = 0; x < strCorners.length; x++) {
            float val = Float.parseFloat(strCorners[x]);
            if (x % 2 == 0) {
                //width
                corners[x] = val * baseWidth;
            } else {
                corners[x] = val * baseHeight;
            }
        }
        return corners;
    }

    /**
     * Returns the stored corner values unscaled as points, pairing entries 0-1, 2-3 and so on. An
     * odd trailing value is ignored.
     */
    public ArrayList<PointF> getPageCorners(int index) {
        DocumentPage p = this.index.getPages().get(index);
        String[] strCorners = p.getCorners();
        for (String s : strCorners) {
            if (s == null) {
                return null;
            }
        }
        ArrayList<PointF> corners = new ArrayList<>();
        // Example: ["0.1","0.2","0.9","0.2"] gives the points (0.1,0.2) and (0.9,0.2).
        for (int x = 0; x < strCorners.length / 2; x++) {
            PointF p1 = new PointF();

            p1.x = Float.parseFloat(strCorners[(x * 2)]);
            p1.y = Float.parseFloat(strCorners[(x * 2) + 1]);

            corners.add(p1);
        }
        return corners;
    }

    /*
     * Creates the directories for the document
     */
    private void initializeDirectories() {
        // Images is created first because the four page folders below it are made with plain
        // mkdir, which does not create parents.
        File file = new File(this.documentFile, IMAGES_DIRECTORY_NAME);
        file.mkdir();
        //create original, enhanced, display and preview directories
        new File(file, ORIGINAL_DIRECTORY_NAME).mkdir();
        new File(file, ENHANCED_DIRECTORY_NAME).mkdir();
        new File(file, DISPLAY_DIRECTORY_NAME).mkdir();
        new File(file, PREVIEW_DIRECTORY_NAME).mkdir();

        // Called after Images exists, so the marker file can be created inside it.
        createNoMediaFileIfNeeded();
    }

    /**
     * Launches new thread to create preview image.
     *
     * @param handler
     * @param desiredWidth
     * @param desiredHeight
     * @param page
     * @param rotation
     * @param context
     */
    private void launchPreviewCreationThread(Handler handler, int desiredWidth, int desiredHeight,
                                             int page, int rotation, Context context) {
        // The thread reads the page files without taking the preview semaphore; only the final
        // rename path in setImageForPage uses it.
        Thread thread = new Thread() {
            public void run() {
                boolean success = false;
                Bitmap image = null;
                // Uses the best available page image; if none loads, success stays false and the
                // handler still gets a message.
                File file = getFileForPreview(page);
                if (file != null && file.exists()) {
                    image = BitmapFileUtils.loadBitmap(file, false, context);
                }
                if (image != null) {
                    int desiredH = desiredHeight;
                    int desiredW = desiredWidth;
                    int bmH = image.getHeight();
                    int bmW = image.getWidth();
                    float adjustedH = desiredH;
                    float adjustedW = desiredW;
                    // Fits the image inside the desired box while keeping its aspect ratio.
                    // Example: a 1000x2000 image into 200x200 gives an input ratio of 0.5, under
                    // the output ratio of 1.0, so the width becomes 100 and the preview 100x200.
                    float inAspectRatio = bmW / (float) bmH;
                    float outAspectRatio = adjustedW / adjustedH;
                    // A wider box than the image means the height is the limit and the width is
                    // reduced; otherwise the height is reduced.
                    if (outAspectRatio > inAspectRatio) {
                        //input's height is bound
                        adjustedW = (int) (inAspectRatio * adjustedH);
                    } else {
                        adjustedH = (int) (adjustedW / inAspectRatio);
                    }

                    Bitmap changedImage = null;
                    // A zero size can come from the int truncation above; createScaledBitmap is
                    // skipped then, and an out-of-memory failure also leaves changedImage null.
                    if (adjustedW > 0 && adjustedH > 0) {
                        try {
                            changedImage = Bitmap.createScaledBitmap(image, (int) adjustedW,
                                    (int) adjustedH, false);
                        } catch (OutOfMemoryError er) {
                        }
                    }
                    // Looked up again on this thread, so a page removed meanwhile yields null and
                    // nothing is saved.
                    String filename = getPageName(page);
                    if (filename != null) {
                        BitmapFileUtils.saveBitmap(getPreviewDirectory(),
                                changedImage, filename, rotation, context);
                        success = true;
                    }
                }
                // Exactly one message is sent on every path, with arg1 set to 1 after a save and 0
                // otherwise.
                Message message = Message.obtain();
                message.arg1 = success ? 1 : 0;
                handler.sendMessage(message);
            }
        };
        thread.start();
    }

    /**
     * An entry counts as enabled only when both its id and type match one account's name and type.
     */
    private boolean verifyAccountIsEnabled(List<CloudAccount> enabledAccountList,
                                           DocumentCloudInfo info) {
        for (CloudAccount account : enabledAccountList) {
            if (info.accountId.equals(account.accountName) &&
                    info.accountType.equals(account.accountType)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the Parcel constructor field for field.
        dest.writeSerializable(documentFile);
        dest.writeParcelable(index, flags);
        dest.writeInt(previewRotation);
        dest.writeInt(previewIsDirty ? 1 : 0);
        dest.writeInt(updatedPreviewPosition);
        dest.writeList(cloudInfoIndex.documentInfos);
    }

}
