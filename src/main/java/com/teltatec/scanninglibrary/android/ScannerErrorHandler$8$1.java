package com.teltatec.scanninglibrary.android;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

/**
 * Success callback after the delete started by the listener that deletes every document under the
 * handler's key.
 */
public class ScannerErrorHandler$8$1 implements Handler.Callback {
    public final ScannerErrorHandler$8 parent;
    public final DialogInterface dialogInterface;

    public ScannerErrorHandler$8$1(ScannerErrorHandler$8 parent, DialogInterface dialogInterface) {
        this.parent = parent;
        this.dialogInterface = dialogInterface;
    }

    @Override
    public boolean handleMessage(Message msg) {

        dialogInterface.dismiss();

        // Remove the document from the Documents list
        this.parent.handler.documents.remove(this.parent.document);

        // An empty list removes the key from the map. Otherwise the list is stored back under the
        // key and the view is refreshed.
        if (this.parent.handler.documents.size() <= 0) {
            this.parent.handler.documentMap.remove(this.parent.handler.key);
        }
        else {
            this.parent.handler.documentMap.put(this.parent.handler.key, this.parent.handler.documents);
            this.parent.handler.updateView(true);
        }

        return false;
    }
}
