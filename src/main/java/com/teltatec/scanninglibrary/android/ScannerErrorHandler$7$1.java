package com.teltatec.scanninglibrary.android;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

/**
 * Success callback for a single-document delete.
 */
public class ScannerErrorHandler$7$1 implements Handler.Callback {
    public final ScannerErrorHandler$7 parent;
    public final DialogInterface dialogInterface;

    public ScannerErrorHandler$7$1(ScannerErrorHandler$7 parent, DialogInterface dialogInterface) {
        this.parent = parent;
        this.dialogInterface = dialogInterface;
    }

    @Override
    public boolean handleMessage(Message msg) {

        dialogInterface.dismiss();

        // Remove the document from the Document list

        parent.handler.documents.remove(parent.document);

        // An empty list removes the key from the map instead of storing an empty list. The view is
        // refreshed only when documents remain.
        if (parent.handler.documents.size() <= 0) {
            parent.handler.documentMap.remove(parent.handler.key);
        }
        else {
            parent.handler.documentMap.put(parent.handler.key, parent.handler.documents);
            parent.handler.updateView(true);
        }

        return false;
    }
}
