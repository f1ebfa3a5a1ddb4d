/*
 * Loads mediated banner ads for one placement and shows the best-ranked one in a single container
 * view. Construction looks up the placement's config. If there is none it reports a miss and waits
 * for a config update; otherwise it schedules mRunnable after the refresh interval. Each run
 * requests every network in the config's list, retrying failures with delays, and a loaded banner
 * enters the container only if its list position is lower than the one shown. Lost connectivity
 * defers runs until a NetworkListener callback, and destroy sets a flag that loadBanner, addAdView
 * and the config callback check.
 */
package com.up.ads.wrapper.banner;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.up.ads.UPAdsSdk;
import com.up.ads.common.constants.Encodings;
import com.up.ads.common.util.EventReporter;
import com.up.ads.core.thread.MainThreadScheduler;
import com.up.ads.common.util.NetUtils;
import com.up.ads.config.AdConfigManager;
import com.up.ads.config.BannerConfig;
import com.up.ads.config.BannerConfigCallback;
import com.up.ads.config.NetworkListener;
import com.up.ads.manager.strategy.StrategyConfig;
import com.up.ads.core.task.TaskHandle;
import com.up.ads.debug.AdLogger;
import com.up.ads.debug.DebugConfig;
import com.up.ads.mediation.banner.BannerClickListener;
import com.up.ads.mediation.banner.BannerFactory;
import com.up.ads.mediation.banner.BannerLoadCallback;
import com.up.ads.mediation.banner.adapter.BannerAdapter;
import com.up.ads.adtype.AdType;
import com.up.ads.adtype.AdUnitInfo;
import com.up.ads.strings.AdKeys;
import com.up.ads.tool.Helper;
import com.up.ads.tool.LogHelper;
import com.up.channel.Util;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

abstract class AbstractBannerAd implements NetworkListener {

    /**
     * Held weakly, so mContext.get() can return null once the Activity is collected, and that null
     * is then passed on to RelativeLayout and BannerFactory.
     */
    private WeakReference<Context> mContext;

    /**
     * Adapter whose view currently fills mParentView; it is replaced in addAdView, and the
     * replaced one is released there or in destroy.
     */
    private BannerAdapter mBannerAdapter;
    /**
     * Container handed out by getBannerView; it is created lazily so the caller can attach it
     * before any ad has loaded.
     */
    private RelativeLayout mParentView;

    private UPBannerAdListener mUpBannerAdListener;


    /**
     * Read only in setBannerVisible, so changing it does not alter the visibility of a banner
     * already shown.
     */
    private boolean isHiden;

    private BannerConfig mConfig;
    /**
     * Set when a run finds no network, so the next connected event schedules a run whatever the
     * network type.
     */
    private boolean isWaitNetworkAvailable;
    /**
     * Keeps this object from being registered as a network listener more than once;
     * onNetworkChanged clears it when it unregisters.
     */
    private boolean isAddNetworkListener;
    private boolean isDestroyed;
    /**
     * Overwritten with the default placement when the local fallback is active, so later logs and
     * reports name that placement.
     */
    private String mPlacement;


    //当前最小索引，我们只能展示比当前索引更小的banner
    private int mIndex = 99;
    //广告的重试次数。不包含第一次调用。
    private Map<Integer, Integer> mRetryMap = new HashMap<>();


    /**
     * The config lookup and first scheduling happen inside the constructor, so the placement must
     * be final by the time it is called.
     */
    protected AbstractBannerAd(Activity activity, String placement) {
        if (activity == null) {
            throw new IllegalArgumentException("activity is null");
        }
        mContext = new WeakReference<>(activity);
        mPlacement = placement;
        initBannerAd();
    }

