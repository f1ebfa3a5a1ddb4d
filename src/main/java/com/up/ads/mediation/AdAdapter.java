/*
 * Base of a full-screen ad adapter. A subclass implements load and show, while this class keeps
 * the unit, the load and expiry clock, the last hand-out's fetch source and bidding result, and
 * the bid revenue. The caller sets the unit before load. isReady measures expiry from whatever
 * setLoadTime last stored, so the load time must be stamped before readiness is asked, and
 * restoreForPreload clears the hand-out record before the adapter is handed out again.
 */
package com.up.ads.mediation;

import android.app.Activity;

import com.up.ads.adtype.AdUnitInfo;
import com.up.ads.load.LoadCallback;

/**
 * One interstitial or reward-video ad of one unit. LoadManager caches it per placement id, loads it
 * and hands it out; the show path shows it once. Ready means loaded, not yet shown and not expired.
 */
public abstract class AdAdapter {

    /**
     * What a shown ad tells its caller.
     */
    public interface ShowListener {
        void onShown();

        void onClicked();

        void onReward(boolean granted);

        void onClosed();
    }

    private AdUnitInfo adUnitInfo;
    /**
     * loaded and revenue are volatile and protected: subclass callbacks write them, and isReady
     * and getRevenue read them without a lock.
     */
    protected volatile boolean loaded;
    private volatile long loadTime;
    private long activeTime;
    private int fetchSource;
    private Boolean biddingWon;
    protected volatile double revenue;

    /**
     * Loads the unit set by setAdUnitInfo and reports through cb with the unit's placement id.
     */
    public abstract void load(LoadCallback<String> cb);

    /**
     * Shows a ready ad once; returns false when nothing is ready.
     */
    public abstract boolean show(Activity activity, ShowListener listener);

    public void setAdUnitInfo(AdUnitInfo info) {
        adUnitInfo = info;
    }

    /**
     * Returns the unit set by setAdUnitInfo, or null before it is set.
     */
    public AdUnitInfo getAffInfo() {
        return adUnitInfo;
    }

    /**
     * expireTime (ms) counts from setLoadTime; 0 means the ad never expires.
     */
    public boolean isReady() {
        if (!loaded) {
            return false;
        }
        // With no unit the expiry is 0, which the next line treats as never expiring.
        long expire = adUnitInfo == null ? 0 : adUnitInfo.expireTime;
        // Example: expireTime 30000 and load time 1000 give ready at 30999 and not ready from
        // 31000, because the elapsed time must stay strictly below the expiry.
        return expire <= 0 || System.currentTimeMillis() - loadTime < expire;
    }

    public void markActive() {
        activeTime = System.currentTimeMillis();
    }

    /**
     * Clears what the last hand-out recorded (fetch source, bidding result) before a new one.
     */
    public void restoreForPreload() {
        fetchSource = 0;
        biddingWon = null;
    }

    /**
     * 4 bidding winner, 2 name match, 3 config order.
     */
    public void setFetchSource(int source) {
        fetchSource = source;
    }

    public void setLoadTime(long time) {
        loadTime = time;
    }

    public String getNetworkName() {
        return adUnitInfo == null ? null : adUnitInfo.networkName;
    }

    public void setBiddingResult(boolean won) {
        biddingWon = won;
    }

    /**
     * The bid price the network reported for the loaded ad, 0 when it made no bid.
     */
    public double getRevenue() {
        return revenue;
    }
}
