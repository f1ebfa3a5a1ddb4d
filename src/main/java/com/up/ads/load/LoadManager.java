/*
 * Keeps per-placement ad state for the SDK and decides, for each load request, whether to answer
 * from a ready ad or to start a network load. Each request's placement key moves an adapter
 * through three maps. cachedAdapters holds every created instance, loadingAdapters holds those
 * with a load in flight, and loadedAdapters holds those ready to show. Callers waiting on one key
 * are queued in loadCallbacks and are told on the main thread by the adapter's success or error
 * result, or by a 60 second timeout, whichever empties the queue first. Bid, bidding-result and
 * cleanup methods let other parts adjust these maps between loads.
 */
package com.up.ads.load;

import android.content.Context;

import com.up.ads.UPAdsSdk;
import com.up.ads.base.adapter.impl.TimedAdAdapter;
import com.up.ads.mediation.AdAdapter;
import com.up.ads.adtype.AdUnitInfo;
import com.up.ads.tool.LogHelper;
import com.up.ads.common.util.EventReporter;
import com.up.ads.core.thread.MainThreadScheduler;
import com.up.ads.common.constants.Encodings;
import com.up.ads.debug.AdLogger;
import com.up.ads.debug.DebugConfig;
import com.up.ads.config.AdConfig;
import com.up.ads.config.AdConfigManager;
import com.up.ads.strings.AdKeys;
import com.up.ads.adtype.AdLoaderFactory;
import com.up.ads.adtype.AdType;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 广告加载管理类，管理AD的缓存，加载，有效性判断等
 */
public class LoadManager {
    /**
     * Set once by getInstance. It is volatile so that a thread reading it outside the lock sees a
     * fully built object.
     */
    private static volatile LoadManager instance;

    //key:已加载可展示的广告
    private Map<String, AdAdapter> loadedAdapters = new ConcurrentHashMap<>();

    //key:标识广告是否正在加载中，加载完成或失败后移除
    private Map<String, AdAdapter> loadingAdapters = new ConcurrentHashMap<>();

    //key:所有已创建的广告实例
    private Map<String, AdAdapter> cachedAdapters = new ConcurrentHashMap<>();

    //key:广告单元信息，回调时使用
    private Map<String, AdUnitInfo> adUnitInfos = new ConcurrentHashMap<>();

    //用于事件统计。只发一次load_fail
    private Map<String, String> loadErrors = new ConcurrentHashMap<>();

    private Map<String, CopyOnWriteArrayList<LoadCallback>> loadCallbacks = new ConcurrentHashMap<>();//加载AD回调， 这里使用CopyOnWriteArrayList支持一个广告同时加载多个回调

    //key:当前加载的超时任务，同一key的新加载会取消旧的
    private Map<String, Runnable> loadTimeouts = new ConcurrentHashMap<>();

    /**
     * Double-checked locking: the first, unsynchronized check avoids locking after the first call.
     * The second check, inside the lock, stops two threads that both saw null from each creating
     * an instance.
     */
    public static LoadManager getInstance() {
        if (instance == null) {
            synchronized (LoadManager.class) {
                if (instance == null) {
                    instance = new LoadManager();
                }
            }
        }
        return instance;
    }

