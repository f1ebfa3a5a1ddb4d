/*
 * Rectangle variant of the shared banner loader: it only supplies AdType.RECTANGLE, which picks
 * the rectangle config key, report type and adapter type.
 */
package com.up.ads.wrapper.banner;

import android.app.Activity;
import android.content.Context;

import com.up.ads.adtype.AdType;

public class RectangleBannerAd extends AbstractBannerAd {

    public RectangleBannerAd(Activity activity, String avidPlacement) {
        super(activity, avidPlacement);
    }

    /***
     * 非Activity的context会改用UPAdsSdk.getContext()
     */
    @Deprecated
    public RectangleBannerAd(Context context, String avidPlacement) {
        super(context, avidPlacement);
    }

    @Override
    public AdType getAdType() {
        return AdType.RECTANGLE;
    }
}
