package com.teltetix.util;

import android.content.res.Configuration;

public class OrientationUtil {

    public static class rec {
        public int width;
        public int height;

        public rec(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Turns the size to the orientation: portrait keeps the short side as width, landscape the
     * long side.
     */
    public static rec getSquare(int width, int height, int orientation) {
        int shortSide = Math.min(width, height);
        int longSide = Math.max(width, height);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return new rec(longSide, shortSide);
        }
        return new rec(shortSide, longSide);
    }
}
