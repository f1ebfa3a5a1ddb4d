/*
 * Contract for one placement's strategy. The caller sets the config and starts load or preload. It
 * then takes an adapter by network name and reports the adapter it used, with its request id.
 */
package com.up.ads.parallel;

import android.content.Context;

import com.up.ads.config.AdConfig;
import com.up.ads.mediation.AdAdapter;

import java.util.HashSet;

/**
 * How the units of one placement are requested and which loaded ad is shown.
 */
public interface RequestStrategy {
    void setConfig(AdConfig cfg);

    HashSet getReadyAffNames();

    void load(Context context);

    void preload(Context context);

    AdAdapter getAdapter(Context context, String affName, boolean useThreadPool);

    void onAdapterUsed(AdAdapter adapter, String requestId);
}
