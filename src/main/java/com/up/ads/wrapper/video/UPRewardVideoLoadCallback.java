/*
 * load calls exactly one of these, either at once or after polling.
 */
package com.up.ads.wrapper.video;

/**
 * The one result of a RewardVideoAd.load call.
 */
public interface UPRewardVideoLoadCallback {
    void onLoadFailed();

    void onLoadSuccessed();
}
