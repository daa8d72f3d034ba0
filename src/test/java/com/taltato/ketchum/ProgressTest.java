/*
 * Checks generateMatrixProgress. It draws a horizontal band across the inner columns 1 to 23, lit
 * from one end in proportion to progress, with the rest filled as a checkerboard. An optional
 * arrow sits above the end of the lit run, and out-of-range inputs are clamped.
 */
package com.taltato.ketchum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The progress band with its checkerboard and arrow. */
@RunWith(RobolectricTestRunner.class)
public class ProgressTest {

    private static final int N = 25;
    /**
     * Full brightness of one dot.
     */
    private static final int L = 4095;

    /**
     * Copies one 25-cell row out of the flat row-major matrix.
     */
    private static int[] row(int[] matrix, int y) {
        return Arrays.copyOfRange(matrix, y * N, y * N + N);
    }

    @Test
    public void litRunFollowsDirectionAndRestIsCheckerboard() {
        // Inner span 1..23; 50% lights floor(11.5) = 11 cells.
        assertArrayEquals(new int[] {0, L, L, L, L, L, L, L, L, L, L, L, 0, L, 0, L, 0, L, 0, L, 0, L, 0, L, 0},
                row(GlyphMatrixUtils.generateMatrixProgress(N, 1, 50, true, null), 12));
        // With the direction flag false, the 11 lit cells fill from the right end, columns 13 to
        // 23.
        assertArrayEquals(new int[] {0, L, 0, L, 0, L, 0, L, 0, L, 0, L, 0, L, L, L, L, L, L, L, L, L, L, L, 0},
                row(GlyphMatrixUtils.generateMatrixProgress(N, 1, 50, false, null), 12));
        // A three-row band: the next row's checkerboard is offset by one.
        int[] wide = GlyphMatrixUtils.generateMatrixProgress(N, 3, 0, true, null);
        assertEquals(L, wide[11 * N + 1]);
        assertEquals(0, wide[12 * N + 1]);
        assertEquals(0, wide[10 * N + 1]);
    }

    @Test
    public void arrowSitsAboveTheLastLitColumn() {
        // At 50% left to right the lit run ends at column 11, so the 3-wide arrow is centred
        // there, with its two ends on row 9 and its tip on row 10.
        int[] matrix = GlyphMatrixUtils.generateMatrixProgress(N, 1, 50, true, GlyphMatrixUtils.ARROW_3x2);
        int[] top = new int[N];
        top[10] = top[12] = L;
        assertArrayEquals(top, row(matrix, 9));
        int[] tip = new int[N];
        tip[11] = L;
        assertArrayEquals(tip, row(matrix, 10));

        // The overload with a fifth argument places the arrow on its own: the band is at 0%, but
        // an arrow at 100 sits over column 23, the last inner column.
        int[] atEnd = GlyphMatrixUtils.generateMatrixProgress(N, 1, 0, true, 100, GlyphMatrixUtils.ARROW_3x2);
        assertEquals(L, atEnd[10 * N + 23]);
        assertEquals(0, atEnd[10 * N + 11]);
    }

    @Test
    public void clampsInputsAndRefusesSizeZero() {
        // Pen width 0, progress 150 and arrow position -5 are all clamped, so the band fills
        // columns 1 to 23 and the arrow goes to 0%.
        int[] matrix = GlyphMatrixUtils.generateMatrixProgress(N, 0, 150, false, -5, GlyphMatrixUtils.ARROW_3x2);
        int[] full = new int[N];
        for (int x = 1; x < N - 1; x++) full[x] = L;
        assertArrayEquals(full, row(matrix, 12));
        assertArrayEquals(new int[N], row(matrix, 11)); // pen width 0 became 1
        assertEquals(L, matrix[10 * N + 23]); // arrow at 0%: the right-to-left start
        assertThrows(IllegalArgumentException.class,
                () -> GlyphMatrixUtils.generateMatrixProgress(0, 1, 50, true, null));
    }
}
