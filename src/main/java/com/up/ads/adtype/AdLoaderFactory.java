/*
 * Chooses a loader for an ad type: create returns an interstitial or reward-video loader, or null
 * for any other type, and each loader's load builds an adapter from a context and cache key.
 */
package com.up.ads.adtype;

import android.content.Context;

import com.up.ads.mediation.AdAdapter;
import com.up.ads.mediation.interstitial.AdInterstitialLoader;
import com.up.ads.mediation.rewardvideo.AdRewardVideoLoader;

abstract public class AdLoaderFactory {

    abstract public AdAdapter load(Context context, String cacheKey);

    public static AdLoaderFactory create(AdType adType){
        if(adType ==  AdType.INTERSTITIAL){
            return new AdInterstitialLoader();
        }else if(adType ==  AdType.REWARDVIDEO){
            return new AdRewardVideoLoader();
        }
        return null;
    }
}
