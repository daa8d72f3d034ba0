/*
 * Checks the letter path. getLetterConfigs turns text into LetterMatrix dot patterns, looking each
 * character up first in the letter resources and then in the table. convertToGlyphMatrix stamps
 * the list into the matrix with one blank column or row between letters. createBitmapWithTextByPng
 * draws letters from drawables into a 25-square bitmap.
 */
package com.taltato.ketchum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Range;

import com.taltato.ketchum.GlyphMatrixUtils.LetterMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** Text to dot patterns, stamping them, and text to bitmap from letter drawables. */
@RunWith(RobolectricTestRunner.class)
public class TextToMatrixTest {

    private static final int N = 25;
    /**
     * The Robolectric application context, which the code needs to look up letter resources.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private static int[] row(int[] matrix, int y) {
        return Arrays.copyOfRange(matrix, y * N, y * N + N);
    }

    @Test
    public void lettersComeFromResourcesThenTableAndUnknownOnesAreSkipped() {
        // 'a' from the table, ':' from letter_colon (no letter_colon_bold, so the plain one), '?' nowhere.
        List<LetterMatrix> letters = GlyphMatrixUtils.getLetterConfigs("A:?", context, "bold");
        // The unknown '?' is dropped, leaving two entries, and the uppercase 'A' resolves to a
        // table letter 4 columns wide.
        assertEquals(2, letters.size());
        assertEquals(4, letters.get(0).width);
        assertEquals(1, letters.get(1).width);
        assertEquals(6, letters.get(1).height);
        // The colon is a single column with two dots, at rows 2 and 4 of its six-row box.
        assertEquals(List.of(new Point(0, 2), new Point(0, 4)), letters.get(1).dots);
        // A space counts as a letter two columns wide.
        assertEquals(2, GlyphMatrixUtils.getLetterConfigs("a b", context, null).get(1).width);
        // Empty text yields null rather than an empty list.
        assertNull(GlyphMatrixUtils.getLetterConfigs("", context, null));
    }

    @Test
    public void stampsSideBySideWithSpacingAndMaxLengthMatchesLastLetter() {
        List<LetterMatrix> mnv = GlyphMatrixUtils.getLetterConfigs("mnv", context, null);
        // Widths 5 + 1 + 5 + 1 + 3 give 15: each letter plus a one-column gap, with no gap after
        // the last letter.
        assertEquals(15, GlyphMatrixUtils.getLetterMaxLength(mnv, false));
        // The origin is 0,0, the layout is horizontal, and brightness 255 makes lit dots come out
        // at 4095.
        int[] matrix = GlyphMatrixUtils.convertToGlyphMatrix(mnv, 0, 0, false, 255);
        // m in 0-4, blank 5, n in 6-10, blank 11, v in 12-14.
        assertArrayEquals(new int[] {0, 4095, 0, 4095, 0, 0, 4095, 0, 0, 0, 4095, 0, 4095, 0, 4095, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                row(matrix, 1));
        assertArrayEquals(new int[N], row(matrix, 0));
    }

    @Test
    public void stampsVerticallyAndRangeClipsWithScaledBrightness() {
        List<LetterMatrix> ii = GlyphMatrixUtils.getLetterConfigs("ii", context, null);
        // Vertically the length sums heights instead, 6 + 1 + 6 = 13.
        assertEquals(13, GlyphMatrixUtils.getLetterMaxLength(ii, true));
        // Brightness 128 scales each dot to 4095 * 128 / 255 = 2055.5, and the whole part 2055 is
        // kept.
        int[] vertical = GlyphMatrixUtils.convertToGlyphMatrix(ii, 2, 0, true, 128);
        assertEquals(2055, vertical[1 * N + 2]);
        assertEquals(2055, vertical[8 * N + 2]); // second 'i' starts at row 6 + 1
        assertEquals(0, vertical[7 * N + 2]);

        // The Range overload stamps horizontally but keeps only columns 0 to 5.
        int[] clipped = GlyphMatrixUtils.convertToGlyphMatrix(ii, 2, 0, false, 255, new Range<>(0, 5));
        int[] expected = new int[N];
        expected[2] = expected[3] = expected[4] = 4095; // second 'i' (x 6-8) falls outside the range
        assertArrayEquals(expected, row(clipped, 1));
    }

    @Test
    public void textByPngGivesTwoBlocksWithAGap() {
        // Both letters have drawables, so the text is drawn and scaled into a 25 by 25 bitmap.
        Bitmap bitmap = GlyphMatrixUtils.createBitmapWithTextByPng("ab", context);
        assertEquals(N, bitmap.getWidth());
        assertEquals(N, bitmap.getHeight());
        // Text mode thresholds the scaled bitmap into on or off dots.
        int[] matrix = GlyphMatrixUtils.convertToGlyphMatrix(bitmap, 100, 0, 255, 0, 0, false, true);
        int[] middle = row(matrix, N / 2);
        // 4 + 1 + 4 px scaled to 25 wide and 16-17 high: letters at both sides, the gap in the middle.
        assertEquals(0, middle[12]);
        assertEquals(4095, middle[0]);
        assertEquals(4095, middle[24]);
        assertEquals(0, row(matrix, 0)[0]);
        // Neither character has a drawable, so nothing is drawn and null comes back.
        assertNull(GlyphMatrixUtils.createBitmapWithTextByPng("!?", context));
    }
}
