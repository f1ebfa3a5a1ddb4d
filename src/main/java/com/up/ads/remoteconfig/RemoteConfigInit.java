/*
 * Writes five values into EventReporter's shared config and extras maps: package name, SDK
 * version, device id, user id, and the package name again as the app key. Each call overwrites the
 * values from an earlier one.
 */
package com.up.ads.remoteconfig;

import android.content.Context;

import com.up.ads.common.util.EventReporter;
import com.up.ads.common.util.NetUtils;
import com.up.ads.core.constants.SdkConstants;
import com.up.ads.strings.AdKeys;
import com.up.channel.UpAnalysis;

/**
 * Fills the ids and URL segments that every request to the server sends.
 */
public class RemoteConfigInit {

    public static void init(Context context) {
        put(EventReporter.config, SdkConstants.URL_SEGMENT_KEY, context.getPackageName());
        put(EventReporter.config, SdkConstants.URL_SUB_SEGMENT_KEY, SdkConstants.SDK_VERSION);
        put(EventReporter.config, SdkConstants.CONFIG_ID_KEY, NetUtils.getDeviceId(context));
        put(EventReporter.extras, SdkConstants.EXTRA_ID_KEY, UpAnalysis.getUserId(context));
        put(EventReporter.extras, AdKeys.APP_KEY_PARAM, context.getPackageName());
    }

    private static void put(java.util.Map<String, String> map, String key, String value) {
        // A null value is stored as empty, so these maps never receive a null value from here.
        map.put(key, value == null ? "" : value);
    }
}
