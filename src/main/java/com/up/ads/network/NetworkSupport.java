/*
 * Reports which ad network SDKs are on the classpath and what version each one reports. Each
 * per-network check asks MainThreadScheduler.isClassPresent about class names held in AdKeys, and
 * some also need several classes or another check. isNetworkConfigured maps an AdNetwork key to
 * its check. getSdkVersion uses that check as a gate before touching any SDK class, then reads the
 * version through the SDK's own API or by reflection on a static field.
 */
package com.up.ads.network;

import android.content.Context;
import android.text.TextUtils;

import com.adcolony.sdk.AdColony;
import com.amazon.device.ads.AdRegistration;
import com.chartboost.heliumsdk.HeliumSdk;
import com.chartboost.sdk.Chartboost;
import com.google.android.gms.ads.MobileAds;
import com.ironsource.mediationsdk.utils.IronSourceUtils;
import com.unity3d.ads.UnityAds;
import com.up.ads.adtype.AdNetwork;
import com.up.ads.strings.AdKeys;
import com.up.ads.core.thread.MainThreadScheduler;

import java.lang.reflect.Field;

import jp.maio.sdk.android.MaioAds;

public class NetworkSupport {

    public static boolean admobConfigured(){
        return MainThreadScheduler.isClassPresent(AdKeys.ADMOB_CLASS_1)
                && MainThreadScheduler.isClassPresent(AdKeys.ADMOB_CLASS_2)
                && MainThreadScheduler.isClassPresent(AdKeys.ADMOB_CLASS_3)
                && MainThreadScheduler.isClassPresent(AdKeys.ADMOB_CLASS_4);
    }

    /**
     * Needs the extra class plus the full base AdMob set.
     */
    public static boolean admobNewConfigured(){
        return MainThreadScheduler.isClassPresent(AdKeys.ADMOB_NEW_CLASS) && admobConfigured();
    }

    public static boolean facebookConfigured(){
        return MainThreadScheduler.isClassPresent(AdKeys.FACEBOOK_CLASS_1)
                && MainThreadScheduler.isClassPresent(AdKeys.FACEBOOK_CLASS_2)
                && MainThreadScheduler.isClassPresent(AdKeys.FACEBOOK_CLASS_3)
                && MainThreadScheduler.isClassPresent(AdKeys.FACEBOOK_CLASS_4);
    }

    /**
     * Also needs the base Facebook classes; isNetworkConfigured uses this stricter check for both
     * the plain facebook key and the reward-interstitial key.
     */
    public static boolean facebookRewardConfigured(){
        return MainThreadScheduler.isClassPresent(AdKeys.FACEBOOK_CLASS_5) && facebookConfigured();
    }

    /**
     * Vungle counts as present only when its dependency class is found as well.
     */
    public static boolean vungleConfigured(){
        return MainThreadScheduler.isClassPresent(AdKeys.VUNGLE_CLASS) && vungleDependenciesConfigured();
    }

    public static boolean adColonyConfigured(){
        return MainThreadScheduler.isClassPresent(AdKeys.ADCOLONY_CLASS);
    }

    public static boolean unityConfigured(){
        return MainThreadScheduler.isClassPresent(AdKeys.UNITY_CLASS);
    }

    public static boolean applovinConfigured(){
        return MainThreadScheduler.isClassPresent(AdKeys.APPLOVIN_CLASS);
    }

    public static boolean playableAdsConfigured(){
        return MainThreadScheduler.isClassPresent(AdKeys.PLAYABLEADS_CLASS_1)
                && MainThreadScheduler.isClassPresent(AdKeys.PLAYABLEADS_CLASS_2);
    }

    public static boolean playableAdsInnerConfigured(){
        return MainThreadScheduler.isClassPresent(AdKeys.PLAYABLEADS_INNER_CLASS_1)
                && MainThreadScheduler.isClassPresent(AdKeys.PLAYABLEADS_INNER_CLASS_2);
    }

    public static boolean chartboostConfigured(){
        return MainThreadScheduler.isClassPresent(AdKeys.CHARTBOOST_CLASS);
    }

    public static boolean chartboostNewConfigured(){
        return MainThreadScheduler.isClassPresent(AdKeys.CHARTBOOST_NEW_CLASS);
    }

