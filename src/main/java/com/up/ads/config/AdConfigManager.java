/*
 * Keeps the SDK's ad configuration in one shared object and keeps it current from a stored copy, a
 * remote server and an embedded fallback. startInit registers a connectivity receiver, then, in a
 * scheduled task, parses the locally stored encoded config and chooses a full fetch or a cheaper
 * version check. Both remote paths share a pattern: a requesting flag allows one call in flight, a
 * pending flag defers the call until the receiver sees the network, and a backoff runnable retries
 * failures. parseConfig writes global settings into StrategyConfig and rebuilds per-placement maps
 * that the getters and the preload and reload paths read. After each parse it fires one-shot
 * callbacks.
 */
package com.up.ads.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.sm.up.decode.UpDecode;
import com.up.ads.UPAdsSdk;
import com.up.ads.UpBaseSdk;
import com.up.ads.adtype.AdType;
import com.up.ads.adtype.AdUnitInfo;
import com.up.ads.adtype.model.InnerAdInfo;
import com.up.ads.common.device.DeviceKeys;
import com.up.ads.common.util.EventReporter;
import com.up.ads.core.thread.MainThreadScheduler;
import com.up.ads.common.util.NetUtils;
import com.up.ads.common.util.SpStorage;
import com.up.ads.debug.AdLogger;
import com.up.ads.debug.DebugConfig;
import com.up.ads.innerads.InnerAdsDownloader;
import com.up.ads.load.LoadManager;
import com.up.ads.manager.loader.ConfigLoader;
import com.up.ads.manager.parallel.ParallelLoader;
import com.up.ads.manager.strategy.StrategyConfig;
import com.up.ads.manager.trigger.TriggerParam;
import com.up.ads.remoteconfig.RemoteConfig;
import com.up.ads.remoteconfig.RemoteConfigInit;
import com.up.ads.remoteconfig.callback.BidCallback;
import com.up.ads.strings.AdKeys;
import com.up.ads.tool.AccessPrivacyInfoManager;
import com.up.ads.tool.LogHelper;
import com.up.ads.tool.utils.StringUtils;
import com.up.ads.wrapper.icon.IconAdInfo;
import com.up.channel.UpAnalysis;
import com.up.channel.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The static flags below are shared by every instance, while configRequesting, the retry counters
 * and the maps belong to each instance; the code reaches the instance through getInstance.
 */
public class AdConfigManager {
    /**
     * Created lazily by getInstance and never reset in this class.
     */
    private static AdConfigManager instance;
    private ConfigLoader configLoader;

    /**
     * Double-checked locking: the outer test skips the lock once the instance exists, and the
     * inner test makes sure that two threads racing past the first check create only one instance.
     */
    public static AdConfigManager getInstance() {
        if (instance == null) {
            synchronized (AdConfigManager.class) {
                if (instance == null) {
                    instance = new AdConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * One-shot: parseBannerAds copies and clears this list after a section parses, so a listener
     * fires once and must be added again. The list is a plain ArrayList, so adding the same
     * listener twice makes it fire twice.
     */
    public void addBannerCallback(BannerConfigCallback listener) {
        bannerCallbacks.add(listener);
    }

    /**
     * Fires once after the next parseConfig finishes, even when parsing threw, because the
     * callbacks run after the try/finally; the list is then cleared.
     */
    public void addConfigCallback(ConfigParseCallback listener) {
        configCallbacks.add(listener);
    }

    /**
     * Creates the loader on first call and loads only while it reports not loaded, so repeat calls
     * after a successful load do nothing.
     */
    public void initialize(Context context) {
        if (configLoader == null) {
            configLoader = new ConfigLoader();
        }
        if (!configLoader.isLoaded()) {
            configLoader.load(context);
        }
    }

    /** 外部超时配置 */
    public int getTimeoutMs() {
        // Set from KEY_TIMEOUT_MS in seconds times 1000 (for example 5 becomes 5000). It stays 0
        // until a parsed config carries that key.
        return timeoutMs;
    }

    /**
     * && binds tighter than ||, so this reads as: loader exists and (not expired, or valid and
     * fresh within timeoutMs). A false result comes only from a missing loader or from an expired
     * loader that fails the valid-and-fresh test.
     */
    public boolean isReady() {
        return configLoader != null &&
                (!configLoader.isExpired() || configLoader.isValid() && configLoader.isFresh(timeoutMs));
    }

    // ── 配置启动 ───────────────────────────────────────────────────────────

    public void startInit() {
        // Registered before the task is posted so that fetches or version checks deferred while
        // offline (the pending flags) can resume once connectivity returns.
        registerNetworkReceiver();
        MainThreadScheduler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs first in the task, before the stored config is read and before this
                    // task issues any fetch or version check.
                    RemoteConfigInit.init(UPAdsSdk.getContext());
                    // An empty or missing stored copy takes the else branch, which fetches with
                    // configLoaded false so that the first failure falls back to the embedded
                    // config.
                    String config = StringUtils.getStringFromFile(UPAdsSdk.getContext(), AdKeys.LOCAL_CONFIG_FILE);
                    if (!TextUtils.isEmpty(config)) {
                        try {
                            // Set before decoding, so a stored copy that fails to decode still
                            // counts as loaded, and a later failed fetch will not apply the
                            // embedded fallback.
                            configLoaded = true;
                            localConfigFallback = false;
                            // The stored copy is decoded with a null key, while the embedded
                            // fallback in onFailed passes the key from
                            // MainThreadScheduler.getDecodeKey.
                            config = UpDecode.decodeTextForString(config, null);
                            // The actual config is the string under KEY_CONFIG_DATA. If it is
                            // missing, optString yields an empty string, parseConfig's own catch
                            // logs the JSON error, and config callbacks still fire.
                            config = new JSONObject(config).optString(AdKeys.KEY_CONFIG_DATA);
                            parseConfig(config);
                        } catch (Throwable e) {
                            LogHelper.e(e.getMessage());
                        }
                        // parseConfig above has just posted a refresh from the stored ttl; it is
                        // cancelled here because the fetch or version check that follows sets the
                        // next refresh itself.
                        if (refreshRunnable != null) {
                            MainThreadScheduler.cancel(refreshRunnable);
                            refreshRunnable = null;
                        }
                        // Written only by a successful server fetch (handleConfig), so a stored
                        // copy that never had a successful fetch behind it depends on whatever
                        // default SpStorage returns.
                        long lastTime = SpStorage.getLong(UPAdsSdk.getContext().getApplicationContext(), AdKeys.CONFIG_TIME_KEY);
                        // If the last server fetch is more than a day old,
                        // the full config is fetched; otherwise only the version is compared.
                        if (System.currentTimeMillis() - lastTime > DateUtils.DAY_IN_MILLIS) {
                            fetchConfig();
                        } else {
                            checkVersion();
                        }
                    } else {
                        // Marks that no config exists yet, which enables the embedded fallback on
                        // the first failed fetch.
                        configLoaded = false;
                        fetchConfig();
                    }
                } catch (Throwable e) {
                    // ignore
                }
            }
        });
    }

    // ── 内部控制 ───────────────────────────────────────────────────────────

    private void checkVersion() {
        // Offline: versionPending is set and the connectivity receiver calls back into this method
        // later. Online: the pending mark is cleared and versionRequesting stops a second request
        // while one is in flight.
        if (Util.isNetworkAvailable(UPAdsSdk.getContext())) {
            versionPending = false;
            if (!versionRequesting) {
                versionRequesting = true;
                // A retry whose outer task has not run yet is dropped, because a request starts
                // now; otherwise that task would later block checks and post another delayed
                // check.
                if (versionRetryRunnable != null) {
                    MainThreadScheduler.cancel(versionRetryRunnable);
                    versionRetryRunnable = null;
                }
                RemoteConfig.fetchVersion(new BidCallback<String>() {
                    @Override
                    public void onSuccess(String version) {
                        handleVersion(version);
                    }

                    // A response resets the version backoff to 1 s with zero retries. A version
                    // that differs from StrategyConfig's local version triggers a full fetch; a
                    // match only schedules the next check after the refresh TTL.
                    public void handleVersion(String onlineVer) {
                        versionRetryCount = 0;
                        versionRetryDelay = 1;
                        versionRequesting = false;
                        if (!onlineVer.equals(StrategyConfig.getInstance().getLocalVersion())) {
                            fetchConfig();
                        } else {
                            scheduleRefresh(StrategyConfig.getInstance().getRefreshTtl());
                        }
                    }

                    @Override
                    public void onFailed(Exception e) {
                        // Cleared before scheduling the retry; scheduleVersionRetry sets it again
                        // while its wait runs.
                        versionRequesting = false;
                        scheduleVersionRetry();
                    }
                });
            }
        } else {
            versionPending = true;
        }
    }

