/*
 * Factory for reward-video adapters: each call returns a new rewarded FullScreenAdapter, or null
 * when no context is given; cacheKey is not used.
 */
package com.up.ads.mediation.rewardvideo;

import android.content.Context;

import com.up.ads.adtype.AdLoaderFactory;
import com.up.ads.mediation.AdAdapter;
import com.up.ads.mediation.FullScreenAdapter;

/**
 * Creates the reward-video adapter; it takes its network from the unit when it loads.
 */
public class AdRewardVideoLoader extends AdLoaderFactory {
    @Override
    public AdAdapter load(Context context, String cacheKey) {
        return context == null ? null : new FullScreenAdapter(true);
    }
}
