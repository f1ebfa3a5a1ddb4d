/*
 * Banner placement config that counts as closed exactly when it is disabled.
 */
package com.up.ads.config;

import com.up.ads.adtype.AdType;

/**
 * A banner or rectangle placement; the map key, not the config, carries the type.
 */
public class BannerConfig extends AdConfig {

    @Override
    public AdType getAdType() {
        return null;
    }

    public boolean isClosed() {
        return !isEnabled();
    }
}
