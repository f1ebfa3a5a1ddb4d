/*
 * Ties one network full-screen ad to the AdAdapter contract. load resets state, destroys the
 * previous network ad, starts the timer and requests a new ad. That ad's listener feeds both the
 * LoadCallback and, once shown, the current ShowListener. show uses up readiness before handing
 * the activity to the network ad, and the close event detaches the listener, so each load serves
 * one show.
 */
package com.up.ads.mediation;

import android.app.Activity;

import com.up.ads.UPAdsSdk;
import com.up.ads.adtype.AdUnitInfo;
import com.up.ads.base.adapter.impl.TimedAdAdapter;
import com.up.ads.load.LoadCallback;

import standin.network.FullScreenListener;
import standin.network.StandInFullScreenAd;
import standin.network.StandInNetwork;

/**
 * An interstitial or reward-video ad of the network the unit names, loaded with the unit's
 * placementId as the network's unit id.
 */
public class FullScreenAdapter extends TimedAdAdapter {
    private final boolean rewarded;
    private StandInFullScreenAd ad;
    private volatile ShowListener showListener;

    public FullScreenAdapter(boolean rewarded) {
        this.rewarded = rewarded;
    }

    @Override
    public void load(final LoadCallback<String> cb) {
        final AdUnitInfo info = getAffInfo();
        // The key is built once, so every report for this request carries the same placement id.
        final String key = info.buildPlacementId();
        // Clearing loaded and revenue first keeps isReady false and drops the old bid while the
        // new request runs.
        loaded = false;
        revenue = 0;
        if (ad != null) {
            // The previous network ad is destroyed before the field is overwritten by the new
            // request.
            ad.destroy();
        }
        start();
        ad = StandInNetwork.loadFullScreen(UPAdsSdk.getContext(), info.networkName, info.placementId, rewarded,
                new FullScreenListener() {
                    @Override
                    public void onLoaded() {
                        stopTiming();
                        // loaded is set before cb.onLoaded, so the caller already sees the adapter
                        // as ready, subject to expiry, inside the callback.
                        loaded = true;
                        cb.onLoaded(key);
                    }

                    @Override
                    public void onFailed(String msg) {
                        loaded = false;
                        cb.onError(key, msg == null ? "load failed" : msg);
                    }

                    @Override
                    public void onBid(double price, String requestId, String bidJson) {
                        // The price is stored before forwarding, so getRevenue already returns it
                        // while the callback runs.
                        revenue = price;
                        cb.onBid(key, price, requestId, bidJson);
                    }

                    @Override
                    public void onShown() {
                        // Each event reads the volatile listener once into a local, so a
                        // concurrent clear cannot turn it null between the check and the call.
                        ShowListener l = showListener;
                        if (l != null) {
                            l.onShown();
                        }
                    }

                    @Override
                    public void onClicked() {
                        ShowListener l = showListener;
                        if (l != null) {
                            l.onClicked();
                        }
                    }

                    @Override
                    public void onReward(boolean granted) {
                        ShowListener l = showListener;
                        if (l != null) {
                            l.onReward(granted);
                        }
                    }

                    @Override
                    public void onClosed() {
                        ShowListener l = showListener;
                        // The listener is cleared before it hears of the close, so later events
                        // from this ad reach no one and a new show starts clean.
                        showListener = null;
                        if (l != null) {
                            l.onClosed();
                        }
                    }
                });
    }

    /**
     * A shown ad is used up: it is no longer ready until it is loaded again.
     */
    @Override
    public boolean show(Activity activity, ShowListener listener) {
        if (!isReady() || ad == null) {
            return false;
        }
        // Clearing loaded before the network call makes a second show return false even while the
        // first is on screen. The listener is stored before ad.show, so events fired during it
        // arrive.
        loaded = false;
        showListener = listener;
        return ad.show(activity);
    }
}
