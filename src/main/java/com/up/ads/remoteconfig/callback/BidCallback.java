/*
 * Result callback of a bid request: onSuccess with the result, or onFailed with the exception.
 */
package com.up.ads.remoteconfig.callback;

public interface BidCallback<T> {
    void onSuccess(T result);

    void onFailed(Exception e);
}