    /**
     * 加载AD
     * @param context 请求的上下文
     * @param config 广告配置
     * @param affInfo 广告单元
     * @param loadCallback 加载回调
     */
    public void putAdToLoad2(final Context context, final AdConfig config, final AdUnitInfo affInfo, final LoadCallback loadCallback) {
        try {
            // Every map below is keyed by this string, so two AdUnitInfo objects that build the
            // same placement id share one adapter, one callback queue and one timeout.
            final String key = affInfo.buildPlacementId();

            // The caller is registered only where it waits for a load of this key: a load already
            // running, or the one started below. The broadcast of that load's result removes it.
            adUnitInfos.put(key, affInfo);

            //判断是否存于已加载AD
            synchronized (loadedAdapters) {
                // A ready result is answered at once on the calling thread, with no event or
                // timer. An entry that is no longer ready is dropped, and the request falls
                // through to the checks below.
                if (loadedAdapters.containsKey(key)) {
                    AdAdapter temp = loadedAdapters.get(key);
                    if (temp != null && temp.isReady()) {
                        if (temp instanceof TimedAdAdapter) {
                            ((TimedAdAdapter) temp).start();
                        }
                        loadCallback.onLoaded(affInfo);
                        if (DebugConfig.isDebug()) {
                            AdLogger.logInfo(config.getAdType() == AdType.REWARDVIDEO, config.getConfigName(), affInfo.networkName, key + " is exist in loaded adapter list, it is valid.", temp.getNetworkName());
                        }
                        return;
                    } else {
                        loadedAdapters.remove(key);
                    }
                }
            }

            //判断是否存于加载中AD
            synchronized (loadingAdapters) {
                if (loadingAdapters.containsKey(key)) {
                    AdAdapter temp = loadingAdapters.get(key);
                    // If the in-flight adapter already reports ready, it is promoted to
                    // loadedAdapters here and only this caller is notified directly. This caller
                    // is not queued, so it does not wait for the delayed broadcast.
                    if (temp != null && temp.isReady()) {
                        temp.markActive();
                        loadedAdapters.put(key, temp);
                        loadingAdapters.remove(key);
                        if (temp instanceof TimedAdAdapter) {
                            ((TimedAdAdapter) temp).start();
                        }
                        loadCallback.onLoaded(affInfo);
                        if (DebugConfig.isDebug()) {
                            AdLogger.logInfo(config.getAdType() == AdType.REWARDVIDEO, config.getConfigName(), affInfo.networkName, key + " is exist in loaded adapter list, it is valid.", temp.getNetworkName());
                        }
                    } else {
                        // The caller joins the running load's queue. addCallback ignores a
                        // callback already queued for this key, so repeated requests with the same
                        // callback are told once.
                        addCallback(key, loadCallback);
                        if (DebugConfig.isDebug()) {
                            AdLogger.logDebug(config.getAdType() == AdType.REWARDVIDEO, config.getConfigName(), affInfo.networkName, key + " is exist in loading adapter list, don't load again. mLoadingAds size:" + loadingAdapters.size(), temp.getNetworkName());
                        }
                    }
                    // A load for this key is already running and is not started twice. This caller
                    // was added above and is told by that load's broadcast.
                    return;
                }
            }

            //判断是否存于已缓存的实例
            AdAdapter adAdapter = null;
            synchronized (cachedAdapters) {
                // A cached instance that is ready is promoted without loading. One that exists but
                // is not ready stays in adAdapter and is reused for a fresh load below, instead of
                // a new instance being requested from the factory.
                if (cachedAdapters.containsKey(key)) {
                    adAdapter = cachedAdapters.get(key);
                }
                if (adAdapter != null && adAdapter.isReady()) {
                    adAdapter.markActive();
                    loadedAdapters.put(key, adAdapter);
                    loadingAdapters.remove(key);
                    loadCallback.onLoaded(affInfo);
                    if (DebugConfig.isDebug()) {
                        AdLogger.logInfo(config.getAdType() == AdType.REWARDVIDEO, config.getConfigName(), affInfo.networkName, key + " is exist in cached adapter list, so got it soon.", adAdapter.getNetworkName());
                    }
                    return;
                }
            }

            if (adAdapter == null) {
                // The factory gets the SDK's context, not the context parameter, along with the
                // unit's appId. On null the caller gets an immediate error, and no loading entry
                // or timeout is left for this key.
                adAdapter = AdLoaderFactory.create(config.getAdType()).load(UPAdsSdk.getContext(), affInfo.appId);
                if (adAdapter == null) {
                    loadCallback.onError(affInfo, "adapter_factory_return_null");
                    if (DebugConfig.isDebug()) {
                        AdLogger.logError(config.getAdType() == AdType.REWARDVIDEO, config.getConfigName(), affInfo.networkName, "adapter_factory_return_null, maybe context:" + UPAdsSdk.getContext(), "");
                    }
                    return;
                }
                //保存所有加载AD实例
                cachedAdapters.put(affInfo.buildPlacementId(), adAdapter);
            }
            //设置广告信息
            adAdapter.setAdUnitInfo(affInfo);
            //保存到正在加载的Map加载中。
            loadingAdapters.put(key, adAdapter);
            //添加超时策略
            scheduleLoadTimeout(key);
            //上报加载开始事件
            try {
                HashMap<String, String> params = new HashMap<>();
                // A null networkName or an encoding failure throws here. The catch skips only the
                // event and the load still goes on.
                params.put(AdKeys.KEY_SOURCE, URLEncoder.encode(affInfo.networkName, Encodings.CHARSET));
                params.put(AdKeys.KEY_AD_TYPE, config.getConfigName());
                EventReporter.getInstance().reset().event(getReportAction(config, AdKeys.ACTION_LOAD_START)).params(params).send();
            } catch (Throwable throwable) {
            }

            if (DebugConfig.isDebug()) {
                AdLogger.logDebug(config.getAdType() == AdType.REWARDVIDEO, config.getConfigName(), affInfo.networkName, "begin to load ad, the mLoadingAds size:" + loadingAdapters.size(), adAdapter.getNetworkName());
            }
            // The caller is queued after the timeout is armed and before load is called, so a
            // result that load delivers synchronously still finds the caller in the queue.
            addCallback(key, loadCallback);
            // The adapter reports results under adToken. The handlers look up the adapter, queue
            // and unit info by that token, while loadErrors uses the captured key.
            adAdapter.load(new LoadCallback<String>() {
                @Override
                public void onLoaded(final String adToken) {
                    loadingAdapters.remove(adToken);
                    // The adapter is taken from cachedAdapters by token. If none is found, this
                    // handler sends no event and broadcasts nothing.
                    final AdAdapter adAdapter = cachedAdapters.get(adToken);
                    if (adAdapter != null) {
                        adAdapter.markActive();
                        adAdapter.setLoadTime(System.currentTimeMillis());

                        loadedAdapters.put(adToken, adAdapter);
                        // Clearing the failure mark lets a later failure of this key send its
                        // load_fail event again.
                        loadErrors.remove(key);

                        //上报加载成功事件
                        try {
                            HashMap<String, String> params = new HashMap<>();
                            params.put(AdKeys.KEY_SOURCE, URLEncoder.encode(affInfo.networkName, Encodings.CHARSET));
                            params.put(AdKeys.KEY_AD_TYPE, config.getConfigName());
                            params.put(AdKeys.KEY_NETWORK, adAdapter.getNetworkName());
                            if (config.getAdType() == AdType.REWARDVIDEO && adAdapter instanceof TimedAdAdapter) {
                                // Load cost is reported only for rewarded video adapters that time
                                // their own loads.
                                params.put(AdKeys.KEY_LOAD_COST, "" + ((TimedAdAdapter) adAdapter).getLoadCostTimeMills());
                            }
                            EventReporter.getInstance().reset().event(getReportAction(config, AdKeys.ACTION_LOAD_SUCCESS)).params(params).send();
                        } catch (Throwable throwable) {
                        }

                        if (DebugConfig.isDebug()) {
                            AdLogger.logInfo(config.getAdType() == AdType.REWARDVIDEO, config.getConfigName(), affInfo.networkName, "load success, callback.onLoaded() will runOnWorkThread after 150 ms.", adAdapter.getNetworkName());
                        }
                        //延迟回调给相应的广告加载对象
                        MainThreadScheduler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    CopyOnWriteArrayList<LoadCallback> callbacks = loadCallbacks.remove(adToken);
                                    if (callbacks != null && !callbacks.isEmpty()) {
                                        for (LoadCallback callback : callbacks) {
                                            callback.onLoaded(adUnitInfos.get(adToken));
                                        }
                                    }
                                } catch (Throwable throwable) {
                                    if (DebugConfig.isDebug()) {
                                        AdLogger.logError(config.getAdType() == AdType.REWARDVIDEO, config.getConfigName(), affInfo.networkName, "after load success, callback.onLoaded() runOnWorkThread exception:" + throwable, null);
                                    }
                                }
                            }
                        }, 150L);
                    }
                }

