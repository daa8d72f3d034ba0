package com.taltato.ketchum;

/**
 * Device facts shared by the matrix conversions.
 */
public class Common {

    /**
     * Side of the phone's square dot matrix, in dots.
     */
    public static int getDeviceMatrixLength() {
        return 25;
    }
}
