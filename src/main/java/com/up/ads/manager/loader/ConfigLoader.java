/*
 * Checks the cached config file and its saved fetch time. load must run before the other methods,
 * which read only the state it sets: loaded when the file has text, and valid when that text
 * decodes to JSON with a non-empty config-data field.
 */
package com.up.ads.manager.loader;

import android.content.Context;
import android.text.TextUtils;

import com.sm.up.decode.UpDecode;
import com.up.ads.common.util.SpStorage;
import com.up.ads.manager.strategy.StrategyConfig;
import com.up.ads.strings.AdKeys;
import com.up.ads.tool.utils.StringUtils;

import org.json.JSONObject;

/**
 * Looks at the cached config: whether there is one, whether it decodes, and how old it is.
 */
public class ConfigLoader {
    /** Age after which a cache counts as expired when the config gives no ttl: 24 h. */
    static final long DEFAULT_TTL = 86400000L;
    private boolean loaded;
    private boolean valid;
    private long fetchTime;

    public boolean isLoaded() {
        return loaded;
    }

    public void load(Context context) {
        String text = StringUtils.getStringFromFile(context, AdKeys.LOCAL_CONFIG_FILE);
        fetchTime = SpStorage.getLong(context.getApplicationContext(), AdKeys.CONFIG_TIME_KEY);
        loaded = !TextUtils.isEmpty(text);
        try {
            // Any decode or JSON failure counts as invalid instead of reaching the caller.
            valid = loaded && !TextUtils.isEmpty(new JSONObject(UpDecode.decodeTextForString(text, null))
                    .optString(AdKeys.KEY_CONFIG_DATA));
        } catch (Throwable e) {
            valid = false;
        }
    }

    public boolean isExpired() {
        long ttl = StrategyConfig.getInstance().getRefreshTtl();
        // Example: with no ttl configured and a fetch 25 h ago, 90000000 ms exceeds 86400000, so
        // the cache is expired; with no cache file the result is expired at any age.
        return !loaded || System.currentTimeMillis() - fetchTime > (ttl > 0 ? ttl : DEFAULT_TTL);
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isFresh(int ms) {
        // Unlike isExpired, this ignores loaded; with no saved time fetchTime reads 0, so the age
        // equals the whole clock value and the result is false for any int ms.
        return System.currentTimeMillis() - fetchTime <= ms;
    }
}
