/*
 * Stands in for the native half of the Leptonica wrappers in com.googlecode.fenladex.android
 * (Pix, Pta, PtaBasic, ReadFile, WriteFile, Enhance, AdaptiveMap, Projective): the JNI library
 * "pngt", which hands every call on to Debian's Leptonica (libleptonica-dev, liblept.so).
 * Built by tools/native.sh into target/native/libpngt.so.
 *
 * Pixels cross the JNI boundary as Android ARGB ints (0xAARRGGBB, what Bitmap.getPixels gives
 * and Bitmap.createBitmap takes); Leptonica keeps 32 bpp pixels as 0xRRGGBBAA words.
 */
#include <jni.h>
#include <allheaders.h>

#define JNI_FN(cls, name) Java_com_googlecode_fenladex_android_##cls##_##name

/* ---- Pix ---- */

JNIEXPORT jint JNICALL JNI_FN(Pix, nativeGetWidth)(JNIEnv *env, jclass clazz, jlong nativePix) {
    return pixGetWidth((PIX *) (intptr_t) nativePix);
}

JNIEXPORT jint JNICALL JNI_FN(Pix, nativeGetHeight)(JNIEnv *env, jclass clazz, jlong nativePix) {
    return pixGetHeight((PIX *) (intptr_t) nativePix);
}

JNIEXPORT void JNICALL JNI_FN(Pix, nativeDestroy)(JNIEnv *env, jclass clazz, jlong nativePix) {
    PIX *pix = (PIX *) (intptr_t) nativePix;
    pixDestroy(&pix);
}

/* ---- Pta, PtaBasic ---- */

JNIEXPORT jlong JNICALL JNI_FN(Pta, nativeCreate)(JNIEnv *env, jclass clazz, jint n) {
    return (jlong) (intptr_t) ptaCreate(n);
}

JNIEXPORT void JNICALL JNI_FN(Pta, nativeDestroy)(JNIEnv *env, jclass clazz, jlong nativePta) {
    PTA *pta = (PTA *) (intptr_t) nativePta;
    ptaDestroy(&pta);
}

JNIEXPORT jint JNICALL JNI_FN(PtaBasic, nativePtaAddPt)(JNIEnv *env, jclass clazz, jlong nativePta,
                                                       jfloat x, jfloat y) {
    return ptaAddPt((PTA *) (intptr_t) nativePta, x, y);
}

/* ---- ReadFile, WriteFile ---- */

/* Builds a 32 bpp PIX (spp 3) from width * height ARGB ints. */
JNIEXPORT jlong JNICALL JNI_FN(ReadFile, nativeReadPixels)(JNIEnv *env, jclass clazz, jintArray pixels,
                                                          jint width, jint height) {
    if (width <= 0 || height <= 0 || (*env)->GetArrayLength(env, pixels) < (jlong) width * height)
        return 0;
    PIX *pix = pixCreateNoInit(width, height, 32);
    if (!pix) return 0;
    /* A 32 bpp PIX has one word per pixel and no row padding (wpl == width). */
    l_uint32 *data = pixGetData(pix);
    (*env)->GetIntArrayRegion(env, pixels, 0, width * height, (jint *) data);
    for (l_int64 i = 0, n = (l_int64) width * height; i < n; i++)
        data[i] = (data[i] << 8) | (data[i] >> 24);
    return (jlong) (intptr_t) pix;
}

/*
 * Writes the pix as opaque ARGB ints into pixels (width * height). With blackWhite the pix is
 * first reduced to luminance and thresholded at mid grey, so only black and white come out.
 */
JNIEXPORT jboolean JNICALL JNI_FN(WriteFile, nativeWritePixels)(JNIEnv *env, jclass clazz, jlong nativePix,
                                                               jintArray pixels, jboolean blackWhite) {
    PIX *pixs = (PIX *) (intptr_t) nativePix;
    PIX *pix32;
    if (blackWhite) {
        PIX *pix8 = pixConvertTo8(pixs, 0);
        PIX *pix1 = pix8 ? pixThresholdToBinary(pix8, 128) : NULL;
        pix32 = pix1 ? pixConvertTo32(pix1) : NULL;
        pixDestroy(&pix8);
        pixDestroy(&pix1);
    } else {
        pix32 = pixConvertTo32(pixs);
    }
    if (!pix32) return JNI_FALSE;
    l_int32 w = pixGetWidth(pix32), h = pixGetHeight(pix32), wpl = pixGetWpl(pix32);
    if ((*env)->GetArrayLength(env, pixels) < (jlong) w * h) {
        pixDestroy(&pix32);
        return JNI_FALSE;
    }
    jint *out = (*env)->GetPrimitiveArrayCritical(env, pixels, NULL);
    if (!out) {
        pixDestroy(&pix32);
        return JNI_FALSE;
    }
    l_uint32 *data = pixGetData(pix32);
    for (l_int32 y = 0; y < h; y++) {
        l_uint32 *line = data + (l_int64) y * wpl;
        jint *row = out + (l_int64) y * w;
        for (l_int32 x = 0; x < w; x++)
            row[x] = (jint) (0xff000000u | (line[x] >> 8));
    }
    (*env)->ReleasePrimitiveArrayCritical(env, pixels, out, 0);
    pixDestroy(&pix32);
    return JNI_TRUE;
}

/* ---- Enhance, AdaptiveMap ---- */

