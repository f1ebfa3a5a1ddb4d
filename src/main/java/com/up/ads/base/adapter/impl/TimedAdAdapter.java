/*
 * Subclasses call start() before a load and stopTiming() when it ends; until stopTiming runs,
 * getLoadCostTimeMills returns 0 or the previous load's cost.
 */
package com.up.ads.base.adapter.impl;

import com.up.ads.mediation.AdAdapter;

/**
 * An adapter that times its loads: start() sets the mark, stopTiming() keeps the span since it as
 * the load cost that LoadManager reports for reward video.
 */
public abstract class TimedAdAdapter extends AdAdapter {
    private volatile long startMillis;
    private volatile long loadCostMillis;

    public void start() {
        startMillis = System.currentTimeMillis();
    }

    protected void stopTiming() {
        loadCostMillis = System.currentTimeMillis() - startMillis;
    }

    public long getLoadCostTimeMills() {
        return loadCostMillis;
    }
}
