/*
 * Checks GlyphMatrixUtils' image paths on 25-pixel square bitmaps under Robolectric, so that at
 * scale 100 each pixel (x, y) lands in matrix cell y * 25 + x. A cell reads 0 for dark and 4095
 * for full white. Other tests cover rendering text and drawables to bitmaps, one-pixel dilation
 * and erosion, and grayscale with a black point subtracted.
 */
package com.taltato.ketchum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Bitmaps to the matrix, text and drawables to bitmaps, morphology, grayscale. */
@RunWith(RobolectricTestRunner.class)
public class BitmapToMatrixTest {

    /**
     * Matches the 25-dot side, so that index y * N + x addresses bitmap pixel (x, y).
     */
    private static final int N = 25;

    /**
     * An opaque square ARGB_8888 bitmap in one colour; each test draws single pixels onto it.
     */
    private static Bitmap filled(int size, int color) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * Pins scale to 100 and rotation to 0 and passes zero as the sixth argument, so a test varies
     * only opacity, horizontal shift and the inverse and text flags.
     */
    private static int[] plain(Bitmap bitmap, int opacity, int shiftX, boolean isInverse, boolean isText) {
        return GlyphMatrixUtils.convertToGlyphMatrix(bitmap, 100, 0, opacity, shiftX, 0, isInverse, isText);
    }

    @Test
    public void bitmapPixelsLandInTheirCellsAndShiftDropsWhatLeavesTheEdge() {
        Bitmap bitmap = filled(N, Color.BLACK);
        bitmap.setPixel(2, 3, Color.WHITE);
        bitmap.setPixel(24, 5, Color.RED);
        int[] matrix = plain(bitmap, 255, 0, false, false);
        // Brightness scales linearly to 4095, so the red pixel's mean of 85 gives 85 * 4095 / 255
        // = 1365.
        assertEquals(4095, matrix[3 * N + 2]);
        assertEquals(1365, matrix[5 * N + 24]); // mean of 255, 0, 0 is 85
        assertEquals(0, matrix[3 * N + 3]);

        // With shiftX 2 every lit cell moves two columns right, and the sum check shows that
        // nothing wraps into the next row.
        int[] shifted = plain(bitmap, 255, 2, false, false);
        assertEquals(4095, shifted[3 * N + 4]);
        assertEquals(0, shifted[3 * N + 2]);
        int sum = 0;
        for (int value : shifted) sum += value;
        assertEquals(4095, sum); // the red cell moved past the right edge
    }

    @Test
    public void inverseSkipsTransparentPixelsAndTextThresholdsAfterOpacity() {
        Bitmap bitmap = filled(N, Color.BLACK);
        bitmap.setPixel(0, 0, Color.TRANSPARENT);
        // In inverse mode the black body lights at 4095, while the transparent corner stays 0 and
        // is not inverted.
        int[] inverse = plain(bitmap, 255, 0, true, false);
        assertEquals(0, inverse[0]);
        assertEquals(4095, inverse[1]);

        bitmap.setPixel(0, 0, Color.rgb(128, 128, 128)); // 2055, at opacity 128 1031: just above 1024
        bitmap.setPixel(1, 0, Color.rgb(120, 120, 120)); // at opacity 128 966
        assertEquals(1031, plain(bitmap, 128, 0, false, false)[0]);
        // Text mode makes each cell on or off: 1031 clears the threshold and becomes 4095, and the
        // darker neighbour drops to 0.
        int[] text = plain(bitmap, 128, 0, false, true);
        assertEquals(4095, text[0]);
        assertEquals(0, text[1]);
    }

    @Test
    public void scaleShrinksAndRotationTurnsTheImage() {
        // Scale 50 shrinks the 25-pixel white square to 13 pixels, so cell 11 lies inside it.
        int[] half = GlyphMatrixUtils.convertToGlyphMatrix(filled(N, Color.WHITE), 50, 0, 255, 0, 0, false, false);
        assertEquals(4095, half[11 * N + 11]);
        assertEquals(0, half[11 * N + 13]); // past the 13-pixel bitmap

        Bitmap rightHalfLit = filled(N, Color.BLACK);
        for (int y = 0; y < N; y++) for (int x = 13; x < N; x++) rightHalfLit.setPixel(x, y, Color.WHITE);
        // Columns 13 to 24 are lit, and turning the image by 90 degrees moves them into the lower
        // rows, so the top of the middle column is dark.
        int[] turned = GlyphMatrixUtils.convertToGlyphMatrix(rightHalfLit, 100, 90, 255, 0, 0, false, false);
        assertEquals(0, turned[2 * N + 12]);
        assertEquals(4095, turned[22 * N + 12]); // clockwise: right goes to the bottom
    }

