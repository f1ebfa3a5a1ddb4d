/*
 * Caches one ParallelRequestStrategy per type and placement in a static map that never shrinks. of
 * hands the current config to the strategy on every call, so a newer parse replaces the units the
 * strategy uses; preload and reload pass straight through to the strategy.
 */
package com.up.ads.manager.parallel;

import android.content.Context;

import com.up.ads.config.AdConfig;
import com.up.ads.parallel.ParallelRequestStrategy;
import com.up.ads.parallel.RequestStrategy;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one ParallelRequestStrategy per AdType + "_" + placement, so loading and showing share it.
 */
public class ParallelLoader {
    private static final Map<String, ParallelLoader> loaders = new HashMap<>();

    private final ParallelRequestStrategy strategy;

    private ParallelLoader(ParallelRequestStrategy strategy) {
        this.strategy = strategy;
    }

    /**
     * Gets or creates the loader of the config's placement and hands it the config.
     */
    public static synchronized ParallelLoader of(AdConfig config) {
        // For a video placement "main" the key is "REWARDVIDEO_main".
        String key = config.getAdType() + "_" + config.getPlacement();
        ParallelLoader loader = loaders.get(key);
        if (loader == null) {
            loader = new ParallelLoader(new ParallelRequestStrategy());
            loaders.put(key, loader);
        }
        loader.strategy.setConfig(config);
        return loader;
    }

    public void preload(Context context) {
        strategy.preload(context);
    }

    public void reload(Context context) {
        strategy.load(context);
    }

    public RequestStrategy getStrategy() {
        return strategy;
    }
}
