/*
 * Decides where scanned documents, PDFs and temporary files go, using matching folder trees under
 * shared external storage and under the app's internal files directory. One lazily created
 * instance holds the flag that picks a tree, while the folder paths are static fields. init must
 * run before the getters, because it records the flag and creates each folder. Until then
 * getPdfDir and getDocumentsDir return null. getTempDir rebuilds its folder when it has gone
 * missing.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;

import com.teltatec.scanninglibrary.android.ScannerFileUtils;

import java.io.File;
import java.io.IOException;

public class ScanStorage {

    public static File externalRootDir;
    public static File externalDocumentsDir;
    public static File externalTempDir;
    public static File externalPdfDir;
    public static File internalRootDir;
    public static File internalDocumentsDir;
    public static File internalTempDir;
    public static File internalPdfDir;
    /**
     * Set by init. It defaults to false, so the getters use the internal tree until init sets it.
     */
    public boolean useExternalStorage;
    public static ScanStorage instance;

    /**
     * Creates the instance on first call. Its folders stay unset until init is called on it.
     */
    public static ScanStorage getInstance() {
        if (instance == null) {
            instance = new ScanStorage();
        }
        return instance;
    }

    /**
     * Unlike getTempDir, this returns the stored path even if the folder was deleted after init.
     */
    public File getPdfDir() {
        if (useExternalStorage) return externalPdfDir;
        else return internalPdfDir;
    }

    public File getTempDir() {
        if (useExternalStorage) {
            // Rebuilds the path when it is null or the folder was removed after init, so callers
            // get the folder back instead of a stale path.
            if (externalTempDir == null || !externalTempDir.exists()) {
                externalTempDir = new File(externalRootDir, ".temp");
                if (!externalTempDir.exists()) {
                    externalTempDir.mkdir();
                    try {
                        // An empty .nomedia file tells the Android media scanner to skip this
                        // folder, which keeps temporary scan images out of gallery apps.
                        File nomedia = new File(externalTempDir, ".nomedia");
                        nomedia.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return externalTempDir;
        } else {
            if (internalTempDir == null || !internalTempDir.exists()) {
                internalTempDir = new File(internalRootDir, ".temp");
                if (!internalTempDir.exists()) {
                    internalTempDir.mkdir();
                    try {
                        File nomedia = new File(internalTempDir, ".nomedia");
                        nomedia.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return internalTempDir;
        }
    }

    public File getDocumentsDir() {
        if (useExternalStorage) return externalDocumentsDir;
        else return internalDocumentsDir;
    }

    public void init(boolean useExternalStorage, Context context) {
        this.useExternalStorage = useExternalStorage;

        // Each mkdir creates a single level, so the root must exist before Documents, .temp and
        // PDF are created inside it.
        File extRootDir = Environment.getExternalStorageDirectory();
        externalRootDir = new File(extRootDir, "JotNot Scanner");
        if (!externalRootDir.exists()) {
            externalRootDir.mkdir();
        }

        externalDocumentsDir = new File(externalRootDir, "Documents");
        if (!externalDocumentsDir.exists()) {
            externalDocumentsDir.mkdir();
        }

        // Same creation and .nomedia step that getTempDir repeats on demand.
        externalTempDir = new File(externalRootDir, ".temp");
        if (!externalTempDir.exists()) {
            externalTempDir.mkdir();
            try {
                File nomedia = new File(externalTempDir, ".nomedia");
                nomedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Delete the "temp" folder if present
        File oldTempDir = new File(externalRootDir, "temp");
        // Removes a leftover non-hidden temp folder and its contents. Only the hidden .temp folder
        // is kept.
        if (oldTempDir.exists()) {
            ScannerFileUtils.deleteRecursively(oldTempDir);
        }

        externalPdfDir = new File(externalRootDir, "PDF");
        if (!externalPdfDir.exists()) {
            externalPdfDir.mkdir();
        }

        // The internal tree uses the same folder names under the app-private files directory, so
        // switching the flag changes only the root.
        File intRootDir = context.getFilesDir();
        internalRootDir = new File(intRootDir, "JotNot Scanner");
        if (!internalRootDir.exists()) {
            internalRootDir.mkdir();
        }

        internalDocumentsDir = new File(internalRootDir, "Documents");
        if (!internalDocumentsDir.exists()) {
            internalDocumentsDir.mkdir();
        }

        internalTempDir = new File(internalRootDir, ".temp");
        if (!internalTempDir.exists()) {
            internalTempDir.mkdir();
            try {
                File nomedia = new File(internalTempDir, ".nomedia");
                nomedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        internalPdfDir = new File(internalRootDir, "PDF");
        if (!internalPdfDir.exists()) {
            internalPdfDir.mkdir();
        }

    }


}
