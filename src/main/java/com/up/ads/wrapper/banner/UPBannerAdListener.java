/*
 * Two callbacks with no arguments, through which a banner reports its clicks and displays.
 */
package com.up.ads.wrapper.banner;

/**
 * Banner events for the app; both arrive on the main thread.
 */
public interface UPBannerAdListener {
    void onClicked();

    void onDisplayed();
}
