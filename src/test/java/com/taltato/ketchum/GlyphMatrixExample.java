/*
 * Renders the -Dtext system property, "12:30" by default, into letter dot patterns and prints them
 * centred on the device matrix, one output line per matrix row.
 */
package com.taltato.ketchum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Example, not a test: prints -Dtext's dot patterns, centred on the matrix, as '#' (lit) and '.'.
 * Run with: mvn -q test -Dtest=GlyphMatrixExample -Dtext="12:30"
 */
@RunWith(RobolectricTestRunner.class)
public class GlyphMatrixExample {

    @Test
    public void printText() {
        String text = System.getProperty("text", "12:30");
        int length = Common.getDeviceMatrixLength();
        List<GlyphMatrixUtils.LetterMatrix> letters =
                GlyphMatrixUtils.getLetterConfigs(text, RuntimeEnvironment.getApplication(), null);
        // If no letter is known, the matrix stays blank. Otherwise x centres the text's total
        // width, and y = (25 - 6) / 2 = 9 centres a letter height of six rows.
        int[] matrix = letters == null ? new int[length * length] : GlyphMatrixUtils.convertToGlyphMatrix(letters,
                (length - GlyphMatrixUtils.getLetterMaxLength(letters, false)) / 2, (length - 6) / 2, false, 255);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < matrix.length; i++) {
            // A newline follows every length-th cell, which splits the flat array into rows.
            out.append(matrix[i] > 0 ? '#' : '.').append((i + 1) % length == 0 ? "\n" : "");
        }
        System.out.print(out);
    }
}