    /**
     * A non-Activity context is swapped for the SDK's context before being stored.
     */
    protected AbstractBannerAd(Context context, String placement) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        //如果不是activity，则改用UPAdsSdk.getContext()
        if (!(context instanceof Activity)) {
            context = UPAdsSdk.getContext();
        }
        mContext = new WeakReference<>(context);
        mPlacement = placement;
        initBannerAd();
    }

    public void setHiden(boolean hiden) {
        this.isHiden = hiden;
    }

    /**
     * Each call registers a further callback with the config manager; each callback re-runs the
     * whole initBannerAd lookup.
     */
    private void createBannerConfigListener() {
        AdConfigManager.getInstance().addBannerCallback(new BannerConfigCallback() {
            @Override
            public void onConfigUpdated() {
                // A missing config is retried here once the config manager reports an update,
                // unless the banner has been destroyed meanwhile.
                if (!isDestroyed) {
                    initBannerAd();
                }
            }
        });
    }

    /**
     * Never throws: any failure, including a null context, is logged and the banner simply stays
     * without a scheduled run.
     */
    private void initBannerAd() {
        try {
            //1.拉取config
            if (AdConfigManager.localConfigFallback) {
                mConfig = AdConfigManager.getInstance().getBannerConfig(
                        getAdType() + "_" + AdKeys.DEFAULT_PLACEMENT);
                mPlacement = AdKeys.DEFAULT_PLACEMENT;
            } else {
                mConfig = AdConfigManager.getInstance().getBannerConfig(
                        getAdType() + "_" + mPlacement);
            }
            if (mConfig == null) {//没有找到config
                Map<String, String> params = new HashMap<>();
                params.put(AdKeys.KEY_AD_TYPE, getAdType() == AdType.BANNER ? AdKeys.TYPE_BANNER
                        : AdKeys.TYPE_RECTANGLE);
                params.put(AdKeys.KEY_PLACEMENT, mPlacement);
                EventReporter.getInstance().reset().event(AdKeys.REPORT_CONFIG_MISS)
                        .params(params).send();
                LogHelper.e("横幅广告位" + mPlacement + "没有查询到有效配置，请稍后重试");
                createBannerConfigListener();
                if (DebugConfig.isDebug()) {
                    AdLogger.logEvent(mPlacement, null, AdKeys.EVENT_NO_CONFIG, null);
                }
            } else {//配置不为Null，可以正常加载
                if (mParentView == null) {
                    mParentView = new RelativeLayout(mContext.get());
                }
                // The first load waits one full refresh interval; it is skipped while a run is
                // already in progress, and a run still waiting is replaced.
                long mills = StrategyConfig.getInstance().getRefreshInterval(getAdType());
                // isRunnig guards against cancelling a run that is already executing.
                if (!mRunnable.isRunnig()) {
                    MainThreadScheduler.cancel(mRunnable);
                    MainThreadScheduler.postDelayed(mRunnable, mills);
                }
            }
        } catch (Throwable e) {
            if (DebugConfig.isDebug()) {
                AdLogger.logEvent(mPlacement, null, AdKeys.EVENT_INIT_ERROR + e, null);
            }
            LogHelper.e("横幅广告位" + mPlacement + "初始化发生错误，请稍后重试");
        }
    }

    public void setUpBannerAdListener(final UPBannerAdListener upBannerAdListener) {
        this.mUpBannerAdListener = upBannerAdListener;
    }

    /**
     * Must be called on the UI thread to have any effect beyond creating the container; elsewhere
     * it only logs a warning and returns the container untouched.
     */
    public View getBannerView() {
        if (this.mParentView == null) {
            this.mParentView = new RelativeLayout(mContext.get());
        }
        if (!Helper.isUIThread()) {
            Log.w(UPAdsSdk.TAG, "请在UI线程调用关于banner广告的方法");
            return this.mParentView;
        }
        try {
            // With no config the container is hidden so it takes no space; setBannerVisible makes
            // it visible once a banner is shown.
            if (mConfig == null) {
                this.mParentView.setVisibility(View.GONE);
            }
        } catch (Throwable e) {
        }
        return this.mParentView;
    }

    /**
     * Disconnect events are ignored. On the first connected event the listener is removed and
     * isAddNetworkListener cleared, so a later offline run can register again.
     */
    @Override
    public void onNetworkChanged(boolean connected, boolean iswifi) {
        if (connected) {
            // A run that found no network is retried 300 ms after reconnection on any network
            // type.
            if (isWaitNetworkAvailable) {
                isWaitNetworkAvailable = false;
                if (!mRunnable.isRunnig()) {
                    MainThreadScheduler.cancel(mRunnable);
                    MainThreadScheduler.postDelayed(mRunnable, 300);
                }
            } else {
                //wifi网络尝试重新触发重试
                if (iswifi && !mRunnable.isRunnig()) {
                    MainThreadScheduler.cancel(mRunnable);
                    MainThreadScheduler.postDelayed(mRunnable, 300);
                }
            }
            isAddNetworkListener = false;
            AdConfigManager.getInstance().removeNetworkListener(this);
        }
    }

    /**
     * Errors from a run are swallowed so they never reach the scheduler.
     */
    private TaskHandle mRunnable = new TaskHandle(new Runnable() {
        @Override
        public void run() {
            try {
                loadBannerList();
            } catch (Throwable e) {
            }
        }
    });

    /**
     * Runs once per scheduling and does not reschedule itself; new runs come only from
     * initBannerAd and onNetworkChanged.
     */
    private void loadBannerList() {
        if (!Util.isNetworkAvailable(UPAdsSdk.getContext())) {
            isWaitNetworkAvailable = true;
            //尝试重连
            if (!isAddNetworkListener) {
                isAddNetworkListener = true;
                AdConfigManager.getInstance().addNetworkListener(this);
            }
        } else {
            final String netType = NetUtils.getNetType(UPAdsSdk.getContext());

            // A closed config loads nothing but registers for network events; since
            // isWaitNetworkAvailable stays false, only a Wi-Fi connection triggers the next run.
            if (mConfig.isClosed() && !netType.equals(AdKeys.NET_TYPE_NONE)) {
                if (!isAddNetworkListener) {
                    isAddNetworkListener = true;
                    AdConfigManager.getInstance().addNetworkListener(this);
                }
            } else {
                ArrayList<AdUnitInfo> list = mConfig.getAffInfos();

                // The list position is the priority: lower positions win in addAdView, and it keys
                // the retry counts in mRetryMap.
                for (int i = 0; i < list.size(); i++) {
                    final int index = i;//第几个请求，在loadBanner方法的广告加载回调中使用
                    AdUnitInfo affInfo = list.get(index);

                    // A new adapter is built for each entry on every run; a null from the factory
                    // skips that position, leaving its slot unused.
                    final BannerAdapter banner = BannerFactory.create(mContext.get(), affInfo.networkName);
                    if (banner == null) {
                        LogHelper.e("BannerFactory return null with: " + affInfo.networkName, null);
                    } else {
                        banner.setAdUnitInfo(affInfo);
                        banner.setAdType(getAdType());
                        // A click forwards to the app listener on the main thread and sends a
                        // click report with the placement and, when present, the URL-encoded
                        // target URL.
                        banner.setClickListener(new BannerClickListener() {
                            @Override
                            public void onClicked() {
                                try {
                                    LogHelper.i("BannerAd: " + mPlacement + " onClicked " + banner.getAdUnitInfo().networkName);
                                    Helper.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mUpBannerAdListener != null) {
                                                mUpBannerAdListener.onClicked();
                                            }
                                        }
                                    });
                                    if (DebugConfig.isDebug()) {
                                        AdUnitInfo affInfo = banner.getAdUnitInfo();
                                        AdLogger.logEvent(mPlacement, affInfo.targetUrl, AdKeys.CLICK_LABEL
                                                + (mUpBannerAdListener != null), null);
                                    }
                                    Map<String, String> params = new HashMap<>();
                                    if (banner != null
                                            && banner.getAdUnitInfo() != null
                                            && banner.getAdUnitInfo().targetUrl != null) {

                                        params.put(AdKeys.KEY_URL, URLEncoder.encode(
                                                banner.getAdUnitInfo().targetUrl, Encodings.CHARSET));
                                    }
                                    params.put(AdKeys.KEY_PLACEMENT, mPlacement);
                                    EventReporter.getInstance().reset().event(AdKeys.REPORT_CLICK)
                                            .params(params).send();
                                } catch (Throwable e) {
                                    // 异常不处理，
                                }
                            }
                        });
                        loadBanner(index, banner);
                    }
                }
            }
        }
    }

    /**
     * The actual load is posted to the main thread because retries call this from a work thread.
     * Success resets this position's retry count and adds the view; failure goes to retryLoad.
     */
    private void loadBanner(final int index, final BannerAdapter banner) {
        // Prevents a second request while one is loading or after success, whether from a new run
        // or a retry, and any request once the banner is destroyed.
        if (isDestroyed || banner.isLoaded() || banner.isLoading()) {
            return;
        }
        MainThreadScheduler.post(new Runnable() {
            @Override
            public void run() {
                final BannerLoadCallback bannerLoadCallback = new BannerLoadCallback() {
                    @Override
                    public void onLoaded() {
                        try {
                            if (DebugConfig.isDebug()) {
                                AdUnitInfo affInfo = banner.getAdUnitInfo();
                                AdLogger.logEvent(mPlacement, affInfo.targetUrl, AdKeys.EVENT_LOAD_SUCCESS, null);
                            }
                            LogHelper.i("BannerAd: " + mPlacement + ": onLoaded " + banner.getAdUnitInfo().networkName);
                            mRetryMap.put(index, 0);
                            Helper.runOnMainThread(new TaskHandle(new Runnable() {
                                @Override
                                public void run() {
                                    addAdView(index, banner);
                                }
                            }));
                        } catch (Throwable e) {
                        }
                    }

                    @Override
                    public void onLoadFailed(String message) {
                        try {
                            if (DebugConfig.isDebug()) {
                                AdUnitInfo affInfo = banner.getAdUnitInfo();
                                AdLogger.logEvent(mPlacement, affInfo.targetUrl, AdKeys.EVENT_LOAD_ERROR + message, null);
                            }
                            retryLoad(index, banner);
                        } catch (Throwable e) {
                        }
                    }
                };

                try {
                    banner.load(bannerLoadCallback);
                    if (DebugConfig.isDebug()) {
                        AdUnitInfo affInfo = banner.getAdUnitInfo();
                        AdLogger.logEvent(mPlacement, affInfo.targetUrl, AdKeys.EVENT_LOAD_START, null);
                    }
                } catch (Throwable e) {
                    // A synchronous throw clears the adapter's loading state first, so the failure
                    // path and a later retry are not blocked by isLoading.
                    banner.resetLoadState();
                    bannerLoadCallback.onLoadFailed(e.getMessage());
                    if (DebugConfig.isDebug()) {
                        AdUnitInfo affInfo = banner.getAdUnitInfo();
                        AdLogger.logEvent(mPlacement, affInfo.targetUrl, AdKeys.EVENT_LOAD_EXCEPTION + e, null);
                    }
                }
            }
        });
    }

    /**
     * Must run on the main thread since it changes the view tree; all exceptions are swallowed.
     */
    private void addAdView(int index, final BannerAdapter banner) {
        try {
            // Only a lower position than the one shown replaces it. mIndex starts at 99, so the
            // first load at position 0 to 98 is shown. With position 2 shown, position 0 replaces
            // it and position 1 is then released. After destroy every loaded adapter is released.
            if (mParentView != null && index < mIndex && !isDestroyed) {
                // The old view is removed before the old adapter is released, so the container
                // never holds a released view.
                mParentView.removeAllViews();

                if (mBannerAdapter != null) {
                    mBannerAdapter.release();
                }
                mIndex = index;
                mBannerAdapter = banner;

                // The banner keeps its own size and is centred horizontally in the container.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                mParentView.addView(banner.getView(), lp);
                // The show delay counts from SDK init. Example: delay 5000 ms and a banner ready
                // 2000 ms after init, so it stays hidden and is shown after a further full 5000
                // ms, not the remaining 3000 ms.
                if ((System.currentTimeMillis() - UPAdsSdk.getInitTimestamp()) >= mConfig.getStrategy().getShowDelay()) {
                    setBannerVisible(banner);
                } else {
                    Log.i(LogHelper.TAG, "BannerAd: " + mPlacement + ": 没达到显示条件，延迟设置视图可见");
                    mParentView.setVisibility(View.GONE);
                    Helper.runOnMainThread(new TaskHandle(new Runnable() {
                        @Override
                        public void run() {
                            // Only the banner still in place when the delay ends is shown.
                            if (banner == mBannerAdapter) {
                                setBannerVisible(banner);
                            }
                        }
                    }), mConfig.getStrategy().getShowDelay());
                }
            } else {
                // Adapters that lose on priority, or arrive after destroy, are released at once.
                banner.release();
            }
        } catch (Throwable e) {
            //Do nothing
        }
    }

    /**
     * The display callback and report are sent even when isHiden keeps the container invisible.
     */
    private void setBannerVisible(final BannerAdapter banner) {
        LogHelper.i("BannerAd: " + mPlacement + ": 可以显示，设置视图可见");

        if (!isHiden) {
            mParentView.setVisibility(View.VISIBLE);
        }

        if (mUpBannerAdListener != null) {
            mUpBannerAdListener.onDisplayed();
        }

        if (DebugConfig.isDebug()) {
            AdUnitInfo affInfo = banner.getAdUnitInfo();
            AdLogger.logEvent(mPlacement, affInfo.targetUrl, AdKeys.EVENT_DISPLAY, null);
        }

        try {
            Map<String, String> params = new HashMap<>();
            if (banner != null
                    && banner.getAdUnitInfo() != null
                    && banner.getAdUnitInfo().targetUrl != null) {

                params.put(AdKeys.KEY_URL, URLEncoder.encode(
                        banner.getAdUnitInfo().targetUrl, Encodings.CHARSET));
            }
            params.put(AdKeys.KEY_PLACEMENT, mPlacement);
            EventReporter.getInstance().reset().event(AdKeys.REPORT_DISPLAY)
                    .params(params).send();
        } catch (Throwable e) {
            //Do nothing
        }
    }

    /**
     * At most getRetryTimes retries per position; once used up, failures are no longer retried
     * until a success resets the count.
     */
    private void retryLoad(final int index, final BannerAdapter banner) {
        // The delay is chosen by the count before incrementing. Example with 2 retry times: the
        // first failure waits getRetryDelay(0), the second getRetryDelay(1), and the third is
        // dropped. Counts are kept per position across runs.
        int retryTime = StrategyConfig.getInstance().getRetryTimes();
        int retryCount = 0;
        if (mRetryMap.get(index) != null) {
            retryCount = mRetryMap.get(index);
        }

        if (retryCount < retryTime) {
            long retryDelay = StrategyConfig.getInstance().getRetryDelay(retryCount);

            mRetryMap.put(index, ++retryCount);

            Helper.runOnWorkThread(new Runnable() {
                @Override
                public void run() {
                    loadBanner(index, banner);
                }
            }, retryDelay);
        }
    }

    /**
     * Decides the config key, the report type and the adapter type for the whole load path.
     */
    public abstract AdType getAdType();

    public void destroy() {
        // No load run, retry, network wait or config update starts a load after this.
        isDestroyed = true;
        // Cancels a pending run and stops network callbacks; retries already posted still reach
        // loadBanner, where the flag stops them.
        MainThreadScheduler.cancel(mRunnable);
        AdConfigManager.getInstance().removeNetworkListener(this);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (mBannerAdapter != null) {
                    mBannerAdapter.release();
                    mBannerAdapter = null;
                }
            }
        };
        // The shown adapter is released on the main thread, so it runs in order with view changes
        // made by addAdView.
        MainThreadScheduler.post(runnable);
    }
}