                @Override
                public void onError(final String adToken, final String message) {
                    LogHelper.w("LoadManager LoadCallback: " + key + " onError，加载失败\n失败信息: " + message);
                    loadingAdapters.remove(adToken);

                    //上报加载失败事件
                    try {
                        // The fail event is sent only on the first failure since the last success.
                        // For example, three failures in a row send one event, and a success in
                        // between resets the mark.
                        if (!loadErrors.containsKey(key)) {
                            HashMap<String, String> params = new HashMap<>();
                            params.put(AdKeys.KEY_SOURCE, URLEncoder.encode(affInfo.networkName, Encodings.CHARSET));
                            params.put(AdKeys.KEY_AD_TYPE, config.getConfigName());
                            EventReporter.getInstance().reset().event(getReportAction(config, AdKeys.ACTION_LOAD_FAIL)).params(params).send();
                        }
                        // Only the key's presence matters; the stored value is never read.
                        loadErrors.put(key, "");
                    } catch (Throwable throwable) {
                    }

                    if (DebugConfig.isDebug()) {
                        AdLogger.logError(config.getAdType() == AdType.REWARDVIDEO, config.getConfigName(), affInfo.networkName, "load fail, message: " + message + ", callback.onError() will runOnWorkThread after 150 ms.", null);
                    }
                    // Failures are broadcast after 250 ms, against 150 ms for success, and the
                    // queue is removed in the same way so that each caller is told once.
                    MainThreadScheduler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                CopyOnWriteArrayList<LoadCallback> callbacks = loadCallbacks.remove(adToken);
                                if (callbacks != null && !callbacks.isEmpty()) {
                                    for (LoadCallback callback : callbacks) {
                                        callback.onError(adUnitInfos.get(adToken), message);
                                    }
                                }
                            } catch (Throwable throwable) {
                                if (DebugConfig.isDebug()) {
                                    AdLogger.logError(config.getAdType() == AdType.REWARDVIDEO, config.getConfigName(), affInfo.networkName, "after load fail, callback.onError() runOnWorkThread exception:" + throwable, null);
                                }
                            }
                        }
                    }, 250L);
                }

                @Override
                public void onBid(final String adToken, final double price, final String requestId, final String bidJson) {
                    // Bids are posted with no delay. The queue is read, not removed, so the same
                    // callers still receive the later loaded or error result. A callback that
                    // throws ends the loop for the callbacks after it.
                    MainThreadScheduler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                CopyOnWriteArrayList<LoadCallback> callbacks = loadCallbacks.get(adToken);
                                if (callbacks != null && !callbacks.isEmpty()) {
                                    for (LoadCallback callback : callbacks) {
                                        callback.onBid(adUnitInfos.get(adToken), price, requestId, bidJson);
                                    }
                                }
                            } catch (Throwable throwable) {
                            }
                        }
                    });
                }
            });
        } catch (Throwable throwable) {
            // Any exception in the request path is swallowed here and logged only in debug builds.
            // The caller then gets no direct callback unless it had already been queued.
            if (DebugConfig.isDebug()) {
                AdLogger.logError(config.getAdType() == AdType.REWARDVIDEO, config.getConfigName(), affInfo.networkName, "putAdToLoad() has an exception:" + throwable, null);
            }
        }
    }

    /**
     * 添加回调（key:标识加载广告回调,支持一个广告多个回调监听）
     * @param key
     * @param loadCallback
     */
    private void addCallback(String key, LoadCallback loadCallback) {
        // The list is created atomically, and the same callback is added only once per key,
        // compared by equals.
        loadCallbacks.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).addIfAbsent(loadCallback);
    }

    /**
     * 加载超时（总共需要60s）
     */
    private void scheduleLoadTimeout(final String key) {
        // The timer acts only if the key is still loading after 60 s. It then drops the loading
        // entry and empties the queue. If an adapter for the key is in loadedAdapters by then, the
        // queued callers get onLoaded; otherwise they get onError with a timeout message.
        Runnable timeout = new Runnable() {
            @Override
            public void run() {
                if (loadingAdapters.containsKey(key)) {
                    loadingAdapters.remove(key);
                    CopyOnWriteArrayList<LoadCallback> callbacks = loadCallbacks.remove(key);
                    if (callbacks != null && !callbacks.isEmpty()) {
                        if (loadedAdapters.containsKey(key)) {
                            for (LoadCallback callback : callbacks) {
                                callback.onLoaded(adUnitInfos.get(key));
                            }
                        } else {
                            for (LoadCallback callback : callbacks) {
                                callback.onError(adUnitInfos.get(key), "adapter load time out");
                            }
                        }
                    }
                }
            }
        };
        // A new load of the key replaces the timeout of the one before, which could otherwise end
        // the new load early.
        MainThreadScheduler.cancel(loadTimeouts.put(key, timeout));
        // Timers are not cancelled on success or failure. A late run finds the key gone from
        // loadingAdapters and does nothing.
        MainThreadScheduler.postDelayed(timeout, 60000L);
    }

    /**
     * 获取已经被加载的AD
     */
    public Map<String, AdAdapter> getLoadedAds() {
        // The live map is returned, so callers can change the loaded state that the request path
        // depends on.
        return loadedAdapters;
    }

    /**
     * 获取已经加载的AD
     *
     * @param adToken
     * @return
     */
    public AdAdapter getLoadedAdapter(String adToken) {
        return loadedAdapters.get(adToken);
    }

    /**
     * 从已加载列表中移除
     *
     * @param key
     */
    public void removeInvalidAdapter(String key) {
        // Unlike the request path, this method only cleans up and never starts a new load.
        AdAdapter adAdapter = loadedAdapters.get(key);
        // An entry is removed when it is absent or no longer valid.
        if (adAdapter == null || !adAdapter.isReady()) {
            loadedAdapters.remove(key);
        }
    }

    /**
     * 竞价结果回调，更新缓存信息
     *
     * @param key
     */
    public void onBiddingResult(String key, boolean biddingSuccess) {
        // The bid result goes to the cached instance whether or not it is still loading. A lost
        // bid also ends the in-flight state, so the next request for the key starts a fresh load
        // with the cached instance instead of joining the old queue.
        AdAdapter adAdapter = cachedAdapters.get(key);
        if (adAdapter != null) {
            adAdapter.setBiddingResult(biddingSuccess);
        }
        if (!biddingSuccess) {
            loadingAdapters.remove(key);
        }
    }

    /**
     * 移除过期的adapter
     */
    public void removeStaleAdapters() {
        //获取上次的所有adapterInfo
        ArrayList<AdUnitInfo> previousList = AdConfigManager.getInstance().getCurrentAffInfos();
        // removeAll compares AdUnitInfo objects by equals and leaves only the units missing from
        // the pending configuration. For example, previous {A, B} and pending {B, C} leave {A}. It
        // changes the list returned by getCurrentAffInfos.
        ArrayList<AdUnitInfo> currentList = AdConfigManager.getInstance().getPendingAffInfos();
        previousList.removeAll(currentList);
        // Only the loading and loaded entries of these units are dropped. Their cachedAdapters
        // entries, callback queues and timers stay.
        for (AdUnitInfo affInfo : previousList) {
            if (loadingAdapters != null && !loadingAdapters.isEmpty()) {
                loadingAdapters.remove(affInfo.buildPlacementId());
            }
            if (loadedAdapters != null && !loadedAdapters.isEmpty()) {
                loadedAdapters.remove(affInfo.buildPlacementId());
            }
        }
    }

    /**
     * 获取事件统计前缀信息
     */
    private String getReportAction(AdConfig config, String action) {
        // Prefixes the action by ad type, so a rewarded video action becomes "_NEW_RDA_" followed
        // by the action. Other types, or an exception while reading the type, give an empty
        // string.
        try {
            if (config.getAdType() == AdType.INTERSTITIAL) {
                return "_NEW_IL_" + action;
            } else if (config.getAdType() == AdType.REWARDVIDEO) {
                return "_NEW_RDA_" + action;
            }
        } catch (Throwable throwable) {
        }
        return "";
    }
}
