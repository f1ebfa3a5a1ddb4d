/*
 * Holds one placement's show rules. The placement is fixed at construction and the rest is filled
 * through setters afterwards; the order map keeps one platform per show index.
 */
package com.up.ads.manager.trigger;

import java.util.HashMap;
import java.util.Map;

/**
 * When a placement may show: its interval, frequency, limit and the platform for each show index.
 */
public class TriggerParam {
    private final String placement;
    private int intervalMs;
    private int limit;
    private int frequency;
    private final Map<String, String> orders = new HashMap<String, String>();

    public TriggerParam(String placement) {
        this.placement = placement;
    }

    public void setIntervalMs(int intervalMs) {
        this.intervalMs = intervalMs;
    }

    /** A banner shows once this many ms have passed since the SDK started. */
    public long getShowDelay() {
        // The int interval widens to long unchanged, with no unit conversion here.
        return intervalMs;
    }

    public void addOrder(String index, String platform) {
        // A repeated index replaces the earlier platform, since the map keeps one entry per key.
        orders.put(index, platform);
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }
}
