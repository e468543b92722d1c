package com.googlecode.fenladex.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The Leptonica wrappers called as CornerSelectionActivity.performCrop and FilterActivity call them. */
@RunWith(RobolectricTestRunner.class)
public class LeptonicaTest {

    /** An upright page: white, a black block at the top left, a grey bar at the bottom. */
    private static Bitmap page(int w, int h) {
        Bitmap page = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        // On 300x400 the block spans x 30-120, y 40-120, and the bar x 60-270, y 320-360.
        canvas.drawRect(w * 0.1f, h * 0.1f, w * 0.4f, h * 0.3f, paint);
        paint.setColor(Color.GRAY);
        canvas.drawRect(w * 0.2f, h * 0.8f, w * 0.9f, h * 0.9f, paint);
        return page;
    }

    /** The page drawn in perspective onto a dark photo, its corners at quad (TL, TR, BR, BL). */
    private static Bitmap photo(Bitmap page, int w, int h, float[] quad) {
        Bitmap photo = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.rgb(30, 30, 30));
        float pw = page.getWidth(), ph = page.getHeight();
        Matrix matrix = new Matrix();
        // With four point pairs, setPolyToPoly maps the page corners exactly onto quad as a full
        // perspective transform; quad must run TL, TR, BR, BL.
        matrix.setPolyToPoly(new float[]{0, 0, pw, 0, pw, ph, 0, ph}, 0, quad, 0, 4);
        canvas.drawBitmap(page, matrix, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        return photo;
    }

    /** performCrop's steps: pad, source and destination points, Projective.a, Enhance.b, WriteFile.a. */
    private static Bitmap crop(Bitmap photo, float[] q) {
        Pix pix = ReadFile.readBitmap(photo);
        // Each output side is the longer of its two opposite edges. For the first quad, top is
        // hypot(310, 30) ≈ 311.4 and bottom hypot(380, 20) ≈ 380.5. Left is hypot(30, 420) ≈ 421.1
        // and right hypot(40, 410) ≈ 412.0, so the output is 380x421.
        float longX = Math.max((float) Math.hypot(q[2] - q[0], q[3] - q[1]), (float) Math.hypot(q[4] - q[6], q[5] - q[7]));
        float longY = Math.max((float) Math.hypot(q[6] - q[0], q[7] - q[1]), (float) Math.hypot(q[4] - q[2], q[5] - q[3]));
        int cropWidth = (int) longX, cropHeight = (int) longY;
        int dw = cropWidth - pix.getWidth(), dh = cropHeight - pix.getHeight();
        // Grows the pix when the output is larger. In the second case the output is 360x280
        // against a 300x260 photo, so it grows by 60 and 20.
        if (dw > 0 || dh > 0) pix = Enhance.a(pix, 0, Math.max(dw, 0), 0, Math.max(dh, 0));
        Pta source = new Pta(4), destination = new Pta(4);
        float[] d = {0, 0, longX, 0, longX, longY, 0, longY};
        boolean isInside = true;
        for (int i = 0; i < 4; i++) {
            PtaBasic.a(source, q[2 * i], q[2 * i + 1]);
            PtaBasic.a(destination, d[2 * i], d[2 * i + 1]);
            // Checked against the padded size. In the second case the width is 360, and x=380 is
            // not below 361, so isInside is false.
            isInside &= q[2 * i] >= 0 && q[2 * i + 1] >= 0 && q[2 * i] < pix.getWidth() + 1 && q[2 * i + 1] < pix.getHeight() + 1;
        }
        Pix warped = Projective.a(pix, destination, source, -256, cropWidth, cropHeight, isInside);
        return WriteFile.a(Enhance.b(warped, cropWidth, cropHeight), false);
    }

    /** Mean absolute difference of the grey values, after scaling b to a's size. */
    private static double difference(Bitmap a, Bitmap b) {
        Bitmap scaled = Bitmap.createScaledBitmap(b, a.getWidth(), a.getHeight(), true);
        int n = a.getWidth() * a.getHeight();
        int[] pa = new int[n], pb = new int[n];
        a.getPixels(pa, 0, a.getWidth(), 0, 0, a.getWidth(), a.getHeight());
        scaled.getPixels(pb, 0, a.getWidth(), 0, 0, a.getWidth(), a.getHeight());
        double sum = 0;
        for (int i = 0; i < n; i++) sum += Math.abs(grey(pa[i]) - grey(pb[i]));
        return sum / n;
    }

