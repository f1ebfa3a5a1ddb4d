/*
 * Single-method callback for banner config updates.
 */
package com.up.ads.config;

public interface BannerConfigCallback {
    void onConfigUpdated();
}
