package com.googlecode.fenladex.android;

/**
 * Methods for projective (perspecive) transformation.
 */
public class Projective {
    static {
        // Both native libraries load once, when the class is first initialized, before any native
        // method here can be called.
        System.loadLibrary("pngt");
        System.loadLibrary("lept");
    }

    /**
     * Projective transformation of a pix from one set of points to another.
     *
     * @param pixs      source pix to transform
     * @param ptas      source points
     * @param ptad      final transformed points
     * @param width     passed to the native call as its first int argument
     * @param height    passed to the native call as its second int argument
     * @param incolor   passed to the native call as its third int argument
     * @param useLinear passed to the native call as its boolean argument
     * @return A pix with the transformed image.
     */
    public static Pix a(Pix pixs, Pta ptas, Pta ptad, int incolor, int width, int height, boolean useLinear) {
        if (pixs == null) {
            throw new IllegalArgumentException("Source pix must be non-null");
        }
        long nativePix = nativePixProjectivePtaColorOptimization(pixs.getNativePix(), ptas.a(), ptad.a(),
                width, height, incolor, useLinear);
        // The native call returns 0 when it produces no pix, and that case is reported as
        // OutOfMemoryError.
        if (nativePix == 0) {
            throw new OutOfMemoryError();
        }
        return new Pix(nativePix);
    }

    public static native long nativePixProjectivePtaColorOptimization(long nativePixs, long nativePtas,
                                                                      long nativePtad, int width, int height, int incolor, boolean isLinear);
}
