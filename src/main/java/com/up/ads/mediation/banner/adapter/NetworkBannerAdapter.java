/*
 * Requests a banner from the unit's network and wraps the returned view in a freshly made
 * fixed-size frame, which getView hands to the caller. The network listener updates the loading
 * and loaded flags. It reports the outcome once to the BannerLoadCallback and forwards clicks to
 * whatever click listener is set at click time.
 */
package com.up.ads.mediation.banner.adapter;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.up.ads.adtype.AdType;
import com.up.ads.adtype.AdUnitInfo;
import com.up.ads.mediation.banner.BannerLoadCallback;
import com.up.ads.network.AdUtils;

import java.lang.ref.WeakReference;

import standin.network.BannerListener;
import standin.network.StandInBannerView;
import standin.network.StandInNetwork;

/**
 * Loads the unit's banner from its network (named by networkName, unit id placementId) and holds
 * it in a frame of the ad type's size: BANNER 320x50 dp, RECTANGLE 300x250 dp.
 */
public class NetworkBannerAdapter extends BannerAdapter {
    /**
     * Held weakly, so the adapter does not keep the context reachable.
     */
    private final WeakReference<Context> mContext;
    private StandInBannerView mBannerView;
    private FrameLayout mContainer;

    public NetworkBannerAdapter(Context context) {
        mContext = new WeakReference<>(context);
    }

    @Override
    public void load(final BannerLoadCallback callback) {
        // loading is set before the request, so a caller checking isLoading during the request
        // already sees it.
        loading = true;
        Context context = mContext.get();
        AdUnitInfo info = getAdUnitInfo();
        mBannerView = StandInNetwork.loadBanner(context, info.networkName, info.placementId,
                new BannerListener() {
                    @Override
                    public void onLoaded() {
                        loading = false;
                        loaded = true;
                        callback.onLoaded();
                    }

                    @Override
                    public void onFailed(String message) {
                        // A failure clears loading but leaves loaded as it was.
                        loading = false;
                        callback.onLoadFailed(message);
                    }

                    @Override
                    public void onClicked() {
                        // The field is read when the click happens, so a listener set after load
                        // still receives clicks.
                        if (mClickListener != null) {
                            mClickListener.onClicked();
                        }
                    }
                });
        // A new frame is made on each load, so getView returns null before the first load.
        mContainer = new FrameLayout(context);
        // Any type other than RECTANGLE gets the 320x50 dp size; dpToPx turns the dp values into
        // pixels for the layout params.
        boolean rectangle = getAdType() == AdType.RECTANGLE;
        mContainer.addView(mBannerView, new FrameLayout.LayoutParams(
                AdUtils.dpToPx(rectangle ? 300 : 320), AdUtils.dpToPx(rectangle ? 250 : 50)));
    }

    @Override
    public View getView() {
        return mContainer;
    }

    @Override
    public void release() {
        // Only the network view is destroyed; the frame stays as getView returns it.
        if (mBannerView != null) {
            mBannerView.destroy();
        }
    }
}
