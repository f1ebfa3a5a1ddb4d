/*
 * Builds and sends analytics events through one shared instance whose event name and params are
 * cleared by reset for each event. send merges the event name, the global params and the per-event
 * params into one body, logs it and hands the upload to the background pool, so the caller never
 * blocks on the network. Each builder method locks the instance for its own call only.
 */
package com.up.ads.common.util;

import android.util.Log;

import com.sm.up.decode.UpDecode;
import com.up.ads.UPAdsSdk;
import com.up.ads.UpBaseSdk;
import com.up.ads.core.thread.MainThreadScheduler;
import com.up.ads.remoteconfig.UrlConfig;
import com.up.ads.tool.http.HttpUtils;
import com.up.ads.tool.http.UrlQuery;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sends analytics events to the server: getInstance().reset().event(name).params(map).send().
 * Global params from putParam go with every event.
 */
public class EventReporter {
    /** Ids and URL segments of the requests, filled by RemoteConfigInit. */
    public static final Map<String, String> config = new ConcurrentHashMap<>();
    public static final Map<String, String> extras = new ConcurrentHashMap<>();
    private static final Map<String, String> globalParams = new ConcurrentHashMap<>();
    private static final EventReporter instance = new EventReporter();

    private String eventName;
    private final Map<String, String> params = new HashMap<>();

    public static EventReporter getInstance() {
        return instance;
    }

    public static void putParam(String key, String value) {
        // Null values are stored as empty strings, since ConcurrentHashMap rejects null values.
        globalParams.put(key, value == null ? "" : value);
    }

    public synchronized EventReporter reset() {
        eventName = null;
        params.clear();
        return this;
    }

    public synchronized EventReporter event(String name) {
        eventName = name;
        return this;
    }

    public synchronized EventReporter params(Map<String, String> map) {
        if (map != null) {
            params.putAll(map);
        }
        return this;
    }

    public synchronized void send() {
        // Without an event name, or with reporting switched off, nothing is logged or sent.
        if (eventName == null || !UpBaseSdk.isOpenReporting()) {
            return;
        }
        // LinkedHashMap keeps event first; per-event params go in last, so they override a global
        // param with the same key. Example: global channel=a plus params channel=b sends
        // channel=b.
        final Map<String, String> body = new LinkedHashMap<>();
        body.put("event", eventName);
        body.putAll(globalParams);
        body.putAll(params);
        Log.i("UPAdsEvent", body.toString());
        // body is a fresh map built here, so a later reset on the shared instance does not change
        // what this task sends.
        MainThreadScheduler.execute(new Runnable() {
            @Override
            public void run() {
                // Query-encodes the body, encodes that text with UpDecode and posts it to the
                // event URL with the form headers.
                String text = UpDecode.encodeTextForString(new UrlQuery().addParams(body).toString(), null);
                HttpUtils.post(UrlConfig.eventUrl(), text, NetUtils.getHeaders(UPAdsSdk.getContext()));
            }
        });
    }
}
