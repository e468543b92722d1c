package com.teltatec.scanninglibrary.android;

import android.content.DialogInterface;

public class MTScanWifiSharingHelper$1 implements DialogInterface.OnClickListener {
    public final MTScanWifiSharingHelper this$0;

    public MTScanWifiSharingHelper$1(MTScanWifiSharingHelper this$0) {
        this.this$0 = this$0;
    }

    /**
     * Stopping the server from this button ends sharing. The flag is cleared after the stop call.
     */
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this$0.server.stop();
        this$0.sharingActive = false;
    }
}
