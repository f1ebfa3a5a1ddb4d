/*
 * Base of a banner adapter. It holds the unit and ad type that the caller sets before load, the
 * optional click listener, and the loading and loaded flags. Subclasses set the flags and the
 * caller reads them to decide whether to start a load. A subclass builds its view in load, returns
 * it from getView and frees the network banner in release.
 */
package com.up.ads.mediation.banner.adapter;

import android.view.View;

import com.up.ads.adtype.AdType;
import com.up.ads.adtype.AdUnitInfo;
import com.up.ads.mediation.banner.BannerClickListener;
import com.up.ads.mediation.banner.BannerLoadCallback;

/**
 * One banner unit of one network. load runs on the main thread; loading and loaded keep a second
 * request out while one is running or after a success.
 */
public abstract class BannerAdapter {
    private AdUnitInfo mAdUnitInfo;
    private AdType mAdType;
    protected BannerClickListener mClickListener;
    /**
     * Protected so a subclass's network callbacks can flip them; nothing in this class changes
     * them except resetLoadState.
     */
    protected boolean loading;
    protected boolean loaded;

    public void setAdUnitInfo(AdUnitInfo adUnitInfo) {
        this.mAdUnitInfo = adUnitInfo;
    }

    public AdUnitInfo getAdUnitInfo() {
        return mAdUnitInfo;
    }

    public void setAdType(AdType adType) {
        this.mAdType = adType;
    }

    public AdType getAdType() {
        return mAdType;
    }

    public void setClickListener(BannerClickListener listener) {
        this.mClickListener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Clears both flags after a load that threw, so the retry is not blocked.
     */
    public void resetLoadState() {
        loading = false;
        loaded = false;
    }

    public abstract void load(BannerLoadCallback callback);

    /**
     * The banner view, the same object on every call.
     */
    public abstract View getView();

    public abstract void release();
}