    /**
     * A ttl of 0 or less does nothing, and any refresh already posted stays scheduled. Otherwise
     * one runnable is reused and cancelled before it is posted again, so at most one refresh
     * waits. Example: ttl 3600 in the config reaches here as 3,600,000 ms and runs checkVersion an
     * hour later.
     */
    private void scheduleRefresh(long ttl) {
        if (ttl > 0) {
            if (refreshRunnable == null) {
                refreshRunnable = new Runnable() {
                    @Override
                    public void run() {
                        checkVersion();
                    }
                };
            } else {
                MainThreadScheduler.cancel(refreshRunnable);
            }
            MainThreadScheduler.postDelayed(refreshRunnable, ttl);
        }
    }

    /**
     * Same gating as checkVersion: offline sets configPending for the receiver. Online,
     * configRequesting allows only one fetch in flight, and a concurrent call while one is running
     * is simply dropped.
     */
    private void fetchConfig() {
        if (Util.isNetworkAvailable(UPAdsSdk.getContext())) {
            configPending = false;
            if (!configRequesting) {
                HashMap<String, String> params = new HashMap<String, String>();
                // Reports which attempt this is; configRetryCount is 0 for a first try and 1 to 3
                // for backoff retries.
                params.put(AdKeys.KEY_TRY_TIMES, "" + configRetryCount);
                EventReporter.getInstance().reset().event(AdKeys.EVENT_REQUEST_CONFIG).params(params).send();
                if (DebugConfig.isDebug()) {
                    AdLogger.d("try times: " + configRetryCount);
                }
                configRequesting = true;
                // A scheduled config retry is dropped because a fetch starts now, so two fetches
                // do not overlap.
                if (configRetryRunnable != null) {
                    MainThreadScheduler.cancel(configRetryRunnable);
                    configRetryRunnable = null;
                }
                RemoteConfig.fetchConfigCached(new BidCallback<String>() {
                    @Override
                    public void onSuccess(String config) {
                        handleConfig(config);
                    }

                    // Order matters: flags are cleared and the fetch time is stored before
                    // parsing, preloads start after parsing, and the success event reads
                    // configRetryCount before it is reset, so the event records how many retries
                    // the success needed.
                    public void handleConfig(String config) {
                        try {
                            configRequesting = false;
                            // Cleared before parsing so that placements keep their own names;
                            // while it is true the parsers rename every placement to DEBUG_SUFFIX.
                            localConfigFallback = false;
                            configLoaded = true;
                            // The time is stored before the parse, so even a config that fails to
                            // parse counts as fresh for startInit's one-day test, and the next
                            // start within a day only checks the version.
                            SpStorage.putLong(UPAdsSdk.getContext().getApplicationContext(), AdKeys.CONFIG_TIME_KEY, System.currentTimeMillis());
                            parseConfig(config);
                            if (DebugConfig.isDebug()) {
                                AdLogger.i("config is from server");
                            }

                            // 配置拉取成功后，kick 一下各类预加载
                            preloadIfPending();

                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put(AdKeys.KEY_TRY_TIMES, "" + configRetryCount);
                            EventReporter.getInstance().reset().event(AdKeys.EVENT_CONFIG_SUCCESS).params(params).send();
                            configRetryCount = 0;
                            configRetryDelay = 1;
                        } catch (Throwable e) {
                            if (DebugConfig.isDebug()) {
                                AdLogger.e("resolve config fail, maybe throwable: " + e);
                            }
                            LogHelper.e(e.getMessage());
                        }
                    }

                    @Override
                    public void onFailed(Exception e) {
                        try {
                            configRequesting = false;
                            // The failure event is sent only for the first attempt of a sequence
                            // (count 0); backoff retries do not repeat it.
                            if (configRetryCount == 0) {
                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put(AdKeys.KEY_TRY_TIMES, "" + configRetryCount);
                                EventReporter.getInstance().event(AdKeys.EVENT_CONFIG_FAIL).params(params).send();
                            }
                            if (DebugConfig.isDebug()) {
                                AdLogger.e("reqest config failed, maybe exception: " + e);
                            }
                            // The embedded config applies only when nothing has loaded (no stored
                            // copy and no successful fetch) and this is the first attempt.
                            // configLoaded stays false afterwards, so once a backoff sequence ends
                            // and the count returns to 0, a later first failure applies the
                            // fallback again.
                            if (!configLoaded && configRetryCount == 0) {
                                EventReporter.getInstance().event(AdKeys.EVENT_CONFIG_FALLBACK).send();
                                // Stays true until a stored copy loads or a fetch succeeds. It is
                                // public static, so other code can read it.
                                localConfigFallback = true;
                                String config = NetUtils.readEmbeddedConfig();
                                // The embedded text is decoded with a key from
                                // MainThreadScheduler, unlike the stored copy in startInit, which
                                // uses a null key.
                                config = UpDecode.decodeTextForString(config, MainThreadScheduler.getDecodeKey(UPAdsSdk.getContext()));
                                config = new JSONObject(config).optString(AdKeys.KEY_CONFIG_DATA);
                                parseConfig(config);

                                // 用本地兜底配置也要继续推进后续加载
                                preloadIfPending();
                            }
                            // Retries are scheduled after the fallback, so the server is still
                            // tried even when the embedded config is in use.
                            scheduleConfigRetry();
                        } catch (Throwable ex) {
                            LogHelper.e(ex.getMessage());
                        }
                    }
                });
            }
        } else {
            configPending = true;
        }
    }

