/*
 * Typed reads and writes on one private SharedPreferences file shared by the SDK. Missing keys
 * read as 0 or false, so a caller cannot tell an absent key from a stored zero or false. apply
 * writes to disk asynchronously, but the next read sees the new value at once.
 */
package com.up.ads.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's SharedPreferences.
 */
public class SpStorage {
    private static final String NAME = "up_ads_sp";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static long getLong(Context context, String key) {
        return sp(context).getLong(key, 0L);
    }

    public static void putLong(Context context, String key, long value) {
        sp(context).edit().putLong(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return sp(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        sp(context).edit().putBoolean(key, value).apply();
    }
}
