/*
 * Thin wrappers over android.util.Log under one tag. The log* methods take a show flag so callers
 * can pass DebugConfig.isDebug() directly, and every line is built as "[a] b c d".
 */
package com.up.ads.debug;

import android.util.Log;

/**
 * Debug log lines; callers check DebugConfig first.
 */
public class AdLogger {
    private static final String TAG = "UPAdsDebug";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void logInfo(boolean show, String type, String placement, String network, String msg) {
        if (show) {
            Log.i(TAG, line(type, placement, network, msg));
        }
    }

    public static void logDebug(boolean show, String type, String placement, String network, String msg) {
        if (show) {
            Log.d(TAG, line(type, placement, network, msg));
        }
    }

    public static void logError(boolean show, String type, String placement, String network, String msg) {
        if (show) {
            Log.e(TAG, line(type, placement, network, msg));
        }
    }

    public static void logEvent(String placement, String url, String message, Object extra) {
        // logEvent has no flag and always writes; a null extra prints as an empty string.
        Log.i(TAG, line(placement, url, message, extra == null ? "" : extra.toString()));
    }

    private static String line(String a, String b, String c, String d) {
        // Example: line("banner", "top", "net", "loaded") gives "[banner] top net loaded".
        return "[" + a + "] " + b + " " + c + " " + d;
    }
}
