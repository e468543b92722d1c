package com.googlecode.fenladex.android;

/**
 * Java representation of a native Leptonica PTA (array of points) object.
 */
public class Pta {
    static {
        System.loadLibrary("pngt");
        System.loadLibrary("lept");
    }

    /** Native pointer to the PTA object. */
    private final long mNativePta;

    private boolean mRecycled;

    /**
     * Creates an empty point array with room for n points; points are added with
     * {@link PtaBasic#a(Pta, float, float)}.
     *
     * @param n initial capacity
     */
    public Pta(int n) {
        // The native array starts empty. n sets only the room reserved for points, not how many
        // there are.
        mNativePta = nativeCreate(n);
        // Throwing here means a constructed Pta never holds a zero pointer.
        if (mNativePta == 0) {
            throw new OutOfMemoryError();
        }
        mRecycled = false;
    }

    /**
     * Returns a pointer to the native PTA object. This is used by native code.
     *
     * @return a pointer to the native PTA object
     */
    public long a() {
        // Stops a destroyed PTA pointer from reaching native code.
        if (mRecycled)
            throw new IllegalStateException();

        return mNativePta;
    }

    /**
     * Releases the native PTA object. After this the Pta must not be used.
     */
    public void b() {
        // Idempotent: the native PTA is freed at most once, and later calls do nothing.
        if (!mRecycled) {
            nativeDestroy(mNativePta);

            mRecycled = true;
        }
    }

    // ***************
    // * NATIVE CODE *
    // ***************

    private static native long nativeCreate(int n);

    private static native void nativeDestroy(long nativePta);
}
