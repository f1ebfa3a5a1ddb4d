/*
 * Single-method callback for a finished config parse.
 */
package com.up.ads.config;

public interface ConfigParseCallback {
    void onConfigParsed();
}
