package com.teltetix.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import org.jcodec.common.model.Size;

public class DeviceUtils {

    /**
     * The largest size with the phone screen's aspect ratio, in the given orientation, that fits
     * in width x height. Sides are rounded down to even numbers, as H.264 encoders need.
     */
    public static Size calculateAspectRatioSize(Context context, int width, int height, int orientation) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        int screenWidth = orientation == Configuration.ORIENTATION_LANDSCAPE ? longSide : shortSide;
        int screenHeight = orientation == Configuration.ORIENTATION_LANDSCAPE ? shortSide : longSide;
        // Compares width / height with screenWidth / screenHeight without division.
        if ((long) width * screenHeight > (long) height * screenWidth) {
            width = (int) ((long) height * screenWidth / screenHeight);
        } else {
            height = (int) ((long) width * screenHeight / screenWidth);
        }
        return new Size(width & ~1, height & ~1);
    }
}
