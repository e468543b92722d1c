package com.googlecode.fenladex.android;

import android.graphics.Bitmap;

/**
 * Image output methods.
 */
public class WriteFile {
    static {
        System.loadLibrary("pngt");
        System.loadLibrary("lept");
    }

    /**
     * Writes a Pix to a new opaque ARGB_8888 Bitmap. The native code hands the pixels back as
     * ARGB ints and the Bitmap is made from them in Java.
     *
     * @param pixs         the source image
     * @param isBlackWhite true to threshold the image at mid grey, so the Bitmap holds only black
     *                     and white pixels
     * @return a Bitmap of the same size, or null when the native code could not write it
     */
    public static Bitmap a(Pix pixs, boolean isBlackWhite) {
        if (pixs == null)
            throw new IllegalArgumentException("Source pix must be non-null");

        // The size is read before the native call so the buffer matches the Pix exactly.
        int width = pixs.getWidth();
        int height = pixs.getHeight();
        // One ARGB int per pixel, filled row by row by native code.
        int[] pixels = new int[width * height];

        // On false the buffer may be only partly written, so no Bitmap is built.
        if (!nativeWritePixels(pixs.getNativePix(), pixels, isBlackWhite))
            return null;

        // Stride equals width, matching how the buffer was sized.
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    // ***************
    // * NATIVE CODE *
    // ***************

    private static native boolean nativeWritePixels(long nativePix, int[] pixels, boolean blackWhite);
}
