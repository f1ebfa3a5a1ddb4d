/*
 * Static helpers that read device and network facts and the embedded config resource for requests.
 * Most read the given Context or the platform directly; getAndroidId uses the context UPAdsSdk
 * keeps, so it needs UPAdsSdk.init first. Failures are handled per method: getNetType and
 * readEmbeddedConfig catch everything, while getAppVersion passes its exception to the caller.
 */
package com.up.ads.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.up.ads.UPAdsSdk;
import com.up.ads.core.constants.SdkConstants;
import com.up.ads.strings.AdKeys;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Device and network facts the requests carry.
 */
public class NetUtils {
    /** The embedded fallback config, shipped with the SDK. */
    static final String EMBEDDED_CONFIG = "/com/up/ads/embedded_config.dat";

    /** AdKeys.NET_TYPE_WIFI, "mobile" or AdKeys.NET_TYPE_NONE; never null. */
    public static String getNetType(Context context) {
        // Any Throwable from the lookup ends in NET_TYPE_NONE, the same answer as no connected
        // network.
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                // Only TYPE_WIFI maps to the wifi key; every other connected type, ethernet
                // included, reports "mobile".
                return info.getType() == ConnectivityManager.TYPE_WIFI ? AdKeys.NET_TYPE_WIFI : "mobile";
            }
        } catch (Throwable ignored) {
        }
        return AdKeys.NET_TYPE_NONE;
    }

    public static String readEmbeddedConfig() {
        // getResourceAsStream returns null when the resource is absent; reading from null then
        // throws, and the catch turns that into an empty result.
        try (InputStream in = NetUtils.class.getResourceAsStream(EMBEDDED_CONFIG)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Reads until read returns 0 or less; the end of the stream returns -1.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // Decodes as UTF-8 and trims surrounding whitespace such as a trailing newline.
            return out.toString(StandardCharsets.UTF_8.name()).trim();
        } catch (Throwable e) {
            return "";
        }
    }

    public static Map<String, String> getHeaders(Context context) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        // The User-Agent carries the SDK version and OS release, for example "UPAds/1.0.0 (Android
        // 13)" on an Android 13 device.
        headers.put("User-Agent", "UPAds/" + SdkConstants.SDK_VERSION + " (Android " + Build.VERSION.RELEASE + ")");
        return headers;
    }

    public static String getAppVersion(Context context) throws Exception {
        // Exceptions from the package manager reach the caller unchanged.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getAndroidId() {
        // Uses the context saved by UPAdsSdk.init; before init that context is null.
        return getDeviceId(UPAdsSdk.getContext());
    }

    public static int getOsVersion(Context context) {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Language and country come from the JVM default locale, not from the Context's configuration.
     */
    public static String getLanguage(Context context) {
        return Locale.getDefault().getLanguage();
    }

    public static String getCountry(Context context) {
        return Locale.getDefault().getCountry();
    }
}
