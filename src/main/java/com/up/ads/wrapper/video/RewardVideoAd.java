/*
 * Wraps the reward video placement's RequestStrategy for the game. Each call looks the placement's
 * config up afresh and asks its strategy whether any network has an ad ready. load starts the
 * strategy loading and polls readiness on the scheduler until it succeeds or times out. show takes
 * the strategy's adapter and forwards its show events to the listener. The report methods send
 * analytics events tagged with the placement id from the last show.
 */
package com.up.ads.wrapper.video;

import android.app.Activity;

import com.up.ads.adtype.AdType;
import com.up.ads.common.util.EventReporter;
import com.up.ads.config.AdConfigManager;
import com.up.ads.config.VideoConfig;
import com.up.ads.core.thread.MainThreadScheduler;
import com.up.ads.manager.parallel.ParallelLoader;
import com.up.ads.mediation.AdAdapter;
import com.up.ads.parallel.RequestStrategy;
import com.up.ads.strings.AdKeys;

import java.util.HashMap;

/**
 * Reward video of the single video placement: loads and shows through the placement's strategy,
 * the same one the SDK preloads with.
 */
public class RewardVideoAd {
    /** A load that has no ready ad after this long fails; LoadManager times a load out alike. */
    private static final long LOAD_TIMEOUT_MS = 60000L;
    /**
     * Readiness is checked every 500 ms, so 60000 / 500 gives at most 120 checks per load.
     */
    private static final long POLL_MS = 500L;

    private final Activity activity;
    private UPRewardVideoAdListener listener;
    /**
     * The placeId of the latest show call. report sends it with each event, or an empty string
     * before any show.
     */
    private String placement;

    public RewardVideoAd(Activity activity) {
        this.activity = activity;
    }

    public void setUpVideoAdListener(UPRewardVideoAdListener listener) {
        this.listener = listener;
    }

    private RequestStrategy strategy() {
        // The key is REWARDVIDEO_ plus the normal key, or plus DEBUG_SUFFIX while the embedded
        // fallback config is in use. It is looked up on every call, so a newly fetched config is
        // picked up without a new instance.
        VideoConfig config = AdConfigManager.getInstance().getVideoConfig(AdType.REWARDVIDEO + "_"
                + (AdConfigManager.localConfigFallback ? AdKeys.DEBUG_SUFFIX : AdKeys.KEY_REWARDVIDEO));
        return config == null ? null : ParallelLoader.of(config).getStrategy();
    }

    /**
     * Calls the callback once: success as soon as an ad is ready, failure with no config or when
     * none is ready within the load timeout.
     */
    public void load(final UPRewardVideoLoadCallback callback) {
        // The callback must be non-null; it is called without a check.
        final RequestStrategy strategy = strategy();
        if (strategy == null) {
            callback.onLoadFailed();
            return;
        }
        // If an ad is already ready, load succeeds at once and starts no new load.
        if (!strategy.getReadyAffNames().isEmpty()) {
            callback.onLoadSuccessed();
            return;
        }
        strategy.load(activity);
        MainThreadScheduler.postDelayed(new Runnable() {
            // Per-load state. Each load call starts its own chain, which stops only on success or
            // timeout.
            private long waited;

            @Override
            public void run() {
                // Incremented before the check, so the first check comes at 500 ms and the last at
                // 60000 ms, when waited equals the timeout.
                waited += POLL_MS;
                if (!strategy.getReadyAffNames().isEmpty()) {
                    callback.onLoadSuccessed();
                } else if (waited >= LOAD_TIMEOUT_MS) {
                    callback.onLoadFailed();
                } else {
                    // Reposts this same runnable so waited keeps counting.
                    MainThreadScheduler.postDelayed(this, POLL_MS);
                }
            }
        }, POLL_MS);
    }

    /**
     * Same readiness test as load, but it starts no load.
     */
    public boolean isReady() {
        RequestStrategy strategy = strategy();
        return strategy != null && !strategy.getReadyAffNames().isEmpty();
    }

    /**
     * Shows the first ready ad in the strategy's order; with none ready nothing happens.
     */
    public void show(String placeId) {
        // Stored before any check, so later report calls carry this id even when no ad gets shown.
        placement = placeId;
        RequestStrategy strategy = strategy();
        AdAdapter adapter = strategy == null ? null : strategy.getAdapter(activity, null, true);
        if (adapter == null) {
            return;
        }
        // Kept so that a denied reward names the network that showed the ad.
        final String rewardName = adapter.getNetworkName();
        boolean shown = adapter.show(activity, new AdAdapter.ShowListener() {
            @Override
            public void onShown() {
                if (listener != null) {
                    listener.onVideoAdDisplayed();
                }
            }

            @Override
            public void onClicked() {
                if (listener != null) {
                    listener.onVideoAdClicked();
                }
            }

            @Override
            public void onReward(boolean granted) {
                if (listener != null) {
                    if (granted) {
                        listener.onVideoAdReward();
                    } else {
                        listener.onVideoAdDontReward(rewardName);
                    }
                }
            }

            @Override
            public void onClosed() {
                if (listener != null) {
                    listener.onVideoAdClosed();
                }
            }
        });
        // The strategy hears of the used adapter only when show reports success; a failed show
        // leaves it untouched.
        if (shown) {
            strategy.onAdapterUsed(adapter, null);
        }
    }

    private void report(String event, String message) {
        HashMap<String, String> params = new HashMap<>();
        // A null message or placement becomes an empty string, so params never hold null.
        params.put(AdKeys.KEY_MESSAGE, message == null ? "" : message);
        params.put(AdKeys.KEY_PLACEMENT, placement == null ? "" : placement);
        EventReporter.getInstance().reset().event(event).params(params).send();
    }

    /**
     * Each report method only picks the event key; message and placement go through report.
     */
    public void reportPluginShow(String message) {
        report(AdKeys.REPORT_PLUGIN_SHOW, message);
    }

    public void reportPluginShowDid(String message) {
        report(AdKeys.REPORT_PLUGIN_SHOW_DID, message);
    }

    public void reportRDRewardGiven(String message) {
        report(AdKeys.REPORT_RD_REWARD_GIVEN, message);
    }

    public void reportRDRewardCancel(String message) {
        report(AdKeys.REPORT_RD_REWARD_CANCEL, message);
    }

    public void reportRDRewardClick(String message) {
        report(AdKeys.REPORT_RD_REWARD_CLICK, message);
    }

    public void reportRDRewardClose(String message) {
        report(AdKeys.REPORT_RD_REWARD_CLOSE, message);
    }
}
