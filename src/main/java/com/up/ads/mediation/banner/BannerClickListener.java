/*
 * Callback that a banner adapter forwards each network click to, when one is set.
 */
package com.up.ads.mediation.banner;

/**
 * Told of every click the network reports on a banner.
 */
public interface BannerClickListener {
    void onClicked();
}
