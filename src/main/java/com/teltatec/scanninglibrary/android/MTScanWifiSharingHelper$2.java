package com.teltatec.scanninglibrary.android;

import android.content.DialogInterface;

public class MTScanWifiSharingHelper$2 implements DialogInterface.OnClickListener {
    public final MTScanWifiSharingHelper this$0;

    public MTScanWifiSharingHelper$2(MTScanWifiSharingHelper this$0) {
        this.this$0 = this$0;
    }

    /**
     * Only closes the dialog. The server and the sharing state are left as they are.
     */
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
