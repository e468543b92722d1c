/*
 * Forwards a point to native nativePtaAddPt, passing the value of ptaTemp.a(), and returns the
 * native int result.
 */
package com.googlecode.fenladex.android;

/**
 * Basic native pta class.
 */
public class PtaBasic {
    public static int a(Pta ptaTemp, float jx, float jy) {
        return nativePtaAddPt(ptaTemp.a(), jx, jy);
    }

    public static native int nativePtaAddPt(long nativePta, float x, float y);
}
