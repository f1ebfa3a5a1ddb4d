/*
 * Generic load-result callback: a success, an error with a message, or a bid with price, request
 * id and bid JSON.
 */
package com.up.ads.load;

/**
 * Load results: adapters report to LoadManager with their placement id, LoadManager reports to the
 * strategies with the unit.
 */
public interface LoadCallback<T> {
    void onLoaded(T t);

    void onError(T t, String msg);

    void onBid(T t, double price, String requestId, String bidJson);
}
