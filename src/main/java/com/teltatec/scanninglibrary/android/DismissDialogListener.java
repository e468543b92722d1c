/*
 * Dialog button handler that closes the dialog it is attached to.
 */
package com.teltatec.scanninglibrary.android;

import android.app.Activity;
import android.content.DialogInterface;

public final class DismissDialogListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public DismissDialogListener(Activity a){
        super();
        this.activity = a;
    }
    @Override
    public void onClick(DialogInterface dialog, int id) {
        // A finishing activity's dialog is left alone rather than dismissed.
        if(!activity.isFinishing()){
            dialog.dismiss();
        }
    }
}
