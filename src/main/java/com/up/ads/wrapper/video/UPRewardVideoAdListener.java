/*
 * RewardVideoAd fills these from the adapter's show events. A granted reward calls
 * onVideoAdReward, and a denied one calls onVideoAdDontReward.
 */
package com.up.ads.wrapper.video;

/**
 * What a shown reward video tells the game.
 */
public interface UPRewardVideoAdListener {
    void onVideoAdClicked();

    void onVideoAdClosed();

    void onVideoAdDisplayed();

    void onVideoAdReward();

    void onVideoAdDontReward(String rewardName);
}