    @Test
    public void refusesNonSquareBitmapAndScaleZero() {
        // A 4 by 5 bitmap is refused because the conversion needs a square source.
        assertThrows(IllegalArgumentException.class, () -> GlyphMatrixUtils.convertToGlyphMatrix(
                Bitmap.createBitmap(4, 5, Bitmap.Config.ARGB_8888), 100, 0, 255, 0, 0, false, false));
        // Scale 0 is refused even when the bitmap is a valid square.
        assertThrows(IllegalArgumentException.class, () -> GlyphMatrixUtils.convertToGlyphMatrix(
                filled(4, Color.WHITE), 0, 0, 255, 0, 0, false, false));
    }

    @Test
    public void textBitmapIsASquareCropAndPositionIsClamped() {
        // Positions -3 and 10000 both lie outside the text, so the checks below expect them
        // clamped to the first and the last square window.
        Bitmap start = GlyphMatrixUtils.createBitmapWithText("1234567890", 20, -3);
        Bitmap end = GlyphMatrixUtils.createBitmapWithText("1234567890", 20, 10000);
        assertEquals(start.getWidth(), start.getHeight());
        assertEquals(end.getWidth(), end.getHeight());
        assertTrue(start.sameAs(GlyphMatrixUtils.createBitmapWithText("1234567890", 20, 0)));
        assertTrue(!start.sameAs(end));
        int lit = 0;
        // Sums the red channel down the centre column of the last window; any lit pixel makes the
        // total nonzero.
        for (int y = 0; y < end.getHeight(); y++) lit += Color.red(end.getPixel(end.getWidth() / 2, y));
        assertNotEquals(0, lit); // the end of the text was drawn into the last square
    }

    @Test
    public void drawableWithoutIntrinsicSizeBecomesOnePixel() {
        // ColorDrawable has no intrinsic width or height, so the bitmap falls back to 1 by 1 and
        // takes the drawable's colour.
        Bitmap bitmap = GlyphMatrixUtils.drawableToBitmap(new ColorDrawable(Color.RED));
        assertEquals(1, bitmap.getWidth());
        assertEquals(Color.RED, bitmap.getPixel(0, 0));
    }

    @Test
    public void dilationGrowsAndErosionRemovesAOnePixelStroke() {
        Bitmap stroke = filled(5, Color.BLACK);
        for (int y = 0; y < 5; y++) stroke.setPixel(2, y, Color.WHITE);
        // Dilation spreads the stroke in column 2 into columns 1 and 3 and no further, since
        // column 0 stays black.
        Bitmap grown = GlyphMatrixUtils.dilation(stroke);
        assertEquals(Color.WHITE, grown.getPixel(1, 0));
        assertEquals(Color.WHITE, grown.getPixel(3, 4));
        assertEquals(Color.BLACK, grown.getPixel(0, 2));
        // Erosion wipes out a stroke only one pixel wide, so even its middle turns black.
        assertEquals(Color.BLACK, GlyphMatrixUtils.erosion(stroke).getPixel(2, 2));
    }

    @Test
    public void grayscaleSubtractsBlackPointInBitmapAndArray() {
        Bitmap gray = filled(2, Color.rgb(200, 200, 200));
        gray.setPixel(1, 1, Color.BLACK);
        // Black point 40 turns the 200 gray into 160 and leaves black at 0.
        Bitmap out = GlyphMatrixUtils.toGrayscaleBitmap(gray, 40);
        assertEquals(160, Color.green(out.getPixel(0, 0)), 8); // RGB_565 rounding
        assertEquals(0, out.getPixel(1, 1) & 0xFFFFFF);
        int[] array = GlyphMatrixUtils.toGrayscaleArray(gray, 40);
        // The array form gives 2560, which is 160 times 16, and 0 for the black pixel at index 3,
        // which is x 1, y 1.
        assertEquals(2560, array[0]);
        assertEquals(0, array[3]);
    }
}
