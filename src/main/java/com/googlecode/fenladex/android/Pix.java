package com.googlecode.fenladex.android;

/**
 * Java representation of a native Leptonica PIX object.
 */
public class Pix {
    static {
        // Loaded here too, so a Pix can be used before any other wrapper class has been touched.
        System.loadLibrary("pngt");
        System.loadLibrary("lept");
    }

    /** Native pointer to the PIX object. */
    private final long mNativePix;

    /**
     * Set only by recycle. Once it is true, getNativePix throws, and so do getWidth and getHeight,
     * which go through it.
     */
    private boolean mRecycled;

    /**
     * Creates a new Pix wrapper for the specified native PIX object.
     *
     * @param nativePix A pointer to the native PIX object.
     */
    public Pix(long nativePix) {
        // Zero is not rejected here. The factory methods check for zero before wrapping.
        mNativePix = nativePix;
        mRecycled = false;
    }

    /**
     * Returns a pointer to the native Pix object. This is used by native code.
     *
     * @return a pointer to the native Pix object
     */
    public long getNativePix() {
        // Stops a destroyed PIX pointer from reaching native code.
        if (mRecycled)
            throw new IllegalStateException();

        return mNativePix;
    }

    /**
     * Returns the width of this Pix.
     *
     * @return the width of this Pix
     */
    public int getWidth() {
        return nativeGetWidth(getNativePix());
    }

    /**
     * Returns the height of this Pix.
     *
     * @return the height of this Pix
     */
    public int getHeight() {
        return nativeGetHeight(getNativePix());
    }

    /**
     * Releases the native Pix object. After this the Pix must not be used.
     */
    public void recycle() {
        // The flag makes recycle idempotent: the native PIX is destroyed at most once, however
        // often this is called.
        if (!mRecycled) {
            nativeDestroy(mNativePix);

            mRecycled = true;
        }
    }

    // ***************
    // * NATIVE CODE *
    // ***************

    private static native int nativeGetWidth(long nativePix);

    private static native int nativeGetHeight(long nativePix);

    private static native void nativeDestroy(long nativePix);
}
