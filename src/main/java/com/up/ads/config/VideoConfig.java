/*
 * Reward video placement config; its show count starts at 0 and its videos count as skippable
 * until the config says otherwise.
 */
package com.up.ads.config;

import com.up.ads.adtype.AdType;

public class VideoConfig extends AdConfig {
    private int showCount;
    private boolean skippable = true;

    @Override
    public AdType getAdType() {
        return AdType.REWARDVIDEO;
    }

    public void setShowCount(int showCount) {
        this.showCount = showCount;
    }

    public void setSkippable(boolean skippable) {
        this.skippable = skippable;
    }
}
