/*
 * Logs under one tag: errors always, info and warnings only after enableDebugMode(true).
 * String.valueOf writes a null message as the text null.
 */
package com.up.ads.tool;

import android.util.Log;

public class LogHelper {
    /**
     * Public and not final, so changing it affects every later log call.
     */
    public static String TAG = "UPAds";
    private static boolean debugMode;

    public static void enableDebugMode(boolean enable) {
        debugMode = enable;
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String msg, Throwable e) {
        Log.e(TAG, String.valueOf(msg), e);
    }

    public static void i(String msg) {
        if (debugMode) {
            Log.i(TAG, String.valueOf(msg));
        }
    }

    public static void w(String msg) {
        if (debugMode) {
            Log.w(TAG, String.valueOf(msg));
        }
    }
}