    public static boolean ironsourceConfigured(){
        return MainThreadScheduler.isClassPresent(AdKeys.IRONSOURCE_CLASS);
    }

    public static boolean vkConfigured(){
        return MainThreadScheduler.isClassPresent(AdKeys.VK_CLASS);
    }

    public static boolean maioConfigured(){
        return MainThreadScheduler.isClassPresent(AdKeys.MAIO_CLASS);
    }

    public static boolean nendConfigured(){
        return MainThreadScheduler.isClassPresent(AdKeys.NEND_CLASS);
    }

    public static boolean vungleDependenciesConfigured(){
        return MainThreadScheduler.isClassPresent(AdKeys.VUNGLE_DEPENDENCY_CLASS);
    }

    public static boolean amazonConfigured(){
        return MainThreadScheduler.isClassPresent(AdKeys.AMAZON_CLASS);
    }

    /**
     * Tests the key against each network in turn and runs only the check paired with a matching
     * key, so an unknown key gives false. The key must be non-null because equals is called on it.
     * For example, admob_reward_interstitial passes whenever admobConfigured does.
     */
    public static boolean isNetworkConfigured(String network){
        return (network.equals(AdNetwork.ADMOB.getValue()) && admobConfigured())
                || (network.equals(AdNetwork.ADMOB_NEW.getValue()) && admobNewConfigured())
                || (network.equals(AdNetwork.ADCOLONY.getValue()) && adColonyConfigured())
                || (network.equals(AdNetwork.VUNGLE.getValue()) && vungleConfigured())
                || (network.equals(AdNetwork.UNITY.getValue()) && unityConfigured())
                || (network.equals(AdNetwork.APPLOVIN.getValue()) && applovinConfigured())
                || (network.equals(AdNetwork.CHARTBOOST.getValue()) && chartboostConfigured())
                || (network.equals(AdNetwork.CHARTBOOST_N.getValue()) && chartboostNewConfigured())
                || (network.equals(AdNetwork.PLAYABLEADS.getValue()) && playableAdsConfigured())
                || (network.equals(AdNetwork.FACEBOOK.getValue()) && facebookRewardConfigured())
                || (network.equals(AdNetwork.IRONSOURCE.getValue()) && ironsourceConfigured())
                || (network.equals(AdNetwork.VK.getValue()) && vkConfigured())
                || (network.equals(AdNetwork.PLAYABLEADS_INNER.getValue()) && playableAdsInnerConfigured())
                || (network.equals(AdNetwork.MAIO.getValue()) && maioConfigured())
                || (network.equals(AdNetwork.NEND.getValue()) && nendConfigured())
                || (network.equals(AdNetwork.ADMOB_R.getValue()) && admobConfigured())
                || (network.equals(AdNetwork.FACEBOOK_R.getValue()) && facebookRewardConfigured())
                || (network.equals(AdNetwork.IRONSOURCE_R.getValue()) && ironsourceConfigured())
                || (network.equals(AdNetwork.AMAZON.getValue()) && amazonConfigured());
    }

