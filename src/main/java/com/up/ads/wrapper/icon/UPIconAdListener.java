/*
 * IconAd fires one load result per load, onDisplayed after each show and onClicked after each
 * click.
 */
package com.up.ads.wrapper.icon;

/**
 * Icon events; onLoadSuccessed and onLoadFailed may arrive on any thread.
 */
public interface UPIconAdListener {
    void onLoadSuccessed();

    void onLoadFailed();

    void onClicked();

    void onDisplayed();
}
