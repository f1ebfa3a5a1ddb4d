/*
 * Builds every server URL by appending a fixed path to base(). The iterator of probeUrls yields
 * /probe/1 through /probe/6 in that order, as a fresh list on each call.
 */
package com.up.ads.remoteconfig;

import java.util.Arrays;

/**
 * Server addresses. The base comes from the system property "upads.server", so a run points the
 * SDK at its own server.
 */
public class UrlConfig {

    /** Read on each use, so the base can be set after this class has loaded. */
    public static final Iterable<String> probeUrls = () -> Arrays.asList(
            base() + "/probe/1", base() + "/probe/2", base() + "/probe/3",
            base() + "/probe/4", base() + "/probe/5", base() + "/probe/6").iterator();

    /**
     * base() reads the property on every call and falls back to a local default when it is unset.
     * Paths are appended as-is, so a base "B" gives "B/config"; a trailing slash on the property
     * would double it.
     */
    static String base() {
        return System.getProperty("upads.server", "http://127.0.0.1:8787");
    }

    public static String versionUrl() {
        return base() + "/version";
    }

    public static String configUrl() {
        return base() + "/config";
    }

    public static String configUrlV2() {
        return base() + "/v2/config";
    }

    public static String abTestUrl() {
        return base() + "/abtest";
    }

    public static String gdprUrl() {
        return base() + "/gdpr";
    }

    public static String gdprIpUrl() {
        return base() + "/gdpr/ip";
    }

    public static String biddingUrl() {
        return base() + "/bidding";
    }

    public static String eventUrl() {
        return base() + "/event";
    }
}