    /**
     * Returns N/A when the network is not configured, when the lookup throws, or when it yields an
     * empty string; any other result gets a prefix, so a reported 1.2.3 becomes ver. 1.2.3.
     */
    public static String getSdkVersion(Context context, String network){
        String sdkVersion = "N/A";
        // The gate comes first because the direct SDK calls below reference classes that may be
        // absent, and loading them would then fail; the catch below acts as a second guard.
        if (isNetworkConfigured(network)) {
            try {
                // These are separate ifs, not else-ifs, so only branches whose key matches assign
                // a value, and the last matching one wins.
                if(network.equals(AdNetwork.ADMOB.getValue())
                        || network.equals(AdNetwork.ADMOB_NEW.getValue())
                        || network.equals(AdNetwork.ADMOB_R.getValue()) ) {
                    sdkVersion = MobileAds.getVersionString();
                }
                if(network.equals(AdNetwork.ADCOLONY.getValue()) ) {
                    sdkVersion = AdColony.getSDKVersion();
                }
                if(network.equals(AdNetwork.UNITY.getValue()) ) {
                    sdkVersion = UnityAds.getVersion();
                }
                if(network.equals(AdNetwork.VUNGLE.getValue()) ) {
                    sdkVersion = readStaticField(AdKeys.VUNGLE_VERSION_CLASS, AdKeys.VERSION_FIELD);
                }
                if(network.equals(AdNetwork.APPLOVIN.getValue()) ) {
                    sdkVersion = readStaticField(AdKeys.APPLOVIN_VERSION_CLASS, AdKeys.APPLOVIN_VERSION_FIELD);
                }
                if(network.equals(AdNetwork.CHARTBOOST.getValue()) ) {
                    sdkVersion = Chartboost.getSDKVersion();
                }
                if(network.equals(AdNetwork.CHARTBOOST_N.getValue()) ) {
                    sdkVersion = HeliumSdk.getVersion();
                }
                if(network.equals(AdNetwork.PLAYABLEADS.getValue()) ) {
                    sdkVersion = readStaticField(AdKeys.PLAYABLEADS_VERSION_CLASS, AdKeys.VERSION_FIELD);
                }
                if(network.equals(AdNetwork.FACEBOOK.getValue())
                        || network.equals(AdNetwork.FACEBOOK_R.getValue())  ) {
                    // The suffix depends on whether the bidding class is present; if the field
                    // read returns an empty string, the result is -bid or -nobid alone, which is
                    // not empty and so still gets the ver. prefix.
                    sdkVersion = readStaticField(AdKeys.FACEBOOK_VERSION_CLASS, AdKeys.VERSION_FIELD);
                    String testClazz = "com.facebook.bidding.FBAdBidRequest";
                    boolean bidEnabled = MainThreadScheduler.isClassPresent(testClazz);
                    if(bidEnabled)
                        sdkVersion +=  "-bid";
                    else
                        sdkVersion +=  "-nobid";
                }
                if(network.equals(AdNetwork.IRONSOURCE.getValue())
                        || network.equals(AdNetwork.IRONSOURCE_R.getValue())  ) {
                    sdkVersion = IronSourceUtils.getSDKVersion();
                }
                if(network.equals(AdNetwork.VK.getValue())  ) {
                    sdkVersion = readStaticField(AdKeys.VK_VERSION_CLASS, "e");
                }
                if(network.equals(AdNetwork.PLAYABLEADS_INNER.getValue()) ) {
                    sdkVersion = readStaticField(AdKeys.PLAYABLEADS_VERSION_CLASS, AdKeys.VERSION_FIELD);
                }
                if(network.equals(AdNetwork.MAIO.getValue()) ) {
                    sdkVersion = MaioAds.getSdkVersion();
                }
                if(network.equals(AdNetwork.NEND.getValue()) ) {
                    // Nend reports no version, so this empty string ends up as N/A.
                    sdkVersion = "";
                }
                if(network.equals(AdNetwork.APPLOVIN.getValue()) ) {
                    sdkVersion = readStaticField(AdKeys.APPLOVIN_VERSION_CLASS, AdKeys.APPLOVIN_VERSION_FIELD);
                }
                if(network.equals(AdNetwork.AMAZON.getValue()) ) {
                    sdkVersion = AdRegistration.getVersion();
                }
            }catch (Throwable e){
                // Any Throwable, including a missing class, becomes an empty string, so the method
                // returns N/A instead of failing.
                sdkVersion = "";
            }
            if (TextUtils.isEmpty(sdkVersion)) {
                sdkVersion = "N/A";
            } else{
                sdkVersion = "ver. " + sdkVersion;
            }
        }
        return sdkVersion;
    }

    /**
     * Loads the class by name, opens the declared field even if it is private, and returns the
     * toString of its value; the object passed to get is ignored for a static field. Any failure,
     * such as a missing class or field, an instance field, or a null value, leaves the empty
     * string.
     */
    private static String readStaticField(String clazz, String field){
        String ret = "";
        try {
            Class<?> cls = Class.forName(clazz);
            Field f = cls.getDeclaredField(field);
            f.setAccessible(true);
            ret = f.get(cls).toString();
        }catch (Throwable e){
        }

        return ret;
    }
}
