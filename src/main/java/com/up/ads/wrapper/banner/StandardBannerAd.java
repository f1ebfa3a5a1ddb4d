/*
 * Standard banner variant of the shared loader: it only supplies AdType.BANNER, which picks the
 * banner config key, report type and adapter type.
 */
package com.up.ads.wrapper.banner;

import android.app.Activity;
import android.content.Context;

import com.up.ads.adtype.AdType;

public class StandardBannerAd extends AbstractBannerAd {

    public StandardBannerAd(Activity activity, String avidPlacement) {
        super(activity, avidPlacement);
    }

    /***
     * 非Activity的context会改用UPAdsSdk.getContext()
     */
    @Deprecated
    public StandardBannerAd(Context context, String avidPlacement) {
        super(context, avidPlacement);
    }

    @Override
    public AdType getAdType() {
        return AdType.BANNER;
    }
}
