/*
 * Receives connectivity changes as connected and wifi flags.
 */
package com.up.ads.config;

public interface NetworkListener {
    void onNetworkChanged(boolean connected, boolean wifi);
}
