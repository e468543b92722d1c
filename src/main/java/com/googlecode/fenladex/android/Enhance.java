package com.googlecode.fenladex.android;

/**
 * Image border, scaling and tone curve methods.
 */
public class Enhance {
    static {
        // Both libraries are loaded once per class initialization, before any of the native
        // methods below can run.
        System.loadLibrary("pngt");
        System.loadLibrary("lept");
    }

    /**
     * Pads the image with a white border of the given width on each side.
     *
     * @param pixs  source pix
     * @param left  pixels added on the left
     * @param right pixels added on the right
     * @param top   pixels added on the top
     * @param bot   pixels added on the bottom
     * @return a new, larger pix
     */
    public static Pix a(Pix pixs, int left, int right, int top, int bot) {
        if (pixs == null)
            throw new IllegalArgumentException("Source pix must be non-null");

        // Returns a new PIX owned by the wrapper. pixs is not consumed and must still be recycled
        // by the caller.
        long nativePix = nativeAddBorderGeneral(pixs.getNativePix(), left, right, top, bot);

        if (nativePix == 0)
            throw new OutOfMemoryError();

        return new Pix(nativePix);
    }

    /**
     * Scales the image to the given size.
     *
     * @param pixs   source pix
     * @param width  width of the result
     * @param height height of the result
     * @return a new pix of width x height
     */
    public static Pix b(Pix pixs, int width, int height) {
        if (pixs == null)
            throw new IllegalArgumentException("Source pix must be non-null");

        // Zero from native code is the only failure signal, so a bad width or height also ends as
        // OutOfMemoryError.
        long nativePix = nativeScaleToSize(pixs.getNativePix(), width, height);

        if (nativePix == 0)
            throw new OutOfMemoryError();

        return new Pix(nativePix);
    }

    /**
     * Gamma and contrast curve (Leptonica pixGammaTRCMasked): values at or below minval go to 0,
     * at or above maxval to 255, and those between follow the gamma curve.
     *
     * @param pixd    null for a new pix, or pixs to change it in place
     * @param pixs    source pix
     * @param pixm    null to change the whole image, or a 1 bpp mask of the part to change
     * @param gamma   gamma correction; 1.0 is a straight line
     * @param minval  input value mapped to 0
     * @param maxval  input value mapped to 255
     * @return the changed pix: pixd when given, otherwise a new pix
     */
    public static Pix c(Pix pixd, Pix pixs, Pix pixm, float gamma, int minval, int maxval) {
        if (pixs == null)
            throw new IllegalArgumentException("Source pix must be non-null");

        // Zero tells the native call there is no pixd, so it builds a new pix.
        long nativePixd = pixd != null ? pixd.getNativePix() : 0;
        // Zero here means no mask, so the whole image is changed.
        long nativePixm = pixm != null ? pixm.getNativePix() : 0;
        long nativePix = nativeGammaTRCMasked(nativePixd, pixs.getNativePix(), nativePixm, gamma,
                minval, maxval);

        if (nativePix == 0)
            throw new OutOfMemoryError();

        // When native code worked in place, the same pointer comes back. Returning the existing
        // pixd wrapper keeps one wrapper per PIX, so recycling one cannot leave a second wrapper
        // pointing at freed memory.
        return nativePix == nativePixd ? pixd : new Pix(nativePix);
    }

    // ***************
    // * NATIVE CODE *
    // ***************

    private static native long nativeAddBorderGeneral(long nativePix, int left, int right, int top, int bot);

    private static native long nativeScaleToSize(long nativePix, int width, int height);

    private static native long nativeGammaTRCMasked(long nativePixd, long nativePixs, long nativePixm,
                                                    float gamma, int minval, int maxval);
}
