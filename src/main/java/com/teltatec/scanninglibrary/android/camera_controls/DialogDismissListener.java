/*
 * Click listener that simply dismisses the dialog whose button was pressed, whatever button index
 * it is given.
 */
package com.teltatec.scanninglibrary.android.camera_controls;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