    /**
     * Backoff for the version check. The outer task is posted to the front and marks a request as
     * in flight, so no other version check starts during the wait. Waits are 1 s, 4 s and 16 s;
     * after the third failed retry a last wait of 64 s resets the backoff and re-arms the refresh
     * timer.
     */
    private void scheduleVersionRetry() {
        // Failures that arrive while the count is above 3 schedule nothing; the count resets only
        // inside the delayed task or on a version response.
        if (versionRetryCount <= 3) {
            MainThreadScheduler.postFront(versionRetryRunnable = new Runnable() {
                @Override
                public void run() {
                    versionRequesting = true;
                    MainThreadScheduler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Cleared before checkVersion so that its in-flight guard does not
                            // skip the retry request.
                            versionRequesting = false;
                            versionRetryRunnable = null;
                            if (Util.isNetworkAvailable(UPAdsSdk.getContext())) {
                                versionPending = false;
                                // The count advances only when the network is up; offline, the
                                // attempt moves to the receiver through versionPending and keeps
                                // its count and delay.
                                versionRetryCount ++;
                                if (versionRetryCount > 3) {
                                    versionRetryCount = 0;
                                    versionRetryDelay = 1;
                                    scheduleRefresh(StrategyConfig.getInstance().getRefreshTtl());
                                } else {
                                    checkVersion();
                                    // The delay grows after checkVersion only starts the async
                                    // request, so the larger wait is in place for the failure that
                                    // may follow: 1 s, then 4, 16 and 64 s.
                                    versionRetryDelay = versionRetryDelay * 4;
                                }
                            } else {
                                versionPending = true;
                            }
                        }
                    }, versionRetryDelay * 1000);
                }
            });
        }
    }

    /**
     * Backoff for the config fetch: up to three retries after 1 s, 4 s and 16 s; then the count
     * starts again, so a later failed fetch begins a new sequence. If the network is down when one
     * fires, the fetch is deferred to the connectivity receiver instead.
     */
    private void scheduleConfigRetry() {
        // A failure while the count is already 3 ends the sequence by resetting count and delay;
        // no further retry is scheduled until fetchConfig is called again from startInit, version
        // change or the receiver.
        if (configRetryCount < 3) {
            MainThreadScheduler.postDelayed(configRetryRunnable = new Runnable() {
                @Override
                public void run() {
                    // Cleared first so that fetchConfig does not cancel a runnable that is already
                    // running.
                    configRetryRunnable = null;
                    if (Util.isNetworkAvailable(UPAdsSdk.getContext())) {
                        // Trace: the first failure at count 0 waits 1 s and then tries with count
                        // 1 and delay 4; later failures wait 4 s and 16 s; the third retry fails
                        // at count 3, which resets the sequence.
                        configRetryCount ++;
                        if (configRetryCount <= 3) {
                            fetchConfig();
                            configRetryDelay = configRetryDelay * 4;
                        }
                    } else {
                        // Offline: the fetch is handed to the connectivity receiver without
                        // counting as a retry.
                        configPending = true;
                    }
                }
            }, configRetryDelay * 1000);
        } else {
            configRetryCount = 0;
            configRetryDelay = 1;
        }
    }

    // ── 配置解析 ───────────────────────────────────────────────────────────

    private List<String> parseConfig(String config) {
        // False while parsing; the finally block sets it true. The receiver preloads only when it
        // is true.
        configParsed = false;
        List<String> afflist = null;

        // Rotates unit lists: units from the previous parse become current, and pending is emptied
        // so the interstitial and video parsers below refill it. Example: after the first parse,
        // current is empty and pending holds its units; after the second, current holds the first
        // parse's units.
        currentAffInfos.clear();
        currentAffInfos.addAll(pendingAffInfos);
        pendingAffInfos.clear();
        try {
            StrategyConfig globalSettings = StrategyConfig.getInstance();
            JSONObject jsonObject = new JSONObject(config);
            // ttl arrives in seconds; missing gives 0, which stores 0 and schedules no refresh.
            // For example 1800 becomes 1,800,000 ms for both the setting and the refresh timer.
            long ttl = jsonObject.optLong(AdKeys.KEY_TTL);
            globalSettings.setTtl(ttl * 1000);
            scheduleRefresh(ttl * 1000);

            long logLevel = jsonObject.optLong(AdKeys.KEY_LOG_LEVEL);
            globalSettings.setLogLevel(logLevel);
            // Any level above 0 enables debug logging here and in UpAnalysis; 0, negative or
            // missing disables it.
            applyLogLevel(logLevel);

            // Reporting changes only when the key is present; when it is absent the previous
            // setting stays.
            if (jsonObject.has(AdKeys.KEY_OPEN_REPORTING)) {
                int openReporting = jsonObject.optInt(AdKeys.KEY_OPEN_REPORTING);
                setOpenReporting(openReporting == 1);
            }
            String location = jsonObject.optString(AdKeys.KEY_LOCATION);
            globalSettings.setLocation(location);
            // The location is reported only after privacy info is accepted, otherwise an empty
            // string is sent, while StrategyConfig keeps the location either way.
            EventReporter.putParam(AdKeys.KEY_LOCATION_PARAM, AccessPrivacyInfoManager.isPrivacyInfoAccepted(UPAdsSdk.getContext()) ? location : "");
            String ver = jsonObject.optString(AdKeys.KEY_VERSION);
            globalSettings.setVersion(ver);
            EventReporter.putParam(AdKeys.KEY_VERSION_PARAM, ver);

            // Analytics starts only when both product and channel ids are non-empty. When privacy
            // info is defined, access to privacy information is disabled before init, so the init
            // already runs under that restriction.
            if (jsonObject.has(AdKeys.KEY_AIS)) {
                JSONObject ais = jsonObject.optJSONObject(AdKeys.KEY_AIS);
                if (ais != null) {
                    String productId = ais.optString(AdKeys.KEY_PRODUCT_ID);
                    String channelId = ais.optString(AdKeys.KEY_CHANNEL_ID);
                    if (!TextUtils.isEmpty(productId) && !TextUtils.isEmpty(channelId)) {
                        if (AccessPrivacyInfoManager.isPrivacyInfoDefined(UPAdsSdk.getContext())) {
                            UpAnalysis.disableAccessPrivacyInformation();
                        }
                        UpAnalysis.init(UPAdsSdk.getContext(), productId, channelId, null);
                    }
                }
            }

            // Flags from here on change only when their key is present; when a key is absent the
            // earlier value stays, including the baseInit defaults such as autoPreload and
            // autoLoad being true.
            if (jsonObject.has(AdKeys.KEY_BIDDING)) {
                int biddingOpen = jsonObject.optInt(AdKeys.KEY_BIDDING);
                biddingEnabled = (biddingOpen == 1);
            }

            if (jsonObject.has(AdKeys.KEY_REQUEST_TIMEOUT)) {
                // Seconds to milliseconds; for example 3 becomes 3000.
                globalSettings.setTimeoutMs(jsonObject.optInt(AdKeys.KEY_REQUEST_TIMEOUT) * 1000);
            }

            if (jsonObject.has(AdKeys.KEY_AUTO_PRELOAD)) {
                autoPreload = (jsonObject.optInt(AdKeys.KEY_AUTO_PRELOAD) == 1);
            }

            if (jsonObject.has(AdKeys.KEY_TIMEOUT_MS)) {
                timeoutMs = jsonObject.optInt(AdKeys.KEY_TIMEOUT_MS) * 1000;
            }
            if (jsonObject.has(AdKeys.KEY_OPEN_IS_READY)) {
                int openIsReady = jsonObject.optInt(AdKeys.KEY_OPEN_IS_READY);
                globalSettings.setOpenIsReady(openIsReady == 1);
            }
            if (jsonObject.has(AdKeys.KEY_NOT_AUTO_LOAD)) {
                int notAutoLoad = jsonObject.optInt(AdKeys.KEY_NOT_AUTO_LOAD);
                // The value is inverted: 1 turns autoLoad off and 0 turns it on; any other number
                // leaves autoLoad unchanged.
                if (notAutoLoad == 0 || notAutoLoad == 1) {
                    autoLoad = notAutoLoad != 1;
                }
            }
            if (jsonObject.has(AdKeys.KEY_CLOSE_SWITCH)) {
                int close = jsonObject.optInt(AdKeys.KEY_CLOSE_SWITCH);
                // Only 0 or 1 changes closeSwitch (1 means true); any other value is ignored.
                if (close == 0 || close == 1) {
                    closeSwitch = (close != 0);
                }
            }

            if (jsonObject.has(AdKeys.KEY_ABTEST_DISABLE)) {
                abTestDisabled = (jsonObject.optInt(AdKeys.KEY_ABTEST_DISABLE) == 1);
                // Persisted so that the choice outlives this process, under a key defined in
                // UPAdsSdk.
                SpStorage.putBoolean(UPAdsSdk.getContext().getApplicationContext(), UPAdsSdk.KEY_ADS_ABTEST_DISABLE, abTestDisabled);
            }
            if (jsonObject.has(AdKeys.KEY_FEATURE_ENABLED)) {
                featureEnabled = (jsonObject.optInt(AdKeys.KEY_FEATURE_ENABLED) == 1);
            }
            if (jsonObject.has(AdKeys.KEY_DEBUG_FLAG)) {
                int flag = jsonObject.optInt(AdKeys.KEY_DEBUG_FLAG);
                // Values whose int reading is 0 or 1 set the flag directly. Anything else falls to
                // a text comparison that enables only on exactly "1", so a value such as 2
                // disables debug.
                if (flag == 1 || flag == 0) {
                    DebugConfig.setEnabled(flag == 1);
                } else {
                    String flagStr = jsonObject.optString(AdKeys.KEY_DEBUG_FLAG);
                    DebugConfig.setEnabled(flagStr != null && flagStr.equals("1"));
                }
            }
            if (jsonObject.has(AdKeys.KEY_INNER_ADS_URL)) {
                String innerAdsUrl = jsonObject.optString(AdKeys.KEY_INNER_ADS_URL);
                globalSettings.setInnerAdsUrl(innerAdsUrl);
            }
            if (jsonObject.has(AdKeys.KEY_INNER_ADS_SIZE)) {
                long innerAdsSize = jsonObject.optLong(AdKeys.KEY_INNER_ADS_SIZE);
                globalSettings.setInnerAdsSize(innerAdsSize);
            }
            if (jsonObject.has(AdKeys.KEY_INNER_ADS_MD5)) {
                String innerAdsMd5 = jsonObject.optString(AdKeys.KEY_INNER_ADS_MD5);
                globalSettings.setInnerAdsMd5(innerAdsMd5);
            }
            // An empty or non-array value leaves the previous inner ad list in StrategyConfig. An
            // element that is not a JSON object makes getJSONObject throw, which skips every later
            // section of parseConfig.
            if (jsonObject.has(AdKeys.KEY_INNER_ADS)) {
                JSONArray array = jsonObject.optJSONArray(AdKeys.KEY_INNER_ADS);
                if (array != null && array.length() > 0) {
                    ArrayList<InnerAdInfo> list = new ArrayList<InnerAdInfo>(array.length());
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        InnerAdInfo innerAdInfo = new InnerAdInfo();
                        innerAdInfo.name = obj.optString(AdKeys.KEY_NAME);
                        innerAdInfo.pkg = obj.optString(AdKeys.KEY_INNER_PKG);
                        innerAdInfo.versionCode = obj.optLong(AdKeys.KEY_INNER_VERSION);
                        innerAdInfo.title = obj.optString(AdKeys.KEY_INNER_TITLE);
                        innerAdInfo.desc = obj.optString(AdKeys.KEY_INNER_DESC);
                        innerAdInfo.sizeBytes = obj.optLong(AdKeys.KEY_INNER_SIZE);
                        innerAdInfo.icon = obj.optString(AdKeys.KEY_INNER_ICON);
                        innerAdInfo.detail = obj.optString(AdKeys.KEY_DETAIL);
                        innerAdInfo.updateTime = obj.optLong(AdKeys.KEY_UPDATE_TIME);
                        innerAdInfo.apk = obj.optString(AdKeys.KEY_APK);
                        innerAdInfo.file = obj.optString(AdKeys.KEY_INNER_FILE);
                        innerAdInfo.md5 = obj.optString(AdKeys.KEY_MD5);
                        innerAdInfo.thumb = obj.optString(AdKeys.KEY_INNER_THUMB);
                        innerAdInfo.showUrl = obj.optString(AdKeys.KEY_SHOW_URL);
                        innerAdInfo.clickUrl = obj.optString(AdKeys.KEY_CLICK_URL);
                        // Inner ads read order from KEY_ORDER and weight from KEY_INNER_WEIGHT;
                        // the icon loop below maps these differently.
                        innerAdInfo.order = obj.optInt(AdKeys.KEY_ORDER);
                        innerAdInfo.weight = obj.optInt(AdKeys.KEY_INNER_WEIGHT);
                        innerAdInfo.ext = obj.optString(AdKeys.KEY_INNER_EXT);
                        innerAdInfo.level = obj.optInt(AdKeys.KEY_LEVEL);
                        innerAdInfo.tag = obj.optString(AdKeys.KEY_TAG);
                        list.add(innerAdInfo);
                    }
                    globalSettings.setInnerAds(list);
                }
            }
            if (jsonObject.has(AdKeys.KEY_RETRY_CONFIG)) {
                JSONObject rts = jsonObject.optJSONObject(AdKeys.KEY_RETRY_CONFIG);
                if (rts != null) {
                    // A missing retry count gives 0, which sets 0 retries and produces an empty
                    // limits array if KEY_RETRY_LIMIT is present.
                    int retry_times = rts.optInt(AdKeys.KEY_RETRY_TIMES);
                    globalSettings.setRetryTimes(retry_times);

                    if (rts.has(AdKeys.KEY_RETRY_LIMIT)) {
                        JSONArray retry_limit = rts.optJSONArray(AdKeys.KEY_RETRY_LIMIT);
                        if (retry_limit != null) {
                            // The limits are stretched to retry_times entries, repeating the last
                            // given limit, in seconds converted to ms. Example: retry_times 4 with
                            // limits [2,5] gives [2000,5000,5000,5000]. An empty limits array with
                            // a positive count makes getLong(-1) throw, and a negative count fails
                            // to allocate; both end the parse in the outer catch.
                            long[] array = new long[retry_times];
                            int i = 0;
                            while (i < retry_times) {
                                array[i] = retry_limit.getLong(Math.min(i, retry_limit.length() - 1)) * 1000L;
                                i ++;
                            }
                            globalSettings.setRetryLimits(array);
                        }
                    }
                }
            }
            if (jsonObject.has(AdKeys.KEY_DOWNLOAD_LIMITS)) {
                JSONObject dls = jsonObject.optJSONObject(AdKeys.KEY_DOWNLOAD_LIMITS);
                if (dls != null) {
                    // A missing limit reads as 0. These keys are the same ones used below to find
                    // the banner, rectangle, interstitial and video sections inside KEY_ADS.
                    globalSettings.setDownloadLimit(AdType.BANNER, dls.optLong(AdKeys.KEY_BANNER_LIMIT));
                    globalSettings.setDownloadLimit(AdType.RECTANGLE, dls.optLong(AdKeys.KEY_RECTANGLE_LIMIT));
                    globalSettings.setDownloadLimit(AdType.INTERSTITIAL, dls.optLong(AdKeys.KEY_INTERSTITIAL));
                    globalSettings.setDownloadLimit(AdType.REWARDVIDEO, dls.optLong(AdKeys.KEY_REWARDVIDEO));
                    globalSettings.setDownloadLimit(AdType.ICON, dls.optLong(AdKeys.KEY_ICON_LIMIT));
                }
            }

            // Each of the three maps is replaced by a new map just before its section is parsed,
            // and only when KEY_ADS holds an object; without it the old maps and placements
            // survive. A getter called mid-parse can see a new map that is only partly filled.
            if (jsonObject.has(AdKeys.KEY_ADS)) {
                JSONObject acs = jsonObject.optJSONObject(AdKeys.KEY_ADS);
                if (acs != null) {
                    // Banner and rectangle share this single map, told apart by the AdType prefix
                    // of each key.
                    bannerConfigs = new ConcurrentHashMap();
                    if (acs.has(AdKeys.KEY_BANNER_LIMIT)) {
                        JSONObject bannerAds = acs.optJSONObject(AdKeys.KEY_BANNER_LIMIT);
                        if (bannerAds != null) {
                            // afflist is null here, so the parsers' null checks skip adding names
                            // to it.
                            parseBannerAds(AdType.BANNER, bannerAds, afflist);
                        }
                    }
                    if (acs.has(AdKeys.KEY_RECTANGLE_LIMIT)) {
                        JSONObject bannerAds = acs.optJSONObject(AdKeys.KEY_RECTANGLE_LIMIT);
                        if (bannerAds != null) {
                            parseBannerAds(AdType.RECTANGLE, bannerAds, afflist);
                        }
                    }

                    interstitialConfigs = new ConcurrentHashMap();
                    if (acs.has(AdKeys.KEY_INTERSTITIAL)) {
                        JSONObject interstitialAds = acs.optJSONObject(AdKeys.KEY_INTERSTITIAL);
                        if (interstitialAds != null) {
                            parseInterstitialAds(interstitialAds, afflist);
                        }
                    }

                    videoConfigs = new ConcurrentHashMap();
                    if (acs.has(AdKeys.KEY_REWARDVIDEO)) {
                        JSONObject videoAds = acs.optJSONObject(AdKeys.KEY_REWARDVIDEO);
                        if (videoAds != null) {
                            parseVideoAds(videoAds, afflist);
                        }
                    }
                }
            }

            if (jsonObject.has(AdKeys.KEY_ICON_ADS)) {
                JSONArray array = jsonObject.optJSONArray(AdKeys.KEY_ICON_ADS);
                if (array != null && array.length() > 0) {
                    ArrayList<IconAdInfo> list = new ArrayList<IconAdInfo>(array.length());
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        IconAdInfo iconAdInfo = new IconAdInfo();
                        iconAdInfo.name = obj.optString(AdKeys.KEY_NAME);
                        iconAdInfo.pkg = obj.optString(AdKeys.KEY_ICON_PKG);
                        iconAdInfo.size = obj.optLong(AdKeys.KEY_ICON_SIZE);
                        iconAdInfo.title = obj.optString(AdKeys.KEY_ICON_TITLE);
                        iconAdInfo.desc = obj.optString(AdKeys.KEY_DETAIL);
                        iconAdInfo.link = obj.optString(AdKeys.KEY_ICON_LINK);
                        iconAdInfo.updateTime = obj.optLong(AdKeys.KEY_UPDATE_TIME);
                        iconAdInfo.apk = obj.optString(AdKeys.KEY_APK);
                        iconAdInfo.md5 = obj.optString(AdKeys.KEY_MD5);
                        iconAdInfo.showUrl = obj.optString(AdKeys.KEY_SHOW_URL);
                        iconAdInfo.clickUrl = obj.optString(AdKeys.KEY_CLICK_URL);
                        // Unlike inner ads, icon order comes from KEY_LEVEL, weight from KEY_ORDER
                        // and level from KEY_ICON_LEVEL.
                        iconAdInfo.order = obj.optInt(AdKeys.KEY_LEVEL);
                        iconAdInfo.weight = obj.optInt(AdKeys.KEY_ORDER);
                        iconAdInfo.level = obj.optInt(AdKeys.KEY_ICON_LEVEL);
                        iconAdInfo.ext = obj.optString(AdKeys.KEY_EXT);
                        iconAdInfo.tag = obj.optString(AdKeys.KEY_TAG);
                        iconAdInfo.show = obj.optString(AdKeys.KEY_SHOW);
                        list.add(iconAdInfo);
                    }
                    globalSettings.setIconAds(list);
                }
            }
            // Only the first tag object is used; other entries are ignored.
            if (jsonObject.has(AdKeys.KEY_MLS_TAGS)) {
                JSONArray mls = jsonObject.optJSONArray(AdKeys.KEY_MLS_TAGS);
                if (mls != null && mls.length() > 0) {
                    JSONObject tag = mls.getJSONObject(0);
                    globalSettings.setTagName(tag.optString(AdKeys.KEY_TAG_NAME));
                    globalSettings.setTagValue(tag.optString(AdKeys.KEY_TAG_VALUE));
                }
            }
            // Started last so that the inner ad URL, size, MD5 and list set above are already
            // stored when the downloader starts.
            if (jsonObject.has(AdKeys.KEY_INNER_ADS_URL) && !TextUtils.isEmpty(jsonObject.optString(AdKeys.KEY_INNER_ADS_URL))) {
                InnerAdsDownloader.getInstance().start();
            }
        } catch (Throwable e) {
            // Any throw stops the remaining sections, while values already applied above stay in
            // effect.
            LogHelper.e("配置解析时发现异常", e);
        } finally {
            // Runs even after a failed parse, so readers see configParsed true and stale adapters
            // are removed in either case.
            configParsed = true;
            LoadManager.getInstance().removeStaleAdapters();
        }

        if (configCallbacks != null && !configCallbacks.isEmpty()) {
            // The list is copied and cleared before the callbacks run, so a callback that
            // registers again waits for the next parse instead of being called again now.
            ArrayList<ConfigParseCallback> tempList = new ArrayList(configCallbacks);
            configCallbacks.clear();
            for (ConfigParseCallback callback : tempList) {
                callback.onConfigParsed();
            }
        }
        return afflist;
    }

    /**
     * Each key of the section object is a placement. The config is stored under the adType's
     * string form, an underscore and the placement, so placement "home" becomes
     * String.valueOf(adType) + "_home".
     */
    private void parseBannerAds(AdType adType, JSONObject bannerAds, List<String> list) {
        try {
            Iterator<String> it = bannerAds.keys();
            while ((it != null && it.hasNext())) {
                BannerConfig config = new BannerConfig();
                String placement = it.next();
                config.setPlacement(placement);
                // In fallback mode every placement is renamed to DEBUG_SUFFIX, so all of them map
                // to one key and the last one parsed wins. The JSON lookup below still uses the
                // original key.
                if (localConfigFallback) {
                    config.setPlacement(AdKeys.DEBUG_SUFFIX);
                }
                // A placement whose value is not an object gives null, and the has() call then
                // throws. The catch ends the whole section: later placements are skipped and
                // banner callbacks do not fire.
                JSONObject banner = bannerAds.optJSONObject(placement);
                if (banner.has(AdKeys.KEY_PLACEMENT_ENABLED)) {
                    config.setEnabled(banner.optInt(AdKeys.KEY_PLACEMENT_ENABLED) == 1);
                }

                TriggerParam triggerParam = new TriggerParam(config.getPlacement());
                // Seconds to ms; a missing interval gives 0.
                triggerParam.setIntervalMs(banner.optInt(AdKeys.KEY_INTERVAL) * 1000);
                config.setTriggerParam(triggerParam);

                JSONArray array = banner.optJSONArray(AdKeys.KEY_AFF_LIST);
                if (array != null && array.length() > 0) {
                    ArrayList<AdUnitInfo> affInfoList = new ArrayList();
                    ArrayList<String> affNames = new ArrayList();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);

                        String affName = obj.optString(AdKeys.KEY_AFF_NAME);
                        String affKey = obj.optString(AdKeys.KEY_AFF_KEY);
                        int affTtl = obj.optInt(AdKeys.KEY_AFF_TTL);

                        String appKey = obj.optString(AdKeys.KEY_APP_KEY);
                        String placementId = obj.optString(AdKeys.KEY_PLACEMENT_ID);
                        String accountId = obj.optString(AdKeys.KEY_ACCOUNT_ID);
                        String apiKey = obj.optString(AdKeys.KEY_API_KEY);
                        int spotId = obj.optInt(AdKeys.KEY_SPOT_ID);
                        String appId = obj.optString(AdKeys.KEY_APP_ID);
                        String sdkKey = obj.optString(AdKeys.KEY_SDK_KEY);
                        String clientId = obj.optString(AdKeys.KEY_CLIENT_ID);
                        String spaceId = obj.optString(AdKeys.KEY_SPACE_ID);
                        String slotId = obj.optString(AdKeys.KEY_SLOT_ID);
                        String publisherId = obj.optString(AdKeys.KEY_PUBLISHER_ID);
                        String unitId = obj.optString(AdKeys.KEY_UNIT_ID);

                        if (!(list == null || list.contains(affName))) {
                            list.add(affName);
                        }
                        if (!(affNames == null || affNames.contains(affName))) {
                            affNames.add(affName);
                        }

                        // Field names differ from the JSON keys: KEY_AFF_KEY goes to placementId,
                        // KEY_PLACEMENT_ID to instanceId, KEY_APP_KEY to appSecret, KEY_ACCOUNT_ID
                        // to adUnitId and the spot id to index. Banner units are not added to
                        // pendingAffInfos.
                        AdUnitInfo affInfo = new AdUnitInfo(adType);
                        affInfo.networkName = affName;
                        affInfo.placementId = affKey;
                        // Seconds to ms in int arithmetic; for example 30 becomes 30000.
                        affInfo.expireTime = affTtl * 1000;
                        // Keeps the entry's full JSON text, including keys not copied into fields
                        // above.
                        affInfo.rawJson = obj.toString();
                        affInfo.instanceId = placementId;
                        affInfo.appSecret = appKey;
                        affInfo.adUnitId = accountId;
                        affInfo.apiKey = apiKey;
                        affInfo.index = spotId;
                        affInfo.appId = appId;
                        affInfo.sdkKey = sdkKey;
                        affInfo.clientId = clientId;
                        affInfo.spaceId = spaceId;
                        affInfo.slotId = slotId;
                        affInfo.publisherId = publisherId;
                        affInfo.unitId = unitId;
                        affInfoList.add(affInfo);
                    }
                    config.setAffInfos(affInfoList);
                }
                // A placement without an aff list is still stored, with no units set.
                bannerConfigs.put(adType + "_" + config.getPlacement(), config);
            }

            // Listeners fire after each section that parses without a throw. When both banner and
            // rectangle exist they fire after the banner section, before rectangle placements are
            // in the map, and the list is then empty for the rectangle pass.
            if (bannerCallbacks != null && !bannerCallbacks.isEmpty()) {
                ArrayList<BannerConfigCallback> tempList = new ArrayList(bannerCallbacks);
                bannerCallbacks.clear();
                for (BannerConfigCallback callback : tempList) {
                    callback.onConfigUpdated();
                }
            }
        } catch (Throwable e) {
            LogHelper.e("banner广告配置解析时发现异常", e);
        }
    }

    /**
     * Works like parseBannerAds with more settings. Units also go into pendingAffInfos, and the
     * map key is AdType.INTERSTITIAL's string form, an underscore and the placement.
     */
    private void parseInterstitialAds(JSONObject interstitialAds, List<String> list) {
        try {
            Iterator<String> it = interstitialAds.keys();
            while ((it != null && it.hasNext())) {
                InterstitialConfig config = new InterstitialConfig();
                String placement = it.next();
                config.setPlacement(placement);
                if (localConfigFallback) {
                    config.setPlacement(AdKeys.DEBUG_SUFFIX);
                }
                JSONObject interstitial = interstitialAds.optJSONObject(placement);
                if (interstitial.has(AdKeys.KEY_PLACEMENT_ENABLED)) {
                    config.setEnabled(interstitial.optInt(AdKeys.KEY_PLACEMENT_ENABLED) == 1);
                }
                config.setLayout(interstitial.optString(AdKeys.KEY_LAYOUT));
                // A missing max count is stored as -1, not 0.
                config.setMaxCount(interstitial.optInt(AdKeys.KEY_MAX_COUNT, -1));
                if (interstitial.has(AdKeys.KEY_TIMEOUT_SEC)) {
                    config.setTimeoutMs(interstitial.optInt(AdKeys.KEY_TIMEOUT_SEC) * 1000);
                }
                if (interstitial.has(AdKeys.KEY_DISPLAY_INTERVAL)) {
                    config.setIntervalMs(interstitial.optInt(AdKeys.KEY_DISPLAY_INTERVAL) * 1000);
                }
                // The unit layout comes from KEY_AD_LAYOUT and is copied into every unit of this
                // placement, separate from the config layout read from KEY_LAYOUT.
                String layout = interstitial.optString(AdKeys.KEY_AD_LAYOUT);
                if (interstitial.has(AdKeys.KEY_AUTO_LOAD)) {
                    config.setAutoLoad(interstitial.optInt(AdKeys.KEY_AUTO_LOAD) == 1);
                }

                TriggerParam triggerParam = new TriggerParam(config.getPlacement());
                if (interstitial.has(AdKeys.KEY_INTERVAL)) {
                    triggerParam.setIntervalMs(interstitial.optInt(AdKeys.KEY_INTERVAL) * 1000);
                }
                // Each platform maps to a comma-separated list of indexes. Example: {"p":"1,3"}
                // calls addOrder("1","p") and addOrder("3","p"). An empty string still splits into
                // one empty index.
                if (interstitial.has(AdKeys.KEY_ORDERS)) {
                    JSONObject orders = interstitial.optJSONObject(AdKeys.KEY_ORDERS);
                    if (orders != null && orders.length() > 0) {
                        Iterator<String> its = orders.keys();
                        while ((its != null && its.hasNext())) {
                            String platform = its.next();
                            String order = orders.optString(platform);
                            for (String index : order.split(",")) {
                                triggerParam.addOrder(index, platform);
                            }
                        }
                    }
                }
                // A missing limit gives 0.
                triggerParam.setLimit(interstitial.optInt(AdKeys.KEY_LIMIT));
                config.setTriggerParam(triggerParam);

                JSONArray array = interstitial.optJSONArray(AdKeys.KEY_AFF_LIST);
                if (array != null && array.length() > 0) {
                    ArrayList<AdUnitInfo> affInfoList = new ArrayList();
                    ArrayList<String> affNames = new ArrayList();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);

                        String affName = obj.optString(AdKeys.KEY_AFF_NAME);
                        String affKey = obj.optString(AdKeys.KEY_AFF_KEY);
                        String appKey = obj.optString(AdKeys.KEY_APP_KEY);
                        String  placementId = obj.optString(AdKeys.KEY_PLACEMENT_ID);
                        int affTtl = obj.optInt(AdKeys.KEY_AFF_TTL);
                        obj.optInt(AdKeys.KEY_UNUSED);
                        String appId = obj.optString(AdKeys.KEY_APP_ID);

                        String accountId = obj.optString(AdKeys.KEY_ACCOUNT_ID);
                        String vungleIds = obj.optString(AdKeys.KEY_VUNGLE_IDS);

                        String adUnitId = obj.optString(AdKeys.KEY_AD_UNIT_ID);
                        String rewardId = obj.optString(AdKeys.KEY_REWARD_ID);

                        String apiKey = obj.optString(AdKeys.KEY_API_KEY);
                        int spotId = obj.optInt(AdKeys.KEY_SPOT_ID);

                        String zoneId = obj.optString(AdKeys.KEY_ZONE_ID);

                        String appSign = obj.optString(AdKeys.KEY_APP_SIGN);

                        String mediaId = obj.optString(AdKeys.KEY_MEDIA_ID);
                        String publisherId = obj.optString(AdKeys.KEY_PUBLISHER_ID);
                        String adcolonyIds = obj.optString(AdKeys.KEY_ADCOLONY_IDS);

                        String sdkKey = obj.optString(AdKeys.KEY_SDK_KEY);
                        String clientId = obj.optString(AdKeys.KEY_CLIENT_ID);
                        String spaceId = obj.optString(AdKeys.KEY_SPACE_ID);
                        String location = obj.optString(AdKeys.KEY_LOCATION);
                        String slotId = obj.optString(AdKeys.KEY_SLOT_ID);

                        // A unit auto-loads only when KEY_FLAG is 1.
                        boolean unitAutoLoad = obj.optInt(AdKeys.KEY_FLAG) == 1;
                        int initLevel = obj.optInt(AdKeys.KEY_INIT_LEVEL);
                        int excludeid = obj.optInt(AdKeys.KEY_EXCLUDE_ID);
                        if (!(list == null || list.contains(affName))) {
                            list.add(affName);
                        }
                        if (!(affNames == null || affNames.contains(affName))) {
                            affNames.add(affName);
                        }

                        AdUnitInfo affInfo = new AdUnitInfo(AdType.INTERSTITIAL);
                        affInfo.networkName = affName;
                        affInfo.placementId = affKey;
                        affInfo.appId = appId;
                        affInfo.expireTime = affTtl * 1000;
                        affInfo.layout = layout;
                        affInfo.rawJson = obj.toString();
                        affInfo.adUnitId = accountId;
                        affInfo.instanceId = placementId;
                        affInfo.appSecret = appKey;
                        affInfo.vungleIds = vungleIds;
                        // Here KEY_AD_UNIT_ID goes to vendorAdUnitId, while KEY_ACCOUNT_ID still
                        // goes to adUnitId; KEY_APP_SIGN is stored in adUrl.
                        affInfo.vendorAdUnitId = adUnitId;
                        affInfo.rewardId = rewardId;
                        affInfo.apiKey = apiKey;
                        affInfo.index = spotId;
                        affInfo.zoneId = zoneId;
                        affInfo.adUrl = appSign;
                        affInfo.mediaId = mediaId;
                        affInfo.publisherId = publisherId;
                        affInfo.clickUrl = adcolonyIds;
                        affInfo.sdkKey = sdkKey;
                        // Under fallback this is DEBUG_SUFFIX, not the server placement name.
                        affInfo.placementName = config.getPlacement();
                        affInfo.clientId = clientId;
                        affInfo.spaceId = spaceId;
                        affInfo.location = location;
                        affInfo.slotId = slotId;
                        affInfo.autoLoad = unitAutoLoad;
                        // initLevel is set only when the key exists, so a missing key keeps
                        // AdUnitInfo's own default and is not forced to 0.
                        if (obj.has(AdKeys.KEY_INIT_LEVEL)) {
                            affInfo.initLevel = initLevel;
                        }
                        affInfo.excludeGroup = excludeid;
                        affInfoList.add(affInfo);
                    }
                    config.setAffInfos(affInfoList);
                    // Appended, not replaced, so the units of every interstitial and video
                    // placement in this parse build up in the pending list.
                    pendingAffInfos.addAll(affInfoList);
                }
                interstitialConfigs.put(AdType.INTERSTITIAL + "_" + config.getPlacement(), config);
            }
        } catch (Throwable e) {
            LogHelper.e("插屏广告配置解析时发现异常", e);
        }
    }

    /**
     * The whole video section is a single placement named by the section key itself (or
     * DEBUG_SUFFIX in fallback), stored under AdType.REWARDVIDEO's string form, an underscore and
     * that name.
     */
    private void parseVideoAds(JSONObject videoAds, List<String> list) {
        try {
            VideoConfig config = new VideoConfig();
            String placement = AdKeys.KEY_REWARDVIDEO;
            config.setPlacement(placement);
            if (localConfigFallback) {
                config.setPlacement(AdKeys.DEBUG_SUFFIX);
            }
            if (videoAds.has(AdKeys.KEY_PLACEMENT_ENABLED)) {
                config.setEnabled(videoAds.optInt(AdKeys.KEY_PLACEMENT_ENABLED) == 1);
            }

            TriggerParam triggerParam = new TriggerParam(config.getPlacement());
            if (videoAds.has(AdKeys.KEY_INTERVAL)) {
                triggerParam.setIntervalMs(videoAds.optInt(AdKeys.KEY_INTERVAL) * 1000);
            }
            // frequency and showCount default to 0 when missing, and maxCount defaults to -1.
            triggerParam.setFrequency(videoAds.optInt(AdKeys.KEY_FREQUENCY));
            if (videoAds.has(AdKeys.KEY_ORDERS)) {
                JSONObject orders = videoAds.optJSONObject(AdKeys.KEY_ORDERS);
                if (orders != null && orders.length() > 0) {
                    Iterator<String> it = orders.keys();
                    while ((it != null && it.hasNext())) {
                        String platform = it.next();
                        String order = orders.optString(platform);
                        for (String index : order.split(",")) {
                            triggerParam.addOrder(index, platform);
                        }
                    }
                }
            }
            config.setTriggerParam(triggerParam);
            config.setShowCount(videoAds.optInt(AdKeys.KEY_SHOW_COUNT));
            config.setMaxCount(videoAds.optInt(AdKeys.KEY_MAX_COUNT, -1));
            // Video is skippable unless KEY_SKIPPABLE is present and not 1.
            if (videoAds.has(AdKeys.KEY_SKIPPABLE)) {
                config.setSkippable(videoAds.optInt(AdKeys.KEY_SKIPPABLE) == 1);
            } else {
                config.setSkippable(true);
            }

            JSONArray array = videoAds.optJSONArray(AdKeys.KEY_AFF_LIST);
            if (array != null && array.length() > 0) {
                ArrayList<AdUnitInfo> affInfoList = new ArrayList();
                ArrayList<String> affNames = new ArrayList();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);

                    String affName = obj.optString(AdKeys.KEY_AFF_NAME);
                    String affKey = obj.optString(AdKeys.KEY_AFF_KEY);
                    String appKey = obj.optString(AdKeys.KEY_APP_KEY);
                    String adUnitId = obj.optString(AdKeys.KEY_AD_UNIT_ID);

                    String appId = obj.optString(AdKeys.KEY_APP_ID);
                    String zoneId = obj.optString(AdKeys.KEY_ZONE_ID);

                    String rewardId = obj.optString(AdKeys.KEY_REWARD_ID);
                    String placementId = obj.optString(AdKeys.KEY_PLACEMENT_ID);
                    String vungleIds = obj.optString(AdKeys.KEY_VUNGLE_IDS);
                    String appSign = obj.optString(AdKeys.KEY_APP_SIGN);
                    int affTtl = obj.optInt(AdKeys.KEY_AFF_TTL);

                    String apiKey = obj.optString(AdKeys.KEY_API_KEY);
                    int spotId = obj.optInt(AdKeys.KEY_SPOT_ID);

                    String mediaId = obj.optString(AdKeys.KEY_MEDIA_ID);
                    String publisherId = obj.optString(AdKeys.KEY_PUBLISHER_ID);
                    String adcolonyIds = obj.optString(AdKeys.KEY_ADCOLONY_IDS);

                    String sdkKey = obj.optString(AdKeys.KEY_SDK_KEY);
                    String clientId = obj.optString(AdKeys.KEY_CLIENT_ID);
                    String spaceId = obj.optString(AdKeys.KEY_SPACE_ID);

                    String location = obj.optString(AdKeys.KEY_LOCATION);
                    String slotId = obj.optString(AdKeys.KEY_SLOT_ID);

                    String unitId = obj.optString(AdKeys.KEY_UNIT_ID);

                    boolean unitAutoLoad = obj.optInt(AdKeys.KEY_FLAG) == 1;
                    int initLevel = obj.optInt(AdKeys.KEY_INIT_LEVEL);
                    int excludeid = obj.optInt(AdKeys.KEY_EXCLUDE_ID);

                    if (!(list == null || list.contains(affName))) {
                        list.add(affName);
                    }
                    if (!(affNames == null || affNames.contains(affName))) {
                        affNames.add(affName);
                    }

                    // Same mapping as interstitial units, plus unitId; these units also join
                    // pendingAffInfos.
                    AdUnitInfo affInfo = new AdUnitInfo(AdType.REWARDVIDEO);
                    affInfo.networkName = affName;
                    affInfo.placementId = affKey;
                    affInfo.appSecret = appKey;
                    affInfo.vendorAdUnitId = adUnitId;
                    affInfo.appId = appId;
                    affInfo.zoneId = zoneId;
                    affInfo.rewardId = rewardId;
                    affInfo.instanceId = placementId;
                    affInfo.vungleIds = vungleIds;
                    affInfo.adUrl = appSign;
                    affInfo.expireTime = affTtl * 1000;
                    affInfo.rawJson = obj.toString();
                    affInfo.mediaId = mediaId;
                    affInfo.apiKey = apiKey;
                    affInfo.index = spotId;
                    affInfo.publisherId = publisherId;
                    affInfo.clickUrl = adcolonyIds;
                    affInfo.sdkKey = sdkKey;
                    affInfo.clientId = clientId;
                    affInfo.spaceId = spaceId;
                    affInfo.location = location;
                    affInfo.slotId = slotId;
                    affInfo.autoLoad = unitAutoLoad;
                    affInfo.unitId = unitId;
                    if (obj.has(AdKeys.KEY_INIT_LEVEL)) {
                        affInfo.initLevel = initLevel;
                    }
                    affInfo.excludeGroup = excludeid;
                    affInfoList.add(affInfo);
                }
                config.setAffInfos(affInfoList);
                pendingAffInfos.addAll(affInfoList);
            }
            videoConfigs.put(AdType.REWARDVIDEO + "_" + config.getPlacement(), config);
        } catch (Throwable e) {
            LogHelper.e("视频广告配置解析时发现异常", e);
        }
    }

    // ── 字段与状态 ─────────────────────────────────────────────────────────

    private BroadcastReceiver networkReceiver = null;

    /**
     * Rebuilt by parseConfig; ConcurrentHashMap lets the getters and preload loops read while a
     * parse fills the maps.
     */
    private Map<String, BannerConfig> bannerConfigs;
    private Map<String, InterstitialConfig> interstitialConfigs;
    private Map<String, VideoConfig> videoConfigs;

    /**
     * current holds the units of the parse before the latest; pending holds the latest parse's
     * interstitial and video units.
     */
    private ArrayList<AdUnitInfo> currentAffInfos;
    private ArrayList<AdUnitInfo> pendingAffInfos;

    public static boolean localConfigFallback = false;
    /**
     * Static, so shared by every instance, unlike the instance field configRequesting below.
     */
    private static boolean configLoaded = false;
    private static boolean configPending = false;
    private static boolean versionRequesting = false;
    private static boolean versionPending = false;
    private boolean configRequesting = false;
    private boolean debugEnabled = false;

    public boolean configParsed;
    /**
     * Remote timeout in ms; 0 until a config supplies it.
     */
    public int timeoutMs;
    public boolean closeSwitch;
    public boolean featureEnabled;
    public boolean initFlag;
    public boolean autoPreload;
    public boolean autoLoad;
    public boolean abTestDisabled;
    /**
     * preloaded becomes true once a preloadAll task runs. preloadPending marks a preload asked for
     * before any placement config existed.
     */
    public boolean preloaded;
    public boolean preloadPending;

    private ArrayList<NetworkListener> networkListeners;

    private int versionRetryCount;
    private int configRetryCount;
    /**
     * Both delays are in seconds and start at 1; each retry multiplies them by 4.
     */
    private int versionRetryDelay;
    private int configRetryDelay;

    /**
     * These hold the scheduled retry tasks so that a new request can cancel them.
     */
    private Runnable versionRetryRunnable;
    private Runnable configRetryRunnable;
    /**
     * Shared by scheduleRefresh and startInit; null means no refresh is posted.
     */
    Runnable refreshRunnable;

    public boolean loadedAll;
    /**
     * Holds an elapsedRealtime timestamp in ms; 0 means none has been stamped yet.
     */
    private long lastReloadTime;        // 上次加载时间(用于防抖)

    public boolean biddingEnabled;

    public AdConfigManager() {
        baseInit();
    }

    /**
     * Field initializers such as the callback lists at the end of the class have already run when
     * this body runs. Defaults enable autoPreload and autoLoad until a config turns them off.
     */
    private void baseInit() {
        networkListeners = new ArrayList<NetworkListener>();

        bannerConfigs = new ConcurrentHashMap();
        interstitialConfigs = new ConcurrentHashMap();
        videoConfigs = new ConcurrentHashMap();

        currentAffInfos = new ArrayList();
        pendingAffInfos = new ArrayList();

        featureEnabled = false;
        initFlag = false;

        autoPreload = true;
        autoLoad = true;
        abTestDisabled = false;
        preloaded = false;
        preloadPending = false;

        versionRetryCount = 0;
        versionRetryDelay = 1;

        configRetryCount = 0;
        configRetryDelay = 1;

        debugEnabled = false;

        biddingEnabled = false;
    }

    /**
     * Registered once per instance on the application context. The handler resumes deferred work,
     * preloads, and then tells listeners about the change.
     */
    private void registerNetworkReceiver() {
        if (networkReceiver == null) {
            networkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                        if (Util.isNetworkAvailable(UPAdsSdk.getContext())) {
                            // A deferred config fetch runs first and clears versionPending,
                            // because a full fetch makes the version check redundant.
                            if (configPending) {
                                fetchConfig();
                                versionPending = false;
                            }
                            if (versionPending) {
                                checkVersion();
                            }
                            // Each connectivity broadcast while online preloads again once a
                            // config is parsed, provided auto-load is on or a preload already
                            // happened.
                            if (configParsed && (autoLoad || preloaded)) {
                                preloadAll();
                            }
                        }
                        // Listeners are copied under the lock and called outside it, so a listener
                        // may add or remove itself without disturbing the iteration.
                        List<NetworkListener> list = null;
                        synchronized (networkListeners) {
                            if (networkListeners.size() > 0) {
                                list = new ArrayList<NetworkListener>(networkListeners);
                            }
                        }
                        if (list != null && list.size() > 0) {
                            // Listeners also hear about lost connections, with connected false.
                            boolean connected = Util.isNetworkAvailable(UPAdsSdk.getContext());
                            String netType = NetUtils.getNetType(UPAdsSdk.getContext());
                            boolean wifi = AdKeys.NET_TYPE_WIFI.equals(netType);
                            for (NetworkListener listener : list) {
                                listener.onNetworkChanged(connected, wifi);
                            }
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            UPAdsSdk.getContext().getApplicationContext().registerReceiver(networkReceiver, filter);
        }
    }

    /**
     * Before the report event, the posted task polls every 100 ms for up to about 2 s for an
     * advertising id in EventReporter.config, but only for the foreign flavor. The wait holds
     * whatever thread runs the scheduler, and the event is sent whether or not the id arrived.
     */
    public void checkForeignStatus() {
        MainThreadScheduler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (UpBaseSdk.baseFlavorIsForeign()) {
                        long time = System.currentTimeMillis();
                        boolean wait = TextUtils.isEmpty(EventReporter.config.get(DeviceKeys.ADVERTISING_ID));
                        while (wait && System.currentTimeMillis() - time < 2000) {
                            wait = TextUtils.isEmpty(EventReporter.config.get(DeviceKeys.ADVERTISING_ID));
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                // ignore
                            }
                        }
                    }
                    EventReporter.getInstance().reset().event(AdKeys.EVENT_FOREIGN_CHECK).send();
                } catch (Throwable e) {
                    // ignore
                }
            }
        });
    }

    /**
     * Keys follow the parsers' format (AdType string form, underscore, placement); an unknown key
     * returns null. Each getter reads the current map, so results change after the next parse.
     */
    public BannerConfig getBannerConfig(String configKey) {
        return bannerConfigs.get(configKey);
    }

    public InterstitialConfig getInterstitialConfig(String configKey) {
        return interstitialConfigs.get(configKey);
    }

    public VideoConfig getVideoConfig(String configKey) {
        return videoConfigs.get(configKey);
    }

    /**
     * Returns the live list, not a copy; the next parseConfig clears and refills it.
     */
    public ArrayList<AdUnitInfo> getCurrentAffInfos() {
        return currentAffInfos;
    }

    public ArrayList<AdUnitInfo> getPendingAffInfos() {
        return pendingAffInfos;
    }

    private void applyLogLevel(long logLevel) {
        debugEnabled = logLevel > 0;
        LogHelper.enableDebugMode(debugEnabled);
        UpAnalysis.enableDebugMode(debugEnabled);
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    private void setOpenReporting(boolean enable) {
        UpBaseSdk.setIsOpenReporting(enable);
    }

    private boolean hasAnyConfig() {
        return bannerConfigs.size() > 0 || interstitialConfigs.size() > 0 || videoConfigs.size() > 0;
    }

    /**
     * Acts only in manual mode (autoLoad off) before any preload. With placement configs present
     * it preloads now; otherwise it sets preloadPending so that the next successful fetch or
     * fallback calls preloadAll.
     */
    public void preloadIfReady() {
        if (!autoLoad && !preloaded) {
            if (hasAnyConfig()) {
                preloadAll();
            } else {
                preloadPending = true;
            }
        }
    }

    /**
     * The first call only stamps the time. Later calls reload every interstitial and video config
     * once more than 300,000 ms have passed since the last stamp. Example: stamped at 1,000,000, a
     * call at 1,200,000 does nothing and a call at 1,300,001 reloads and stamps again. preloadAll
     * also stamps, which restarts the window.
     */
    private void checkStaleAndReload() {
        if (interstitialConfigs.size() == 0 && videoConfigs.size() == 0) {
            return;
        }
        if (!autoLoad && !preloaded) {
            return;
        }
        if (lastReloadTime == 0L) {
            lastReloadTime = SystemClock.elapsedRealtime();
        }
        if (SystemClock.elapsedRealtime() - lastReloadTime > 300000L) {
            lastReloadTime = SystemClock.elapsedRealtime();
            Runnable reloadRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (interstitialConfigs != null && interstitialConfigs.size() > 0) {
                            for (InterstitialConfig config : interstitialConfigs.values()) {
                                ParallelLoader.of(config).reload(UPAdsSdk.getContext());
                            }
                        }
                        if (videoConfigs != null && videoConfigs.size() > 0) {
                            for (VideoConfig config : videoConfigs.values()) {
                                ParallelLoader.of(config).reload(UPAdsSdk.getContext());
                            }
                        }
                    } catch (Throwable e) {
                        LogHelper.e(e.getMessage());
                    }
                }
            };
            MainThreadScheduler.post(reloadRunnable);
        }
    }

    private void preloadIfPending() {
        // Returns only when auto-load is off, nothing was preloaded and no preload was requested;
        // any one of those conditions lets the preload run.
        if (!autoLoad && !preloaded && !preloadPending) {
            return;
        }
        preloadAll();
    }

    /**
     * The flags are set inside the posted task, so they change only when it runs. Only
     * interstitial and video placements are preloaded, not banners, and a throw stops the
     * remaining loaders.
     */
    public void preloadAll() {
        Runnable preloadRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    preloaded = true;
                    preloadPending = false;
                    lastReloadTime = SystemClock.elapsedRealtime();
                    if (interstitialConfigs != null && interstitialConfigs.size() > 0) {
                        for (InterstitialConfig config : interstitialConfigs.values()) {
                            ParallelLoader.of(config).preload(UPAdsSdk.getContext());
                        }
                    }
                    if (videoConfigs != null && videoConfigs.size() > 0) {
                        for (VideoConfig config : videoConfigs.values()) {
                            ParallelLoader.of(config).preload(UPAdsSdk.getContext());
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        MainThreadScheduler.post(preloadRunnable);
    }

    public Map<String, InterstitialConfig> getInterstitialConfigs() {
        return interstitialConfigs;
    }

    public void addNetworkListener(NetworkListener listener) {
        synchronized (networkListeners) {
            // contains makes registration idempotent, so a listener is notified once per change.
            if (!networkListeners.contains(listener)) {
                networkListeners.add(listener);
            }
        }
    }

    public void removeNetworkListener(NetworkListener listener) {
        synchronized (networkListeners) {
            if (networkListeners.contains(listener)) {
                networkListeners.remove(listener);
            }
        }
    }

    public void reloadIfStale() {
        checkStaleAndReload();
    }

    /**
     * Plain ArrayLists; additions and the copy-and-clear in the parsers are not synchronized.
     */
    private List<BannerConfigCallback> bannerCallbacks = new ArrayList();
    private List<ConfigParseCallback> configCallbacks = new ArrayList();
}
