/*
 * Game-facing singleton over BannerController that turns top and bottom show and hide calls into
 * controller layout calls and routes controller events to per-placement listeners.
 * initGameBannerWithActivity must run first: it hands the controller the activity and
 * polyProxyCallback. That callback looks up mCallbacks by ad key and forwards only the shown and
 * clicked events, so a listener registered for a placement hears both the top and bottom banner of
 * that placement.
 */
package com.up.ads.wrapper.banner;

import android.app.Activity;
import android.text.TextUtils;

import com.up.ads.unity.BannerController;
import com.up.ads.unity.EventCallback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 应用层使用Banner广告的封装类
 */
public class UPGameEasyBannerWrapper extends BannerController {

    private static UPGameEasyBannerWrapper instance = null;

    /**
     * Takes the class lock on every call, not only on first creation, so concurrent first calls
     * still share one instance.
     */
    public static UPGameEasyBannerWrapper getInstance() {

        synchronized (UPGameEasyBannerWrapper.class) {
            if (null == instance) {
                instance = new UPGameEasyBannerWrapper();
            }
            return instance;
        }
    }

    /******************************************************************************************
     * 初始化Banner环境
     ******************************************************************************************/

    public void initGameBannerWithActivity(Activity gameActivity) {
        setGameActivity(gameActivity);
        // Without this registration no controller event reaches the listeners stored in
        // mCallbacks.
        setPolyProxyCallback(polyProxyCallback);
    }

    public void removeGameBannerAtADPlaceId(String cpPlaceId) {
        removeBanner(cpPlaceId);
    }

    /**
     * 展示顶部Banner广告
     *
     * @param cpPlaceId 广告点位
     */
    public void showTopBannerAtADPlaceId(String cpPlaceId) {
        showBanner(cpPlaceId, Banner_Layout_Top);
    }

    /**
     * 展示底部Banner广告
     *
     * @param cpPlaceId 广告点位
     */
    public void showBottomBannerAtADPlaceId(String cpPlaceId) {
        showBanner(cpPlaceId, Banner_Layout_Bottom);
    }

    /**
     * 隐藏顶部Banner广告
     */
    public void hideTopBanner() {
        hideBanner(Banner_Layout_Top);
    }

    /**
     * 隐藏底部部Banner广告
     */
    public void hideBottomBanner() {
        hideBanner(Banner_Layout_Bottom);
    }

    /**
     * 设置Banner回调
     *
     * @param cpPlaceId 广告点位
     * @param callback  广告回调
     */
    public void addBannerCallbackAtADPlaceId(String cpPlaceId, UPBannerAdListener callback) {
        // Replaces any earlier listener; passing null just removes it, since ConcurrentHashMap
        // rejects null values.
        if (mCallbacks.containsKey(cpPlaceId)) {
            mCallbacks.remove(cpPlaceId);
        }
        if (null != callback) {
            mCallbacks.put(cpPlaceId, callback);
        }
    }

    /**
     * 移除Banner回调
     *
     * @param cpPlaceId 广告点位
     */
    public void removeBannerCallbackAtADPlaceId(String cpPlaceId) {
        if (mCallbacks.containsKey(cpPlaceId)) {
            mCallbacks.remove(cpPlaceId);
        }
    }

    /**
     * ConcurrentHashMap also rejects null keys, so a null place id makes the add and remove
     * methods throw NullPointerException.
     */
    private Map<String, UPBannerAdListener> mCallbacks = new ConcurrentHashMap<>();


    /******************************************************************************************
     * 聚合广告回调
     ******************************************************************************************/
    private EventCallback polyProxyCallback = new EventCallback() {

        @Override
        public void onEvent(String event, String message, String adKey) {
            try {
                // Events with an empty name or key are dropped, as are event names other than the
                // two handled below.
                if (TextUtils.isEmpty(event) || TextUtils.isEmpty(adKey)) {
                    return;
                }

                if (mCallbacks.containsKey(adKey)) {
                    UPBannerAdListener callback = mCallbacks.get(adKey);
                    if (null != callback) {
                        if ("banner_didshow".equals(event)) {
                            callback.onDisplayed();
                        } else if ("banner_didclick".equals(event)) {
                            callback.onClicked();
                        }
                    }
                }
            } catch (Throwable e) {
                // Listener failures are printed instead of propagating back into the controller.
                e.printStackTrace();
            }
        }
    };

    /**
     * 华为P20设置顶部Banner广告的留边
     */
    public void setTopBannerForHuaWeiP20(int topPadding) {
        // The padding is passed unchanged to the controller and applies only to the top layout.
        setTopBannerTopPadding(topPadding);
    }
}
