/*
 * Lists the ad networks the SDK knows, each paired with the lowercase key that units carry in
 * networkName; AdUnitInfo and NetworkSupport compare strings against getValue() rather than
 * comparing the constants.
 */
package com.up.ads.adtype;

public enum AdNetwork {

    PLAYABLEADS_INNER("playable_inner_promotion"),
    PLAYABLEADS("playableads"),
    VK("vk"),
    NEND("nend"),
    APPLOVIN("applovin"),
    CHARTBOOST("chartboost"),
    FACEBOOK("facebook"),
    ADMOB("admob"),
    IRONSOURCE("ironsource"),
    CHARTBOOST_N("chartboost_new_b"),
    ADMOB_R("admob_reward_interstitial"),
    FACEBOOK_R("fb_reward_interstitial"),
    IRONSOURCE_R("ironsource_reward_interstitial"),
    ADCOLONY("adcolony"),
    MAIO("maio"),
    ADMOB_NEW("admob_new"),
    VUNGLE("vungle"),
    UNITY("unity"),
    AMAZON("amazon");

    /**
     * Key string returned by getValue, set once by the constructor; each constant has a distinct
     * one.
     */
    private String value;

    AdNetwork(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
