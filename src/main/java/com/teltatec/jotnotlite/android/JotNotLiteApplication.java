/*
 * Application subclass that tells the scanner library base class it is the free version and not a
 * debug build.
 */
package com.teltatec.jotnotlite.android;

import com.teltatec.scanninglibrary.android.JotNotScannerApplication;

public class JotNotLiteApplication extends JotNotScannerApplication {

    @Override
    public boolean appIsFreeVersion() {
        return true;
    }

    @Override
    public boolean isDebugBuild() {
        return false;
    }

}
