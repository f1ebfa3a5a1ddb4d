/*
 * Collects parameters in insertion order and renders them as an encoded query string. addParams
 * merges a map, and a later value replaces an earlier one for the same key.
 */
package com.up.ads.tool.http;

import com.up.ads.common.constants.Encodings;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a form-encoded query "k=v&k2=v2"; a null value is sent empty.
 */
public class UrlQuery {
    private final Map<String, String> params = new LinkedHashMap<>();

    public UrlQuery addParams(Map<String, String> map) {
        if (map != null) {
            params.putAll(map);
        }
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // If encoding throws, the loop stops and the pairs built so far are returned.
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // Keys and values are encoded with Encodings.CHARSET; for example {"a b": "x&y"}
                // renders as a+b=x%26y.
                sb.append(URLEncoder.encode(e.getKey(), Encodings.CHARSET)).append('=');
                sb.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), Encodings.CHARSET));
            }
        } catch (Exception ignored) {
        }
        return sb.toString();
    }
}
