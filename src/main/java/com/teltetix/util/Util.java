package com.teltetix.util;

import android.graphics.Color;

public class Util {
    /**
     * A grey that stays readable on the main screen's dark background.
     */
    public static int getQuattroGreyBgColorInt() {
        return Color.parseColor("#9E9E9E");
    }
}
