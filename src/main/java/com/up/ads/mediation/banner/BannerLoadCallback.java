/*
 * Receives the outcome of one BannerAdapter.load, either success or failure.
 */
package com.up.ads.mediation.banner;

/**
 * One call per banner load: onLoaded on success, onLoadFailed with the network's message
 * otherwise.
 */
public interface BannerLoadCallback {
    void onLoaded();

    void onLoadFailed(String message);
}
