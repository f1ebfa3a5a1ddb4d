// Part of the stand-in ad network (not a real SDK): an interstitial or rewarded ad. show() plays it
// out as a user would: onShown at once, then after SHOW_DURATION_MS onReward (rewarded only; not
// granted for unit ids containing "noreward") and onClosed. Clicks are not simulated:
// performClick() between onShown and onClosed reports one.
package standin.network;

import android.app.Activity;

public class StandInFullScreenAd {
    public static final long SHOW_DURATION_MS = 100;

    private final String networkName;
    private final String unitId;
    private final boolean rewarded;
    private final FullScreenListener listener;
    private Runnable pending;
    private boolean loaded;
    private boolean showing;
    private boolean destroyed;

    StandInFullScreenAd(String networkName, String unitId, boolean rewarded, FullScreenListener listener) {
        this.networkName = networkName;
        this.unitId = unitId;
        this.rewarded = rewarded;
        this.listener = listener;
    }

    void load() {
        if (unitId != null && unitId.startsWith("hang")) return; // a network that never answers
        pending = new Runnable() {
            @Override
            public void run() {
                pending = null;
                if (destroyed || listener == null) {
                    return;
                }
                if (StandInNetwork.fails(unitId)) {
                    listener.onFailed(StandInNetwork.NO_FILL);
                    return;
                }
                loaded = true;
                listener.onLoaded();
                double price = StandInNetwork.bidPrice(unitId);
                if (price >= 0) {
                    String requestId = StandInNetwork.newRequestId();
                    listener.onBid(price, requestId, StandInNetwork.bidJson(networkName, unitId, price, requestId));
                }
            }
        };
        StandInNetwork.MAIN.postDelayed(pending, StandInNetwork.LOAD_DELAY_MS);
    }

    public boolean isLoaded() {
        return loaded && !destroyed;
    }

    public boolean isRewarded() {
        return rewarded;
    }

    /** Returns false (and reports nothing) when the ad is not loaded. An ad shows once. */
    public boolean show(Activity activity) {
        if (!isLoaded() || listener == null) {
            return false;
        }
        loaded = false;
        post(new Runnable() {
            @Override
            public void run() {
                showing = true;
                listener.onShown();
            }
        }, 0);
        if (rewarded) {
            final boolean granted = unitId == null || !unitId.contains("noreward");
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onReward(granted);
                }
            }, SHOW_DURATION_MS);
        }
        post(new Runnable() {
            @Override
            public void run() {
                showing = false;
                listener.onClosed();
            }
        }, SHOW_DURATION_MS);
        return true;
    }

    /** Reports a click while the ad is showing (after onShown, before onClosed). */
    public void performClick() {
        if (showing && listener != null) {
            listener.onClicked();
        }
    }

    /** Cancels a pending load (no load callback follows); a show already started plays out. */
    public void destroy() {
        destroyed = true;
        if (pending != null) {
            StandInNetwork.MAIN.removeCallbacks(pending);
            pending = null;
        }
    }

    private void post(Runnable r, long delayMs) {
        StandInNetwork.MAIN.postDelayed(r, delayMs);
    }
}
