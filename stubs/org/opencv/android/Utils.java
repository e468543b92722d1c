/*
 * Stand-in for OpenCV for Android's org.opencv.android.Utils (absent from the desktop
 * org.openpnp:opencv jar used here): copies pixels between an android.graphics.Bitmap (read and
 * written as ARGB ints through getPixels/setPixels) and an OpenCV Mat, which holds them as
 * CV_8UC4 RGBA like Android's OpenCV. As there, the Mat takes the Bitmap's premultiplied colours
 * unless unPremultiplyAlpha is set, and matToBitmap takes 8-bit gray, RGB or RGBA Mats of the
 * Bitmap's size.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        bitmapToMat(bmp, mat, false);
    }

    /** Fills mat (re-created as CV_8UC4 of the Bitmap's size) with the Bitmap's RGBA pixels. */
    public static void bitmapToMat(Bitmap bmp, Mat mat, boolean unPremultiplyAlpha) {
        if (bmp == null) {
            throw new IllegalArgumentException("bmp == null");
        }
        if (mat == null) {
            throw new IllegalArgumentException("mat == null");
        }
        // This stub reads any Bitmap config through getPixels, whereas OpenCV's Utils accepts only
        // ARGB_8888 and RGB_565.
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];
        // getPixels answers unpremultiplied colours.
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            int a = pixel >>> 24;
            int r = (pixel >> 16) & 0xff;
            int g = (pixel >> 8) & 0xff;
            int b = pixel & 0xff;
            if (!unPremultiplyAlpha && a != 0xff) {
                r = (r * a + 127) / 255;
                g = (g * a + 127) / 255;
                b = (b * a + 127) / 255;
            }
            rgba[i * 4] = (byte) r;
            rgba[i * 4 + 1] = (byte) g;
            rgba[i * 4 + 2] = (byte) b;
            rgba[i * 4 + 3] = (byte) a;
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    public static void matToBitmap(Mat mat, Bitmap bmp) {
        matToBitmap(mat, bmp, false);
    }

    /** Writes mat's pixels into bmp, which must be mutable and of the Mat's size. */
    public static void matToBitmap(Mat mat, Bitmap bmp, boolean premultiplyAlpha) {
        if (mat == null) {
            throw new IllegalArgumentException("mat == null");
        }
        if (bmp == null) {
            throw new IllegalArgumentException("bmp == null");
        }
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int channels = mat.channels();
        if (mat.depth() != CvType.CV_8U || (channels != 1 && channels != 3 && channels != 4)) {
            throw new CvException("matToBitmap: Mat must be CV_8UC1, CV_8UC3 or CV_8UC4, is " + CvType.typeToString(mat.type()));
        }
        if (mat.rows() != height || mat.cols() != width) {
            throw new CvException("matToBitmap: Mat is " + mat.cols() + "x" + mat.rows() + ", Bitmap is " + width + "x" + height);
        }
        Mat source = mat.isContinuous() ? mat : mat.clone();
        byte[] data = new byte[width * height * channels];
        source.get(0, 0, data);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int r;
            int g;
            int b;
            int a = 0xff;
            if (channels == 1) {
                r = g = b = data[i] & 0xff;
            } else {
                r = data[i * channels] & 0xff;
                g = data[i * channels + 1] & 0xff;
                b = data[i * channels + 2] & 0xff;
                if (channels == 4) {
                    a = data[i * channels + 3] & 0xff;
                }
            }
            if (!premultiplyAlpha && a != 0xff) {
                // The Mat already holds premultiplied colours; setPixels takes unpremultiplied ones.
                r = a == 0 ? 0 : Math.min(255, (r * 255 + a / 2) / a);
                g = a == 0 ? 0 : Math.min(255, (g * 255 + a / 2) / a);
                b = a == 0 ? 0 : Math.min(255, (b * 255 + a / 2) / a);
            }
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bmp.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
