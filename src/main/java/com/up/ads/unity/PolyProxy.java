/*
 * Static entry points for the Unity side. They forward to the icon and reward-video manager
 * singletons and to the banner wrapper. setActivity is the only call here that hands the managers
 * an activity and the only one that records the orientation.
 */
package com.up.ads.unity;

import android.app.Activity;
import android.util.Log;

import com.up.ads.wrapper.banner.UPGameEasyBannerWrapper;

/**
 * The Unity side's way in to icons, reward video and focus changes, whose managers are protected.
 * Banners go through UPGameEasyBannerWrapper.
 */
public class PolyProxy extends BaseProxy {

    /**
     * Logs straight through android Log with the caller's tag, ignoring LogHelper's debug switch.
     */
    public static void unityLogi(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * Records the activity's orientation (1 portrait, 2 landscape) and hands the activity to the
     * icon and video managers.
     */
    public static void setActivity(Activity activity) {
        // The orientation comes from the activity's current configuration, so a later rotation is
        // not recorded until setActivity runs again.
        sActivityOrentation = activity.getResources().getConfiguration().orientation;
        IconAdManager.getInstance().setActivity(activity);
        RewardVideoManager.getInstance().setActivity(activity);
    }

    /**
     * Icon and video events; banner events stay with the banner wrapper's own callback.
     */
    public static void setCallback(EventCallback callback) {
        // Both managers get the same callback object, so one receiver sees the events of both.
        IconAdManager.getInstance().setCallback(callback);
        RewardVideoManager.getInstance().setCallback(callback);
    }

    public static void onApplicationFocus(boolean hasFocus) {
        // Focus changes reach the banner wrapper first, then the video manager.
        UPGameEasyBannerWrapper.getInstance().onApplicationFocus(hasFocus);
        RewardVideoManager.getInstance().onWindowFocusChanged(hasFocus);
    }

    /**
     * Position and size in dp.
     */
    public static void showIcon(int x, int y, int w, int h, int rotation, String cpPlaceId) {
        // The arguments pass through unchanged; no dp conversion happens here.
        IconAdManager.getInstance().showIcon(x, y, w, h, rotation, cpPlaceId);
    }

    public static void hideIcon(String cpPlaceId) {
        IconAdManager.getInstance().hideIcon(cpPlaceId);
    }

    public static void loadVideo() {
        RewardVideoManager.getInstance().loadVideo();
    }

    public static boolean isVideoReady() {
        return RewardVideoManager.getInstance().isReady2();
    }

    public static void showVideo(String cpPlaceId) {
        RewardVideoManager.getInstance().showVideo(cpPlaceId);
    }

    public static void reportShowDid(String message) {
        // Each report method only forwards the game's message to the video manager and adds
        // nothing itself.
        RewardVideoManager.getInstance().reportShowDid(message);
    }

    public static void reportRewardGiven(String message) {
        RewardVideoManager.getInstance().reportRewardGiven(message);
    }

    public static void reportRewardCancel(String message) {
        RewardVideoManager.getInstance().reportRewardCancel(message);
    }

    public static void reportRewardClick(String message) {
        RewardVideoManager.getInstance().reportRewardClick(message);
    }

    public static void reportRewardClose(String message) {
        RewardVideoManager.getInstance().reportRewardClose(message);
    }
}
