/*
 * Reads two separate stored flags: whether the user has made a privacy choice, and whether they
 * accepted. Both go through the application context, so any passed context reads the same
 * preferences.
 */
package com.up.ads.tool;

import android.content.Context;

import com.up.ads.common.util.SpStorage;

/**
 * The user's privacy choice, as the host app stored it in the SDK's preferences.
 */
public class AccessPrivacyInfoManager {
    /**
     * The stored values sit under these keys, so renaming them loses what was saved.
     */
    static final String KEY_DEFINED = "privacy_info_defined";
    static final String KEY_ACCEPTED = "privacy_info_accepted";

    public static boolean isPrivacyInfoDefined(Context context) {
        return SpStorage.getBoolean(context.getApplicationContext(), KEY_DEFINED);
    }

    public static boolean isPrivacyInfoAccepted(Context context) {
        return SpStorage.getBoolean(context.getApplicationContext(), KEY_ACCEPTED);
    }
}
