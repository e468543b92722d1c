/*
 * Serves the scanned documents through a local Wi-Fi server. It builds the variables for the HTML
 * listing page and, for a download request, turns a requested name and format into one file. That
 * file is a single document as .jot or .pdf, all documents zipped as PDFs, or a backup of all of
 * them. Documents are read from both storage directories, and only folders that verify are kept.
 * The two dialog listeners close the sharing dialog, and one also stops the server and clears
 * sharingActive.
 */
package com.teltatec.scanninglibrary.android;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.BitmapFileUtils;
import unnamed.ScanStorage;
import unnamed.WifiServer;

public class MTScanWifiSharingHelper extends Object {
    /**
     * Display name and URL name of one listed document; both are the same document name here.
     */
    public class FileInfo {
        private String name = "";
        private String urlName = "";
        public FileInfo(String name, String urlName) {
            this.name = name;
            this.urlName = urlName;
        }
    }

    public Activity activity;
    public WifiServer server;
    public boolean sharingActive;

    public MTScanWifiSharingHelper(Activity activity) {
        this.activity = activity;
    }

    //Build html template variables
    public final HashMap<String, Object> buildTemplateParams(List<MTScanDocument> documents, Context context) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("localizedTitle", context.getString(R.string.wifi_sharing_html_title));
        params.put("localizedHeading", context.getString(R.string.wifi_sharing_html_header));
        params.put("downloadAll", context.getString(R.string.download_all));
        params.put("downloadBackup", context.getString(R.string.download_backup));

        List<FileInfo> files = new ArrayList<>();
        for (MTScanDocument document : documents) {
            String fileName = document.getName(false);
            String urlName = fileName;
            if(urlName == null) {
                urlName = document.getName(false);
            }
            files.add(new FileInfo(fileName, urlName));
            params.put("files", files);
        }
        return params;
    }

    /**
     * Returns null for an unknown format, and for .jot when no document matches.
     */
    public File getDownloadFile(String specificPdfDocumentName, String specificFileFormat, Context context) {
        File fileToShare  = null;

        ArrayList<MTScanDocument> allDocuments = listAllDocuments();

        //Check if specific doc was requested and fetch it
        MTScanDocument specificDocument = null;
        for (MTScanDocument document : allDocuments) {
            // Matches the first document whose name is contained in the requested name, with
            // external documents checked first. For example, a request for "Receipt 2.pdf" picks
            // "Receipt" if that document comes before "Receipt 2".
            if (specificPdfDocumentName.contains(document.getName(false))) {
                specificDocument = document; //First doc match
                break;
            }
        }

        switch (specificFileFormat) {
            case ".jot" :
                if (specificDocument != null) {
                    fileToShare = BitmapFileUtils.createJotFile(specificDocument, context, false);
                }
                break;
            case ".pdf" : //Specific one requested
                if (specificDocument != null) {
                    fileToShare = BitmapFileUtils.createPdfFile(specificDocument, specificDocument.checkIfProtected());
                    break;
                }
                // No matching document: falls through to share all documents
            case ".zip" :
            case ".bjot" :
                // true for .zip and for a .pdf request that fell through; only .bjot builds a
                // backup of .jot files.
                boolean isPdf = specificFileFormat.equals(".bjot") ? false : true;

                //Create file list
                ArrayList<File> zipInputFileList = new ArrayList<>();
                for (MTScanDocument entry : allDocuments) {
                    if (entry != null) {
                        File file = isPdf ? BitmapFileUtils.createPdfFile(entry, entry.checkIfProtected()) :  BitmapFileUtils.createJotFile(entry, context, false);
                        zipInputFileList.add(file);
                    }
                }

                //Create array from ArrayList
                File[] zipInputFiles = new File[zipInputFileList.size()];
                zipInputFileList.toArray(zipInputFiles);
                // PDFs go into a zip named "JotNotDocuments", and .jot files into a backup file.
                fileToShare = isPdf ? BitmapFileUtils.createZipFile(context, zipInputFiles, "JotNotDocuments") : BitmapFileUtils.createBackupFile(context, zipInputFiles);
                break;
        }
        return fileToShare;
    }

    //Build documents from the given folders, keeping only valid ones.
    public final ArrayList<MTScanDocument> verifyDocuments(File[] documentFolders) {
        ArrayList<MTScanDocument> documents = new ArrayList<>();
        if(documentFolders != null && documentFolders.length > 0) {
            for(File file : documentFolders) {
                MTScanDocument document = new MTScanDocument(file, false);
                if (document.verify()) {
                    documents.add(document);
                }
            }
        }
        return documents;
    }

    //List all documents on internal and external storage.
    public final ArrayList<MTScanDocument> listAllDocuments() {
        // External documents come first in the result; within each directory the order is whatever
        // listFiles returns.
        File[] external = ScanStorage.getInstance().externalDocumentsDir.listFiles();
        File[] internal = ScanStorage.getInstance().internalDocumentsDir.listFiles();
        ArrayList<MTScanDocument> externalDocuments = verifyDocuments(external);
        externalDocuments.addAll(verifyDocuments(internal));
        return externalDocuments;
    }

    /**
     * Closes the dialog, stops the running server and marks sharing inactive; server must be
     * non-null.
     */
    public static class StopSharingClickListener implements DialogInterface.OnClickListener {
        public final MTScanWifiSharingHelper sharingHelper;

        public StopSharingClickListener(MTScanWifiSharingHelper sharingHelper) {
            this.sharingHelper = sharingHelper;
        }

        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            sharingHelper.server.stop();
            sharingHelper.sharingActive = false;
        }
    }

    /**
     * Only closes the dialog; the server keeps running.
     */
    public static class DismissClickListener implements DialogInterface.OnClickListener {
        public final MTScanWifiSharingHelper sharingHelper;

        public DismissClickListener(MTScanWifiSharingHelper sharingHelper) {
            this.sharingHelper = sharingHelper;
        }

        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }
}
