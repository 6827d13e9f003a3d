/*
 * Static getters for the phone's and the app's identity; each one reads the system at the moment
 * it is called.
 */
package com.teltetix.aoa.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

/**
 * The phone's and the app's description, sent in the handshake.
 */
public class AppUtils {

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package name gives an empty version instead of an exception.
            return "";
        }
    }

    public static String getAppOs() {
        return "android";
    }

    public static String getBuildVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getManufacture() {
        return Build.MANUFACTURER;
    }

    public static String getAppModel() {
        return Build.MODEL;
    }

    /**
     * Only the region code of the default locale, e.g. "US" for en_US, without the language; empty
     * when the locale has no country.
     */
    public static String getLocale() {
        return Locale.getDefault().getCountry();
    }
}
