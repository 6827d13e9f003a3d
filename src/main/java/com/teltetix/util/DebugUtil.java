package com.teltetix.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Debug switches kept in the app's preferences; both are off unless set there.
 */
public class DebugUtil {

    private static final String PREFS_NAME = "debug";
    private static final String KEY_RECORD_SCREEN = "record_screen";
    private static final String KEY_DEBUG_MODE = "debug_mode";
    private static final String KEY_DEVICE_DESCRIPTION = "device_description";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * When true, the encoded H.264 stream is also written to a file.
     */
    public static boolean shouldRecordScreen(Context context) {
        return getPreferences(context).getBoolean(KEY_RECORD_SCREEN, false);
    }

    public static boolean isDebugMode(Context context) {
        return getPreferences(context).getBoolean(KEY_DEBUG_MODE, false);
    }

    public static void saveDeviceDescription(Context context, String description) {
        getPreferences(context).edit().putString(KEY_DEVICE_DESCRIPTION, description).apply();
    }
}
