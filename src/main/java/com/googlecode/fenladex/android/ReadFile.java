package com.googlecode.fenladex.android;

import android.graphics.Bitmap;

/**
 * Image input and output methods.
 */
public class ReadFile {
    static {
        System.loadLibrary("pngt");
        System.loadLibrary("lept");
    }

    /**
     * Creates a 32 bpp Pix object from Bitmap data. The pixels are read in Java with
     * {@link Bitmap#getPixels} and copied into the Pix by the native code.
     *
     * @param bmp source bitmap
     * @return a Pix object containing a copy of the bitmap's pixels, or null when the native
     *         code could not make one
     */
    public static Pix readBitmap(Bitmap bmp) {
        if (bmp == null)
            throw new IllegalArgumentException("Source bitmap must be non-null");

        int width = bmp.getWidth();
        int height = bmp.getHeight();
        // Holds one ARGB int per pixel. For example, a 100x50 bitmap gives 5000 ints.
        int[] pixels = new int[width * height];
        // The stride equals width, so rows are packed with no gap, which is the layout
        // nativeReadPixels is given.
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);

        long nativePix = nativeReadPixels(pixels, width, height);

        // Unlike the other wrappers, failure here returns null instead of throwing.
        if (nativePix == 0)
            return null;

        return new Pix(nativePix);
    }

    // ***************
    // * NATIVE CODE *
    // ***************

    private static native long nativeReadPixels(int[] pixels, int width, int height);
}
