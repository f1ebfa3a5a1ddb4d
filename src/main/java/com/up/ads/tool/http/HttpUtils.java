/*
 * Thin wrappers over HttpClient.request with fixed timeouts. They catch every Throwable, so a
 * network error, a non-200 status or a bad URL all come back as null.
 */
package com.up.ads.tool.http;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * POST and GET returning the reply body, or null when the request fails.
 */
public class HttpUtils {

    public static String post(String url, String body, Map<String, String> headers) {
        try {
            // A null body is sent as an empty POST body.
            byte[] data = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            return new String(HttpClient.request(url, "POST", data, headers, 10000, 10000), StandardCharsets.UTF_8);
        } catch (Throwable e) {
            return null;
        }
    }

    public static String get(String url, Map<String, String> headers) {
        try {
            return new String(HttpClient.request(url, "GET", null, headers, 10000, 10000), StandardCharsets.UTF_8);
        } catch (Throwable e) {
            return null;
        }
    }

    public static byte[] download(String url) {
        try {
            // Returns the raw bytes, with a 30-second read timeout instead of 10.
            return HttpClient.request(url, "GET", null, null, 10000, 30000);
        } catch (Throwable e) {
            return null;
        }
    }
}