/* Pads the pix with white by the given number of pixels on each side. */
JNIEXPORT jlong JNICALL JNI_FN(Enhance, nativeAddBorderGeneral)(JNIEnv *env, jclass clazz, jlong nativePix,
                                                               jint left, jint right, jint top, jint bot) {
    PIX *pixs = (PIX *) (intptr_t) nativePix;
    l_uint32 white;
    if (pixGetBlackOrWhiteVal(pixs, L_GET_WHITE_VAL, &white)) return 0;
    return (jlong) (intptr_t) pixAddBorderGeneral(pixs, left, right, top, bot, white);
}

JNIEXPORT jlong JNICALL JNI_FN(Enhance, nativeScaleToSize)(JNIEnv *env, jclass clazz, jlong nativePix,
                                                          jint width, jint height) {
    return (jlong) (intptr_t) pixScaleToSize((PIX *) (intptr_t) nativePix, width, height);
}

/* pixd 0: a new pix; pixd == pixs: in place. pixm 0: the whole image. */
JNIEXPORT jlong JNICALL JNI_FN(Enhance, nativeGammaTRCMasked)(JNIEnv *env, jclass clazz, jlong nativePixd,
                                                             jlong nativePixs, jlong nativePixm, jfloat gamma,
                                                             jint minval, jint maxval) {
    return (jlong) (intptr_t) pixGammaTRCMasked((PIX *) (intptr_t) nativePixd, (PIX *) (intptr_t) nativePixs,
                                                (PIX *) (intptr_t) nativePixm, gamma, minval, maxval);
}

JNIEXPORT jlong JNICALL JNI_FN(AdaptiveMap, nativeBackgroundNormMorph)(JNIEnv *env, jclass clazz,
                                                                      jlong nativePix, jint reduction,
                                                                      jint size, jint bgval) {
    return (jlong) (intptr_t) pixBackgroundNormMorph((PIX *) (intptr_t) nativePix, NULL, reduction, size, bgval);
}

/* ---- Projective ---- */

/*
 * Projective warp straight into a width x height image (only the output area is computed).
 * The point sets go in Leptonica's pixProjectivePta order: the first holds the 4 points in the
 * output image, the second the matching 4 points in pixs. incolor (0xRRGGBBAA) fills what falls
 * outside pixs. isLinear: bilinear interpolation; otherwise each output pixel takes the nearest
 * source pixel.
 */
JNIEXPORT jlong JNICALL JNI_FN(Projective, nativePixProjectivePtaColorOptimization)(
        JNIEnv *env, jclass clazz, jlong nativePixs, jlong nativePtas, jlong nativePtad,
        jint width, jint height, jint incolor, jboolean isLinear) {
    PIX *pixs = (PIX *) (intptr_t) nativePixs;
    PTA *ptaOut = (PTA *) (intptr_t) nativePtas, *ptaIn = (PTA *) (intptr_t) nativePtad;
    if (!pixs || !ptaOut || !ptaIn || width <= 0 || height <= 0
            || ptaGetCount(ptaOut) != 4 || ptaGetCount(ptaIn) != 4)
        return 0;
    l_float32 *vc = NULL;
    if (getProjectiveXformCoeffs(ptaOut, ptaIn, &vc)) return 0;
    PIX *pix32 = pixConvertTo32(pixs);
    PIX *pixd = pix32 ? pixCreateNoInit(width, height, 32) : NULL;
    if (!pixd) {
        pixDestroy(&pix32);
        lept_free(vc);
        return 0;
    }
    pixCopyResolution(pixd, pixs);
    l_int32 w = pixGetWidth(pix32), h = pixGetHeight(pix32), wpls = pixGetWpl(pix32), wpld = pixGetWpl(pixd);
    l_uint32 *datas = pixGetData(pix32), *datad = pixGetData(pixd);
    l_uint32 colorval = (l_uint32) incolor;
    for (l_int32 i = 0; i < height; i++) {
        l_uint32 *lined = datad + (l_int64) i * wpld;
        for (l_int32 j = 0; j < width; j++) {
            l_uint32 val = colorval;
            if (isLinear) {
                l_float32 x, y;
                projectiveXformPt(vc, j, i, &x, &y);
                /* Inside means within half a pixel of the image; the edge pixels extend to it. */
                if (x >= -0.5f && y >= -0.5f && x < w - 0.5f && y < h - 0.5f) {
                    if (x < 0) x = 0;
                    if (y < 0) y = 0;
                    if (x > w - 1) x = w - 1;
                    if (y > h - 1) y = h - 1;
                    l_int32 x0 = (l_int32) x, y0 = (l_int32) y;
                    l_int32 x1 = x0 + 1 < w ? x0 + 1 : x0, y1 = y0 + 1 < h ? y0 + 1 : y0;
                    l_float32 fx = x - x0, fy = y - y0;
                    l_uint32 *l0 = datas + (l_int64) y0 * wpls, *l1 = datas + (l_int64) y1 * wpls;
                    l_uint32 p00 = l0[x0], p01 = l0[x1], p10 = l1[x0], p11 = l1[x1];
                    val = 0;
                    for (int shift = 0; shift < 32; shift += 8) {
                        l_float32 c = (1 - fy) * ((1 - fx) * ((p00 >> shift) & 0xff) + fx * ((p01 >> shift) & 0xff))
                                      + fy * ((1 - fx) * ((p10 >> shift) & 0xff) + fx * ((p11 >> shift) & 0xff));
                        val |= (l_uint32) (c + 0.5f) << shift;
                    }
                }
            } else {
                l_int32 x, y;
                projectiveXformSampledPt(vc, j, i, &x, &y);
                if (x >= 0 && y >= 0 && x < w && y < h)
                    val = datas[(l_int64) y * wpls + x];
            }
            lined[j] = val;
        }
    }
    pixDestroy(&pix32);
    lept_free(vc);
    return (jlong) (intptr_t) pixd;
}
