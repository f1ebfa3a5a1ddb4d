/*
 * Interstitial placement config holding layout, timeout, interval and auto-load settings; each has
 * only a setter here, and auto-load starts true.
 */
package com.up.ads.config;

import com.up.ads.adtype.AdType;

public class InterstitialConfig extends AdConfig {
    private String layout;
    private int timeoutMs;
    private int intervalMs;
    private boolean autoLoad = true;

    @Override
    public AdType getAdType() {
        return AdType.INTERSTITIAL;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public void setIntervalMs(int intervalMs) {
        this.intervalMs = intervalMs;
    }

    public void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }
}
