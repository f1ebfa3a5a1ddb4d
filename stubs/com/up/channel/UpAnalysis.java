// Stand-in for the maker's analytics library (com.up.channel.UpAnalysis): only the members the SDK
// calls. Keeps the product, channel, user and open ids in SharedPreferences.
package com.up.channel;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class UpAnalysis {
    private static final String PREFS = "up_channel_analysis";
    private static final String PRODUCT_ID = "product_id";
    private static final String CHANNEL_ID = "channel_id";
    private static final String USER_ID = "user_id";
    private static final String OPEN_ID = "open_id";

    private static volatile boolean privacyAccessDisabled;
    private static volatile boolean debug;

    /** After this, the open id is never derived from the device's Android id. */
    public static void disableAccessPrivacyInformation() {
        privacyAccessDisabled = true;
    }

    public static void enableDebugMode(boolean enabled) {
        debug = enabled;
    }

    /** Stores the ids; the user id and open id are made once and then kept. */
    public static synchronized void init(Context context, String productId, String channelId, Object unused) {
        SharedPreferences sp = prefs(context);
        SharedPreferences.Editor editor = sp.edit()
                .putString(PRODUCT_ID, productId)
                .putString(CHANNEL_ID, channelId);
        if (TextUtils.isEmpty(sp.getString(USER_ID, null))) {
            editor.putString(USER_ID, UUID.randomUUID().toString());
        }
        if (TextUtils.isEmpty(sp.getString(OPEN_ID, null))) {
            editor.putString(OPEN_ID, newOpenId(context));
        }
        editor.apply();
        if (debug) {
            Log.d("UpAnalysis", "init product=" + productId + " channel=" + channelId);
        }
    }

    public static String getUserId(Context context) {
        return prefs(context).getString(USER_ID, "");
    }

    public static String getProductId(Context context) {
        return prefs(context).getString(PRODUCT_ID, "");
    }

    public static String getOpenId(Context context) {
        return prefs(context).getString(OPEN_ID, "");
    }

    private static String newOpenId(Context context) {
        String androidId = privacyAccessDisabled ? null
                : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return TextUtils.isEmpty(androidId) ? UUID.randomUUID().toString()
                : UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