    private static int grey(int argb) {
        return (Color.red(argb) + Color.green(argb) + Color.blue(argb)) / 3;
    }

    @Test
    public void perspectiveQuadrilateralWarpsToTheUprightPage() {
        Bitmap page = page(300, 400);
        float[] quad = {120, 80, 430, 110, 470, 520, 90, 500};
        Bitmap upright = crop(photo(page, 600, 600, quad), quad);
        // Mean grey difference of under 5 levels, after scaling the crop back to 300x400.
        assertTrue("difference " + difference(page, upright), difference(page, upright) < 5);

        // A corner beyond the photo: the pix is padded and what lies outside the photo comes out white.
        float[] outside = {20, 20, 380, 20, 380, 300, 20, 300};
        Bitmap wide = crop(photo(page, 300, 260, outside), outside);
        // The width comes from the quad, (int) 360, not from the 300 px photo.
        assertEquals(360, wide.getWidth());
        // Output (340, 270) maps back to photo point (360, 290), outside the 300x260 photo.
        assertEquals(Color.WHITE, wide.getPixel(340, 270));
        // Output (70, 60) is photo (90, 80), which is page point (70/1.2, 60/0.7) ≈ (58, 86),
        // inside the black block.
        assertTrue(grey(wide.getPixel(70, 60)) < 50);
    }

    /** A page shaded from light grey on the left to dark grey on the right, with black text strokes. */
    private static Bitmap shadedPage(int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < w; x++) {
            // With w=400 the grey falls from 250 at x=0 to 111 at x=399, using integer division.
            int v = 250 - 140 * x / w;
            for (int y = 0; y < h; y++) bitmap.setPixel(x, y, Color.rgb(v, v, v));
        }
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(20, 20, 20));
        // Strokes are 8 px high every 60 rows from y=40, inset 30 px. At h=300 they sit at rows
        // 40, 100, 160 and 220.
        for (int y = 40; y < h - 40; y += 60) canvas.drawRect(30, y, w - 30, y + 8, paint);
        return bitmap;
    }

    /** The lowest and highest grey of the background (row 15, clear of the strokes). */
    private static int[] backgroundRange(Bitmap bitmap) {
        int[] range = {255, 0};
        for (int x = 0; x < bitmap.getWidth(); x++) {
            // Row 15 lies above the first stroke at row 40, so it sees only background.
            range[0] = Math.min(range[0], grey(bitmap.getPixel(x, 15)));
            range[1] = Math.max(range[1], grey(bitmap.getPixel(x, 15)));
        }
        return range;
    }

    @Test
    public void filtersDoWhatTheirNamesSay() {
        Bitmap shaded = shadedPage(400, 300);
        // Integer division first: 300 / 100 * 2 + 1 = 7.
        int tileSize = 300 / 100 * 2 + 1;

        // Background normalisation (AdaptiveMap.a as getPixFromFilter calls it) evens the shading.
        Bitmap normalized = WriteFile.a(AdaptiveMap.a(ReadFile.readBitmap(shaded), 3, tileSize, 255), false);
        int[] before = backgroundRange(shaded), after = backgroundRange(normalized);
        // Before normalisation, row 15 spans 111..250, which is 139 levels.
        assertTrue(before[1] - before[0] > 100);
        assertTrue("background " + after[0] + ".." + after[1], after[1] - after[0] < 25 && after[0] > 220);
        // (350, 44) is on the first stroke at the darkest side; the text must stay dark after
        // normalisation.
        assertTrue(grey(normalized.getPixel(350, 44)) < 100);

        // B&W: normalisation, the curve, then WriteFile with the black-and-white flag.
        Pix curve = Enhance.c(null, AdaptiveMap.a(ReadFile.readBitmap(shaded), 3, tileSize, 255), null, 1.0f, 100, 210);
        Bitmap bw = WriteFile.a(curve, true);
        int[] pixels = new int[400 * 300];
        bw.getPixels(pixels, 0, 400, 0, 0, 400, 300);
        // The hex value in the message shows any pixel that is neither pure black nor pure white.
        for (int p : pixels) assertTrue(Integer.toHexString(p), p == Color.BLACK || p == Color.WHITE);
        // (380, 15) is dark background, grey 117 before, and must still come out white.
        assertEquals(Color.WHITE, bw.getPixel(380, 15));
        assertEquals(Color.BLACK, bw.getPixel(350, 44));
    }
}
