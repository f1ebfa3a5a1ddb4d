/*
 * Process-wide holder of the parsed config's global settings, filled by setters during parsing and
 * read by loaders and strategies. Fields are plain and unlocked, so readers see whatever the last
 * parse wrote. Several getters return fixed values whatever their argument. Retry delays are
 * indexed into retryLimits with the last entry repeating, and fall back to 5 s when none are set.
 */
package com.up.ads.manager.strategy;

import com.up.ads.adtype.AdType;
import com.up.ads.adtype.model.InnerAdInfo;
import com.up.ads.wrapper.icon.IconAdInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Global settings of the parsed config. Times are in ms.
 */
public class StrategyConfig {
    /**
     * Created eagerly; getInstance would build a new one only if this field were null.
     */
    private static StrategyConfig instance = new StrategyConfig();
    /** Used when the config gives no retry delays. */
    static final long DEFAULT_RETRY_DELAY = 5000L;

    private long ttl;
    private long logLevel;
    private String location;
    private String version;
    private int timeoutMs;
    private boolean openIsReady;
    private String innerAdsUrl;
    private long innerAdsSize;
    private String innerAdsMd5;
    /**
     * Lists start empty, so a reader before any parse sees empty collections rather than null.
     */
    private ArrayList<InnerAdInfo> innerAds = new ArrayList<InnerAdInfo>();
    private int retryTimes;
    /**
     * Empty until the config sets delays, which makes getRetryDelay return the default.
     */
    private long[] retryLimits = new long[0];
    /**
     * Keyed by AdType; a later setDownloadLimit for the same type overwrites the earlier one.
     */
    private final Map<AdType, Long> downloadLimits = new HashMap<AdType, Long>();
    private ArrayList<IconAdInfo> iconAds = new ArrayList<IconAdInfo>();
    private String tagName;
    private String tagValue;

    public static StrategyConfig getInstance() {
        if (instance == null) {
            instance = new StrategyConfig();
        }
        return instance;
    }

    public void setTtl(long ttl) {
        this.ttl = ttl;
    }

    public long getRefreshTtl() {
        return ttl;
    }

    public void setLogLevel(long logLevel) {
        this.logLevel = logLevel;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /** The version of the config now applied. */
    public String getLocalVersion() {
        return version;
    }

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public void setOpenIsReady(boolean openIsReady) {
        this.openIsReady = openIsReady;
    }

    public void setInnerAdsUrl(String innerAdsUrl) {
        this.innerAdsUrl = innerAdsUrl;
    }

    public String getInnerAdsUrl() {
        return innerAdsUrl;
    }

    public void setInnerAdsSize(long innerAdsSize) {
        this.innerAdsSize = innerAdsSize;
    }

    public long getInnerAdsSize() {
        return innerAdsSize;
    }

    public void setInnerAdsMd5(String innerAdsMd5) {
        this.innerAdsMd5 = innerAdsMd5;
    }

    public String getInnerAdsMd5() {
        return innerAdsMd5;
    }

    public void setInnerAds(ArrayList<InnerAdInfo> innerAds) {
        // Stores the caller's list itself, so later changes to that list show through here.
        this.innerAds = innerAds;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public void setRetryLimits(long[] retryLimits) {
        this.retryLimits = retryLimits;
    }

    /** The delay before retry number index (from 0); the last configured delay repeats. */
    public long getRetryDelay(int index) {
        if (retryLimits == null || retryLimits.length == 0) {
            return DEFAULT_RETRY_DELAY;
        }
        // Clamps index into range: with delays {1000, 3000, 9000}, index 1 gives 3000, index 7
        // gives 9000 and index -2 gives 1000.
        return retryLimits[Math.min(Math.max(index, 0), retryLimits.length - 1)];
    }

    public void setDownloadLimit(AdType type, long limit) {
        downloadLimits.put(type, limit);
    }

    public void setIconAds(ArrayList<IconAdInfo> iconAds) {
        this.iconAds = iconAds;
    }

    /**
     * Returns the stored list, not a copy; the example reads its size directly.
     */
    public ArrayList<IconAdInfo> getIconAds() {
        return iconAds;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public void setTagValue(String tagValue) {
        this.tagValue = tagValue;
    }

    /** How long a banner waits before it loads. */
    public long getRefreshInterval(AdType type) {
        // The same 1000 ms for every type.
        return 1000L;
    }

    /** How long after the SDK start interstitials and videos may begin to load. */
    public long getPreloadDelay(AdType type) {
        // Zero for every type, so preloading may begin right after start.
        return 0L;
    }

    /** How long the bidding request waits for other bids to arrive. */
    public long getBiddingDelay() {
        return 1000L;
    }

    public String getLanguage() {
        // Taken from the JVM default locale, not from the config.
        return Locale.getDefault().getLanguage();
    }

    /** The region is the config's location. */
    public String getRegion() {
        // Null until setLocation runs.
        return location;
    }
}
