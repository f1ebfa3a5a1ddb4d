/*
 * Factory for interstitial adapters: each call returns a new non-rewarded FullScreenAdapter, or
 * null when no context is given; cacheKey is not used.
 */
package com.up.ads.mediation.interstitial;

import android.content.Context;

import com.up.ads.adtype.AdLoaderFactory;
import com.up.ads.mediation.AdAdapter;
import com.up.ads.mediation.FullScreenAdapter;

/**
 * Creates the interstitial adapter; it takes its network from the unit when it loads.
 */
public class AdInterstitialLoader extends AdLoaderFactory {
    @Override
    public AdAdapter load(Context context, String cacheKey) {
        return context == null ? null : new FullScreenAdapter(false);
    }
}
