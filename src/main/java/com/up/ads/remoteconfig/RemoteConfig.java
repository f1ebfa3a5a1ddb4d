/*
 * Wraps the SDK's calls to its remote servers: version and config fetches, attribution and GDPR
 * reports, A/B-test config, bidding requests and reachability probes. Most methods hand a Runnable
 * to MainThreadScheduler that builds a URL from path segments in EventReporter.config, packs
 * EventReporter.config and EventReporter.extras into a UrlQuery body, runs it through
 * UpDecode.encodeTextForString, and posts it. The reply is read as JSON with a code field, and the
 * outcome goes to a BidCallback. EventReporter's static maps are the shared state read by most
 * requests. The static abConfigThread field limits pre-init A/B requests to one waiting thread.
 */
package com.up.ads.remoteconfig;

import android.content.Context;
import android.text.TextUtils;

import com.sm.up.decode.UpDecode;
import com.up.ads.UPAdsSdk;
import com.up.ads.UpBaseSdk;
import com.up.ads.core.constants.SdkConstants;
import com.up.ads.common.util.EventReporter;
import com.up.ads.core.thread.MainThreadScheduler;
import com.up.ads.common.util.NetUtils;
import com.up.ads.remoteconfig.callback.BidCallback;
import com.up.ads.manager.strategy.StrategyConfig;
import com.up.ads.strings.AdKeys;
import com.up.ads.tool.http.HttpClient;
import com.up.ads.tool.http.HttpUtils;
import com.up.ads.tool.http.UrlQuery;
import com.up.ads.tool.utils.StringUtils;
import com.up.channel.UpAnalysis;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfig {

    /**
     * Hands the request to MainThreadScheduler and discards the response; any Throwable, including
     * a network failure, is swallowed, so the caller never learns the outcome.
     */
    public static void reportUrl(final String url) {
        MainThreadScheduler.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpClient.instance().url(url).build().execute();
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /**
     * Posts the encoded parameter query to the version endpoint and reports the JSON version field
     * through the callback. It fails with null on an empty body or a code other than 200, and with
     * a wrapped exception on any thrown error.
     */
    public static void fetchVersion(final BidCallback<String> callback) {
        MainThreadScheduler.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Foreign builds wait up to 2s for the id to be filled in
                    if (UpBaseSdk.baseFlavorIsForeign()) {
                        // Polls every 100 ms and stops once the id is present or 2000 ms have
                        // passed. After a timeout the request still goes out, with the id empty.
                        // If the id is already set, no sleep happens; if it never arrives, about
                        // twenty polls run before the post.
                        long time = System.currentTimeMillis();
                        boolean waiting = TextUtils.isEmpty(EventReporter.config.get(SdkConstants.ASYNC_ID_KEY));
                        while (waiting && (System.currentTimeMillis() - time < 2000)) {
                            waiting = TextUtils.isEmpty(EventReporter.config.get(SdkConstants.ASYNC_ID_KEY));
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }

                    // Path is the base version URL, VERSION_PATH, the first segment value, a
                    // separator, and then the sub-segment value, all read from
                    // EventReporter.config at call time.
                    String url =
                            UrlConfig.versionUrl()+SdkConstants.VERSION_PATH + EventReporter.config.get(SdkConstants.URL_SEGMENT_KEY) + SdkConstants.PATH_SEPARATOR + EventReporter.config.get(SdkConstants.URL_SUB_SEGMENT_KEY);

                    // Entries from config are added first and extras second; the merged query text
                    // is what gets encoded below.
                    String text = new UrlQuery().addParams(EventReporter.config).addParams(EventReporter.extras).toString();
                    String bodyContent = UpDecode.encodeTextForString(text, null);
                    String response = HttpUtils.post(url, bodyContent, NetUtils.getHeaders(UPAdsSdk.getContext()));
                    if (TextUtils.isEmpty(response)) {
                        callback.onFailed(null);
                        return;
                    }

                    // Unlike the config and bidding fetches, this reply is parsed as plain JSON
                    // without passing through decodeTextForString.
                    JSONObject rs = new JSONObject(response);
                    // optInt gives 0 when the code field is absent, so a reply without a code is
                    // treated as a failure.
                    if (rs.optInt(AdKeys.CODE) != 200) {
                        callback.onFailed(null);
                        return;
                    }
                    // optString returns an empty string when the version field is missing, so
                    // success can carry "".
                    callback.onSuccess(rs.optString(AdKeys.VERSION));
                } catch (Throwable e) {
                    callback.onFailed(new Exception(e));
                }
            }
        });
    }

    /**
     * Fetches the encoded config, decodes it, and checks for code 200. It then writes the
     * still-encoded body to AdKeys.CACHE_FILE and passes the data field to the callback. Empty
     * bodies, failed decodes and non-200 codes fail with null, and a thrown error fails with a
     * wrapped exception.
     */
    public static void fetchConfigCached(final BidCallback<String> callback) {
        MainThreadScheduler.execute(new Runnable() {
            @Override
            public void run() {
                try {

                    // Same bounded wait as in fetchVersion: 100 ms polls for at most 2000 ms, then
                    // it proceeds whether or not the id arrived.
                    if (UpBaseSdk.baseFlavorIsForeign()) {
                        long time = System.currentTimeMillis();
                        boolean waiting = TextUtils.isEmpty(EventReporter.config.get(SdkConstants.ASYNC_ID_KEY));
                        while (waiting && (System.currentTimeMillis() - time < 2000)) {
                            waiting = TextUtils.isEmpty(EventReporter.config.get(SdkConstants.ASYNC_ID_KEY));
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }

                    String url =
                            UrlConfig.configUrl()+AdKeys.ENDPOINT_SEP + EventReporter.config.get(SdkConstants.URL_SEGMENT_KEY) + SdkConstants.PATH_SEPARATOR + EventReporter.config.get(SdkConstants.URL_SUB_SEGMENT_KEY);

                    String text = new UrlQuery().addParams(EventReporter.config).addParams(EventReporter.extras).toString();

                    String bodyContent = UpDecode.encodeTextForString(text, null);
                    String response = HttpUtils.post(url, bodyContent, NetUtils.getHeaders(UPAdsSdk.getContext()));
                    if (TextUtils.isEmpty(response)) {
                        callback.onFailed(null);
                        return;
                    }

                    // The still-encoded response is what gets cached
                    String encodedResponse = response;
                    // An empty result from decoding is treated like an empty body, so nothing is
                    // cached.
                    response = UpDecode.decodeTextForString(response, null);
                    if (TextUtils.isEmpty(response)) {
                        callback.onFailed(null);
                        return;
                    }

                    JSONObject rs = new JSONObject(response);
                    if (rs.optInt(AdKeys.CODE) != 200) {
                        callback.onFailed(null);
                        return;
                    }
                    // The cache is written only after the code-200 check passes, so a rejected or
                    // unparseable reply never replaces the stored copy.
                    StringUtils.saveStringToFile(UPAdsSdk.getContext(), AdKeys.CACHE_FILE, encodedResponse);
                    String config = rs.optString(AdKeys.DATA);
                    callback.onSuccess(config);
                } catch (Throwable e) {
                    callback.onFailed(new Exception(e));
                }
            }
        });

    }

    /**
     * Posts the given JSON to an attribution callback URL whose query carries the analytics user
     * id, product id, adt and affInfo. On success the callback gets the reply's ret string.
     */
    public static void reportAttribution(final Context context, final String json, final String adt, final String affInfo, final BidCallback<String> callback) {
        MainThreadScheduler.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String sta_token = UpAnalysis.getUserId(context);
                    String product_id = UpAnalysis.getProductId(context);
                    // The user id gets one retry after 500 ms; if it is still empty, the request
                    // is skipped and the callback fails.
                    if (TextUtils.isEmpty(sta_token)) {
                        Thread.sleep(500);
                        sta_token = UpAnalysis.getUserId(context);
                    }

                    if (!TextUtils.isEmpty(sta_token)) {
                        String url = "https://b.adsdk.example/cb" + AdKeys.TOKEN_PARAM + sta_token + AdKeys.TASK_PARAM + "3009" +
                                AdKeys.PRODUCT_PARAM + product_id + AdKeys.ADT_PARAM + adt + AdKeys.AFF_PARAM + affInfo;
                        // The JSON body is posted as given, without the UpDecode encoding used by
                        // the config requests.
                        String response = HttpUtils.post(url, json, NetUtils.getHeaders(context));
                        if (!TextUtils.isEmpty(response)) {
                            JSONObject object = new JSONObject(response);
                            // A reply is accepted only if it is JSON with a ret key; getString
                            // then returns its value as text.
                            if (object.has("ret")) {
                                callback.onSuccess(object.getString("ret"));
                            } else {
                                callback.onFailed(null);
                            }
                        } else {
                            callback.onFailed(null);
                        }
                    } else {
                        callback.onFailed(null);
                    }
                } catch (Throwable throwable) {
                    // Interruption of the 500 ms sleep, a network error and malformed JSON all end
                    // here as a null failure.
                    callback.onFailed(null);
                }
            }
        });
    }

    /**
     * Holds the daemon thread started before SDK init; it is non-null only while that thread's
     * request is pending. Creation is guarded by the class lock, and the runnable clears the field
     * on its daemon exit paths.
     */
    private static Thread abConfigThread;

    /**
     * Gathers device, app and user fields plus optional profile data, and posts them as a plain
     * query to the A/B-test URL. Any non-empty reply is returned as-is. Before SDK init it runs on
     * its own daemon thread, which first waits for init.
     */
    public static void fetchAbTestConfig(final Context context, final String gameAccountId, final boolean completeTask, final int isPaid, final String promotionChannelName, final String gender, final int age, final String[] tags, final BidCallback<String> callback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                boolean isRunInDaemonThread = false;
                // On the daemon thread, wait up to 3s for the SDK to finish initializing
                if (Thread.currentThread().getName().equals("ABConfig-Get—Daemon")) {
                    // The same Runnable serves both paths, so the thread name is the only signal
                    // that the init wait and the field clearing apply.
                    isRunInDaemonThread = true;
                    long time = System.currentTimeMillis();
                    boolean isInited = UPAdsSdk.isInited();
                    // Polls init every 50 ms for up to 3000 ms; after a timeout the request is
                    // never sent.
                    while (!isInited && (System.currentTimeMillis() - time < 3000)) {
                        isInited = UPAdsSdk.isInited();
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException ignored) {
                        }
                    }
                    if (!isInited) {
                        // Clearing the field lets a later call start a fresh daemon thread.
                        abConfigThread = null;
                        callback.onFailed(null);
                        return;
                    }
                }
                HashMap<String, String> params = new HashMap<>();
                try {
                    params.put(AdKeys.PACKAGE_NAME, context.getPackageName());
                    params.put(AdKeys.SDK_VERSION_KEY, SdkConstants.SDK_VERSION);
                    params.put(AdKeys.APP_VERSION, NetUtils.getAppVersion(context));
                    params.put(AdKeys.DEVICE_ID, NetUtils.getDeviceId(context));
                    params.put(AdKeys.GAME_ACCOUNT_ID, gameAccountId);
                    // Booleans and ints are sent as text: completeTask true becomes "1", and
                    // isPaid 2 becomes "2".
                    params.put(AdKeys.COMPLETE_TASK, completeTask ? "1" : "0");
                    params.put(AdKeys.OS_VERSION, "" + NetUtils.getOsVersion(context));
                    params.put(AdKeys.NETWORK, NetUtils.getNetType(context));
                    params.put(AdKeys.ANDROID_ID, NetUtils.getAndroidId());
                    params.put(AdKeys.LANGUAGE, NetUtils.getLanguage(context));
                    params.put(AdKeys.IS_PAID, isPaid + "");
                    params.put(AdKeys.PROMOTION_CHANNEL, promotionChannelName);
                    params.put(AdKeys.COUNTRY, NetUtils.getCountry(context));
                    params.put(AdKeys.OPEN_ID, UpAnalysis.getOpenId(context));
                    params.put(AdKeys.USER_ID, UpAnalysis.getUserId(context));
                } catch (Exception e) {
                    e.printStackTrace();
                    if (isRunInDaemonThread) {
                        abConfigThread = null;
                    }
                    callback.onFailed(null);
                    return;
                }

                // Profile fields are optional. Gender is added only if non-empty, age only if
                // above 0 (25 becomes "25"), and tags only if the array is non-null and non-empty.
                // With gender empty, age 0 and tags null, the JSON is {}. A JSONException leaves
                // AB_PARAMS_JSON out of the request.
                try {
                    JSONObject jsonObject = new JSONObject();
                    if (!TextUtils.isEmpty(gender)) {
                        jsonObject.put(AdKeys.GENDER, gender);
                    }
                    if (age > 0) {
                        jsonObject.put(AdKeys.AGE, "" + age);
                    }
                    if (tags != null && tags.length > 0) {
                        JSONArray array = new JSONArray();
                        for (String tag : tags) {
                            array.put(tag);
                        }
                        jsonObject.put(AdKeys.TAGS, array);
                    }
                    params.put(AdKeys.AB_PARAMS_JSON, jsonObject.toString());
                } catch (JSONException e) {
                }
                String content = new UrlQuery().addParams(params).toString();
                // The query is posted unencoded, unlike the config and bidding bodies.
                String response = HttpUtils.post(UrlConfig.abTestUrl(), content, NetUtils.getHeaders(context));
                try {
                    // No code field is checked here; any non-empty reply counts as success and
                    // goes to the caller unparsed.
                    if (!TextUtils.isEmpty(response)) {
                        callback.onSuccess(response);
                        return;
                    }
                    callback.onFailed(null);
                } catch (Throwable e) {
                    // This catch also covers a Throwable thrown from inside callback.onSuccess, so
                    // the caller may see onFailed after onSuccess. The failure is then reported as
                    // an event.
                    callback.onFailed(new Exception(e));

                    HashMap<String, String> reportParams = new HashMap<>();
                    if (!TextUtils.isEmpty(response)) {
                        int length = response.length();
                        // Only the first 350 characters are kept: a 1000-character body reports
                        // its first 350 characters and the length "1000".
                        reportParams.put(AdKeys.BODY_SNIPPET, response.substring(0, Math.min(length, 350)));
                        reportParams.put(AdKeys.BODY_LENGTH, length + "");
                    }
                    EventReporter.getInstance().reset().event("HttpRequest getAbtConfig: " + e.getMessage()).params(reportParams).send();
                } finally {
                    // Runs after both the success and the failure branches, so a finished daemon
                    // request frees the slot for the next pre-init call.
                    if (isRunInDaemonThread) {
                        abConfigThread = null;
                    }
                }
            }
        };
        // Once the SDK is initialized, the request goes through the scheduler. Before that, a
        // daemon thread is created only while abConfigThread is null; a request made while one
        // still waits fails at once.
        if (UPAdsSdk.isInited()) {
            MainThreadScheduler.execute(runnable);
        } else {
            // Checking and setting the field under the class lock ensures two concurrent pre-init
            // calls cannot both start a thread; the second one falls through to the failure below.
            synchronized (RemoteConfig.class) {
                if (abConfigThread == null) {
                    abConfigThread = new Thread(runnable);
                    abConfigThread.setDaemon(true);
                    abConfigThread.setName("ABConfig-Get—Daemon");
                    abConfigThread.start();
                    return;
                }
            }
            callback.onFailed(null);
        }
    }

    /**
     * Starts one thread per entry in UrlConfig.probeUrls, each with 2000 ms connect and read
     * timeouts. The results are merged into a single callback: true for a normal reply, false for
     * a reply starting with the error prefix.
     */
    public static void probeUrls(final BidCallback<Boolean> callback) {
        // Reports the first success, or a failure once six probes have failed
        BidCallback urlCallback = new BidCallback<Boolean>() {
            // Both counters are read and written only inside the synchronized callbacks, because
            // each probe thread reports on its own thread.
            int failCount = 0;
            boolean done = false;

            @Override
            public synchronized void onSuccess(Boolean aBoolean) {
                finish(aBoolean);
            }

            // Only reached from the synchronized onSuccess, so the done check and set happen under
            // the callback's lock.
            private void finish(Boolean aBoolean) {
                if (!done) {
                    done = true;
                    callback.onSuccess(aBoolean);
                }
            }

            @Override
            public synchronized void onFailed(Exception e) {
                failCount++;
                // The outer failure fires only on the sixth failure and only if no probe reported
                // first. If the third probe succeeds, later failures and successes are ignored.
                if (failCount >= 6 && !done) {
                    done = true;
                    callback.onFailed(null);
                }
            }
        };
        // Threads are started without waiting, so the outer callback fires on whichever probe
        // thread completes the outcome.
        for (String url : UrlConfig.probeUrls) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String response = HttpClient.instance()
                                .url(url)
                                .connectTimeout(2000)
                                .readTimeout(2000)
                                .build()
                                .execute();
                        // An empty reply or any thrown error counts as a failure. A reply whose
                        // lowercased text starts with the error prefix still settles the outcome,
                        // as false.
                        if (TextUtils.isEmpty(response)) {
                            urlCallback.onFailed(null);
                        } else if (response.toLowerCase().startsWith(AdKeys.ERROR_PREFIX)) {
                            urlCallback.onSuccess(false);
                        } else {
                            urlCallback.onSuccess(true);
                        }
                    } catch (Throwable e) {
                        urlCallback.onFailed(null);
                    }
                }
            }).start();
        }
    }

    /**
     * Posts the encoded parameter query to the V2 config URL and returns the data field on code
     * 200. Unlike fetchConfigCached, nothing is written to the cache file.
     */
    public static void fetchConfig(final BidCallback<String> callback) {
        MainThreadScheduler.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (UpBaseSdk.baseFlavorIsForeign()) {
                        long time = System.currentTimeMillis();
                        boolean waiting = TextUtils.isEmpty(EventReporter.config.get(SdkConstants.ASYNC_ID_KEY));
                        while (waiting && (System.currentTimeMillis() - time < 2000)) {
                            waiting = TextUtils.isEmpty(EventReporter.config.get(SdkConstants.ASYNC_ID_KEY));
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }

                    String url =
                            UrlConfig.configUrlV2()+AdKeys.ENDPOINT_SEP + EventReporter.config.get(SdkConstants.URL_SEGMENT_KEY) + SdkConstants.PATH_SEPARATOR + EventReporter.config.get(SdkConstants.URL_SUB_SEGMENT_KEY);
                    String text = new UrlQuery().addParams(EventReporter.config).addParams(EventReporter.extras).toString();
                    String bodyContent = UpDecode.encodeTextForString(text, null);
                    String response = HttpUtils.post(url, bodyContent, NetUtils.getHeaders(UPAdsSdk.getContext()));
                    // Here an empty body fails with an explanatory exception rather than null.
                    if (TextUtils.isEmpty(response)) {
                        callback.onFailed(new Exception("response body is empty"));
                        return;
                    }

                    // The reply is parsed directly as JSON, with no decodeTextForString step
                    // before it.
                    JSONObject rs = new JSONObject(response);
                    if (rs.optInt(AdKeys.CODE) != 200) {
                        callback.onFailed(null);
                        return;
                    }
                    String config = rs.optString(AdKeys.DATA);
                    callback.onSuccess(config);
                } catch (Throwable e) {
                    callback.onFailed(new Exception(e));
                }
            }
        });

    }

    /**
     * Sends the GDPR status as a query value appended to the URL, with the usual encoded parameter
     * body. There is no callback: the reply is ignored and any error is swallowed.
     */
    public static void reportGdprStatus(final int gdprStatus) {
        MainThreadScheduler.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (UpBaseSdk.baseFlavorIsForeign()) {
                        long time = System.currentTimeMillis();
                        boolean waiting = TextUtils.isEmpty(EventReporter.config.get(SdkConstants.ASYNC_ID_KEY));
                        while (waiting && (System.currentTimeMillis() - time < 2000)) {
                            waiting = TextUtils.isEmpty(EventReporter.config.get(SdkConstants.ASYNC_ID_KEY));
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }

                    // The status integer is appended after GDPR_PARAM, so a status of 1 ends the
                    // URL with that parameter followed by "1".
                    String url =
                            UrlConfig.gdprUrl()+AdKeys.ENDPOINT_SEP + EventReporter.config.get(SdkConstants.URL_SEGMENT_KEY) + SdkConstants.PATH_SEPARATOR + EventReporter.config.get(SdkConstants.URL_SUB_SEGMENT_KEY) + AdKeys.GDPR_PARAM + gdprStatus;
                    String text = new UrlQuery().addParams(EventReporter.config).addParams(EventReporter.extras).toString();
                    String bodyContent = UpDecode.encodeTextForString(text, null);
                    HttpUtils.post(url, bodyContent, NetUtils.getHeaders(UPAdsSdk.getContext()));
                } catch (Throwable ignored) {
                }
            }
        });

    }

    /**
     * Asks the GDPR endpoint whether the current IP falls under GDPR. The data field is returned
     * as a string; failures carry an exception naming the cause.
     */
    public static void fetchGdprIp(final BidCallback<String> callback) {
        MainThreadScheduler.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = UrlConfig.gdprIpUrl();
                    // A plain GET with the standard headers; unlike the other calls, it does not
                    // wait for the id or build a body.
                    String response = HttpUtils.get(url, NetUtils.getHeaders(UPAdsSdk.getContext()));
                    if (TextUtils.isEmpty(response)) {
                        callback.onFailed(new Exception("HttpRequest checkGdprIp response body is empty"));
                        return;
                    }

                    JSONObject rs = new JSONObject(response);
                    if (rs.optInt(AdKeys.CODE) != 200) {
                        callback.onFailed(null);
                        return;
                    }
                    String isGdprCountry = rs.optString(AdKeys.DATA);
                    callback.onSuccess(isGdprCountry);
                } catch (Throwable e) {
                    callback.onFailed(new Exception("HttpRequest checkGdprIp response has error： " + e.getMessage()));
                }
            }
        });
    }

    /**
     * Requests bidding data for one ad type. The request sends the ids, app key, language, region,
     * ad type and the caller's JSON, encoded, and the reply is decoded before parsing. It succeeds
     * only with code 200 and a non-empty data field.
     */
    public static void fetchBidding(final String adType, final String json, final BidCallback<String> callback) {
        MainThreadScheduler.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // No wait for the id happens here, so an early call may build the URL and
                    // params with it still empty.
                    String url =
                            UrlConfig.biddingUrl()+AdKeys.ENDPOINT_SEP + EventReporter.config.get(SdkConstants.URL_SEGMENT_KEY) + SdkConstants.PATH_SEPARATOR + EventReporter.config.get(SdkConstants.URL_SUB_SEGMENT_KEY);

                    StrategyConfig globalSettings = StrategyConfig.getInstance();

                    HashMap<String, String> params = new HashMap<>();
                    // If building the map throws, the entries already added are still sent,
                    // because the empty catch lets the request continue.
                    try {
                        params.put(SdkConstants.EXTRA_ID_KEY, EventReporter.extras.get(SdkConstants.EXTRA_ID_KEY));
                        params.put(AdKeys.APP_KEY_PARAM, EventReporter.extras.get(AdKeys.APP_KEY_PARAM));
                        params.put(SdkConstants.ASYNC_ID_KEY, EventReporter.config.get(SdkConstants.ASYNC_ID_KEY));
                        params.put(SdkConstants.CONFIG_ID_KEY, EventReporter.config.get(SdkConstants.CONFIG_ID_KEY));
                        params.put(AdKeys.LANGUAGE_PARAM, globalSettings.getLanguage());
                        params.put(AdKeys.REGION_PARAM, globalSettings.getRegion());
                        params.put(AdKeys.ADTYPE, adType);
                        params.put(AdKeys.JSON_PARAM, json);
                    } catch (Exception e) {

                    }
                    String content = new UrlQuery().addParams(params).toString();
                    String bodyContent = UpDecode.encodeTextForString(content, null);
                    String response = HttpUtils.post(url, bodyContent, NetUtils.getHeaders(UPAdsSdk.getContext()));
                    if (TextUtils.isEmpty(response)) {
                        callback.onFailed(new Exception("response body is empty"));
                        return;
                    }

                    // The reply is decoded before parsing; an empty decode result fails with the
                    // same message as an empty body.
                    response = UpDecode.decodeTextForString(response, null);
                    if (TextUtils.isEmpty(response)) {
                        callback.onFailed(new Exception("response body is empty"));
                        return;
                    }

                    JSONObject rs = new JSONObject(response);
                    if (rs.optInt(AdKeys.CODE) != 200) {
                        callback.onFailed(new Exception("response is not 200"));
                        return;
                    }
                    String data = rs.optString(AdKeys.DATA);
                    // An empty data string is a failure here, unlike fetchConfig, which would pass
                    // "" through as success.
                    if (TextUtils.isEmpty(data)) {
                        callback.onFailed(new Exception("response data is empty"));
                        return;
                    }
                    callback.onSuccess(data);
                } catch (Throwable e) {
                    // Every thrown error, including JSON parse errors, is reported through one
                    // message prefix, with the original cause text appended.
                    callback.onFailed(new Exception("HttpRequest newBiddingFromServer: " + e.getMessage()));
                }
            }
        });
    }
}
