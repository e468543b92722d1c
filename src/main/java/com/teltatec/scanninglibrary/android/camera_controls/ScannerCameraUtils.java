package com.teltatec.scanninglibrary.android.camera_controls;

import android.content.DialogInterface;

/**
 * Helpers shared by the camera screens.
 */
public class ScannerCameraUtils {

    /**
     * Button of the "unable to import image" dialog: closes the dialog and leaves the user on the
     * screen the import was started from.
     */
    public static class CameraCropImportDialogClick implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The button index is not read; every button only closes the dialog.
            dialog.dismiss();
        }
    }
}
