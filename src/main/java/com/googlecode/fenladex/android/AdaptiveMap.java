package com.googlecode.fenladex.android;

/**
 * Background normalization (adaptive mapping) methods.
 */
public class AdaptiveMap {
    static {
        // Both libraries are loaded once, when the class is first used. The native method below
        // cannot be called until this block has run.
        System.loadLibrary("pngt");
        System.loadLibrary("lept");
    }

    /**
     * Normalizes the image background to an even value (Leptonica pixBackgroundNormMorph): the
     * background is estimated with a grayscale closing on a reduced copy and each pixel is
     * scaled so that the local background becomes bgval. Shading and uneven light go away.
     *
     * @param pixs      source pix (8 or 32 bpp)
     * @param reduction reduction factor for the background estimate, 2 to 16
     * @param size      odd size of the closing, in reduced pixels
     * @param bgval     target background value, typically 200 to 255
     * @return a new, normalized pix
     */
    public static Pix a(Pix pixs, int reduction, int size, int bgval) {
        if (pixs == null)
            throw new IllegalArgumentException("Source pix must be non-null");

        // The result is a new PIX owned by the returned wrapper, and the caller must recycle it.
        // pixs is left as it was and stays the caller's to recycle.
        long nativePix = nativeBackgroundNormMorph(pixs.getNativePix(), reduction, size, bgval);

        // Zero is the only failure signal from native code, so any failure, whatever its cause,
        // surfaces as OutOfMemoryError.
        if (nativePix == 0)
            throw new OutOfMemoryError();

        return new Pix(nativePix);
    }

    // ***************
    // * NATIVE CODE *
    // ***************

    private static native long nativeBackgroundNormMorph(long nativePix, int reduction, int size, int bgval);
}
