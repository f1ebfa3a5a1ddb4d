/*
 * Places banner ads in two window-level containers over a weakly held game activity, one pinned to
 * the top of the screen and one to the bottom. showBanner looks up or creates a BannerWrapper for
 * each placement id and lazily creates the container for the requested position. It then either
 * attaches an already loaded ad view or just shows the container. When an ad later reports that it
 * was displayed, innerCallback attaches it, but only if its placement still owns that container
 * and the position is not hidden. Ownership lives in each container's tag, and the hide flags,
 * pending-add flags and the static focus flag are shared by all these paths; window positions are
 * updated after short delays on the main thread and deferred while the app lacks focus, and every
 * outcome is reported through the EventCallback from setPolyProxyCallback.
 */
package com.up.ads.unity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.up.ads.strings.AdKeys;
import com.up.ads.core.thread.MainThreadScheduler;
import com.up.ads.debug.AdLogger;
import com.up.ads.debug.DebugConfig;
import com.up.ads.wrapper.banner.StandardBannerAd;
import com.up.ads.wrapper.banner.UPBannerAdListener;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BannerController {


    /**
     * Pending delayed retry of the bottom layout update; at most one is queued because
     * tryToDelayUpdateBottomViewLayout cancels the previous one before posting a new one.
     */
    private Runnable mDelayRunner;
    /**
     * Retries used since the real screen size last matched the activity orientation; reset to 0
     * there and when focus is lost, and capped so that at most 31 retries run in a row.
     */
    private int mDelayRunnerCount;
    /**
     * Static, so every controller instance sees the same focus state; the delayed layout updates
     * only do their work while it is true.
     */
    protected static boolean isAppFocus = false;
    /**
     * Set when a layout update is scheduled and cleared when it runs with focus; if it is still
     * set when focus returns, onApplicationFocus reruns the update.
     */
    private boolean isUpdatingTopBannerLayout;
    private boolean isUpdatingBottomBannerLayout;
    /**
     * Requested hidden state of each position, kept even while no container exists yet; while
     * true, newly displayed ads are not attached there.
     */
    private boolean isHideBottomBanner;
    private boolean isHideTopBanner;
    /**
     * Position codes passed as type and stored in BannerWrapper.bannerType.
     */
    protected static final int Banner_Layout_Top = 0;
    protected static final int Banner_Layout_Bottom = 1;
    /**
     * Held weakly so the controller does not keep a finished activity alive; every method that
     * needs it returns early once get() yields null.
     */
    private WeakReference<Activity> mGameActivity;
    private EventCallback polyProxyCallback;
    /**
     * Containers added straight to the window manager by createFrameView and never removed from it
     * here; removal only empties them. Each tag holds the placement id that currently owns the
     * position.
     */
    private FrameLayout bottomFrameLayout;
    private FrameLayout topFrameLayout;
    /**
     * Placement id to wrapper, created on the first showBanner, so removeBanner before then
     * reports failure; lookups and changes are wrapped in blocks synchronized on the map itself.
     */
    private Map<String,BannerWrapper> mWrappers;
    /**
     * Vertical offset of the top window in pixels; updateTopViewLayout recomputes it from the
     * notch height in portrait and sets it to 0 in landscape.
     */
    private int mTopPadding;

    /**
     * Replaces the host activity and clears the old reference so it returns null from then on;
     * showBanner returns silently until this has been called with a live activity.
     */
    protected void setGameActivity(Activity activity) {
        if (this.mGameActivity != null){
            this.mGameActivity.clear();
        }
        this.mGameActivity = new WeakReference<>(activity);
    }

    protected void setPolyProxyCallback(EventCallback callback) {
        this.polyProxyCallback = callback;
    }

    /**
     * Stores the padding only when Build's device, brand and model all match one fixed device,
     * otherwise only logs; either way updateTopViewLayout later overwrites mTopPadding.
     */
    protected void setTopBannerTopPadding(int topPadding){

        if (this.mTopPadding != topPadding) {

            if (Build.DEVICE.equals("HWEML")
                    && Build.BRAND.equals("HUAWEI")
                    && Build.MODEL.equals("EML-AL00")) {

                this.mTopPadding = topPadding;
            }

            PolyProxy.unityLogi("banner ====>","mTopPadding:" + mTopPadding);
        }
    }

    /**
     * 显示广告条
     *
     * @param type 0:top banner 1:bottom banner
     */
    protected void showBanner(String cpPlaceId, int type) {
        PolyProxy.unityLogi("banner ====>","call showBanner(" + type + ") ");

        Activity gameActivity;
        // Without a live activity nothing can be created or attached, so the call is dropped and
        // no event is sent.
        if (mGameActivity == null || (gameActivity = mGameActivity.get()) == null) {
            return;
        }

        // Created on first use; 4 is only the initial capacity.
        if (mWrappers == null) {
            mWrappers = new ConcurrentHashMap<>(4);
        }
        BannerWrapper bannerWrapper = null;
        synchronized (mWrappers) {
            if (mWrappers.containsKey(cpPlaceId)) {
                bannerWrapper = mWrappers.get(cpPlaceId);
            }
        }

        // A wrapper is created once per placement id and reused by later calls. Its bannerType
        // stays fixed from creation, so the pending-add step below attaches at that original
        // position even when a later call passes another type, while the container creation and
        // the tag check use the passed type.
        if (bannerWrapper == null) {
            PolyProxy.unityLogi("banner ====>","create bannerWrapper cpPlaceId:" + cpPlaceId  + ", type: " + type);
            bannerWrapper = new BannerWrapper(gameActivity, cpPlaceId);
            bannerWrapper.placeId = cpPlaceId;
            bannerWrapper.bannerType = type;
            // innerCallback receives click and display events; BannerWrapper.onDisplayed forwards
            // a display only while this id is still registered in mWrappers.
            bannerWrapper.callback = this.innerCallback;
            synchronized (mWrappers) {
                mWrappers.put(cpPlaceId, bannerWrapper);
            }
        } else {
            PolyProxy.unityLogi("banner ====>","showBanner() at cpPlaceId:" + cpPlaceId + ", type: " + type);
        }

        // Creation goes through runOnUiThread. On the UI thread the container exists right after
        // this call; from another thread it may still be null for the steps below, which then skip
        // that position.
        createFrameView(type, cpPlaceId);

        boolean difcp = false;

        Object tagcpid = null;
        if (type == Banner_Layout_Top) {
            if (topFrameLayout != null) {
                tagcpid = topFrameLayout.getTag();
            }
        } else {
            if (bottomFrameLayout != null) {
                tagcpid = bottomFrameLayout.getTag();
            }
        }

        // When the position is owned by another placement and this wrapper is not already waiting,
        // ownership moves to this placement and pendingAdd becomes true only if the wrapper
        // already has a view. Example: bottom container tagged A, showBanner(B, 1) with B already
        // loaded retags it to B and attaches B's view at once, replacing A's; if B has no view
        // yet, the tag still moves, so B's later display callback passes the tag check.
        if (tagcpid != null && tagcpid instanceof String) {

            String cpid = (String) tagcpid;
            if (!cpid.equals(cpPlaceId)) {
                difcp = !bannerWrapper.pendingAdd;
                if (difcp) {
                    PolyProxy.unityLogi("banner ====>","show bannerWrapper from cpid:" + cpid  + ", changed to : " + cpPlaceId);
                    if (type == Banner_Layout_Top) {
                        topFrameLayout.setTag(cpPlaceId);
                    } else {
                        bottomFrameLayout.setTag(cpPlaceId);
                    }
                    bannerWrapper.pendingAdd = bannerWrapper.getBannerView() != null;
                }
            }
        }

        // A pending wrapper has a displayed view that was not attached yet, or one just claimed
        // above; attaching it clears the hidden flag of its position and schedules a window
        // position update.
        if (bannerWrapper.pendingAdd) {

            bannerWrapper.pendingAdd = false;

            if (bannerWrapper.bannerType == Banner_Layout_Top) {
                isHideTopBanner = false;

                addAdView(topFrameLayout, bannerWrapper.getBannerView(), Banner_Layout_Top, cpPlaceId);
                updateWindowViewToTop(topFrameLayout, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            } else if (bannerWrapper.bannerType == Banner_Layout_Bottom) {
                isHideBottomBanner = false;

                addAdView(bottomFrameLayout, bannerWrapper.getBannerView(), Banner_Layout_Bottom, cpPlaceId);
                updateWindowViewToBottom(bottomFrameLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            }
        } else {
            // Nothing to attach yet: the container is forced visible with whatever view it holds,
            // and this placement's view is attached by a later display callback.
            PolyProxy.unityLogi("banner ====>","call showBanner at cpid:" + cpPlaceId  + ", type : " + type);
            showBanner(type, true);
        }
    }

    /**
     * Records focus. On gaining it, the method first reruns layout updates that were scheduled
     * while the app was unfocused, then reapplies the hidden state to any position marked hidden
     * whose container or children are still visible. Losing focus only clears isAppFocus.
     */
    protected void onApplicationFocus(boolean hasfocus) {
       PolyProxy.unityLogi("banner ====>","onApplicationFocus hasfocus: " + hasfocus);
        isAppFocus = hasfocus;

        if (isAppFocus) {

            if (this.isUpdatingBottomBannerLayout) {
                isUpdatingBottomBannerLayout = false;
                if (bottomFrameLayout != null && !this.isHideBottomBanner) {
                    updateWindowViewToBottom(bottomFrameLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                }
            }

            if (this.isUpdatingTopBannerLayout) {
                isUpdatingTopBannerLayout = false;
                if (topFrameLayout != null && !this.isHideTopBanner) {
                    updateWindowViewToTop(topFrameLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                }
            }

            PolyProxy.unityLogi("banner ====>","topFrameLayout    is hide:" + this.isHideTopBanner
                    + ", visibility: " + (topFrameLayout == null ? -10000 : topFrameLayout.getVisibility()));
            PolyProxy.unityLogi("banner ====>","bottomFrameLayout is hide:" + this.isHideBottomBanner
                    + ", visibility: " + (bottomFrameLayout == null ? -10000 : bottomFrameLayout.getVisibility()));

            boolean visible;
            if (this.isHideTopBanner && topFrameLayout != null) {

                visible = isVisibleOf(topFrameLayout);
                PolyProxy.unityLogi("banner ====>","topFrameLayout visible: " + visible
                        + ", SDK_INT: " + Build.VERSION.SDK_INT);

                // On Android O and later, a hidden position that still shows something is made
                // VISIBLE and then force-hidden after 150 ms, so hideBannerView runs its GONE step
                // and hidden event on a visible container; below O the hide is forced only when
                // something is visible.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (visible) {

                        if (topFrameLayout.getVisibility() != View.VISIBLE) {
                            topFrameLayout.setVisibility(View.VISIBLE);
                        }

                        MainThreadScheduler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideBanner(Banner_Layout_Top, true);
                            }
                        }, 150);

                    }

                } else {
                    hideBanner(Banner_Layout_Top, visible);
                }
            }

            if (this.isHideBottomBanner && bottomFrameLayout != null) {

                visible = isVisibleOf(bottomFrameLayout);
                PolyProxy.unityLogi("banner ====>","bottomFrameLayout visible: " + visible
                        + ", SDK_INT: " + Build.VERSION.SDK_INT);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (visible) {

                        if (bottomFrameLayout.getVisibility() != View.VISIBLE) {
                            bottomFrameLayout.setVisibility(View.VISIBLE);
                        }

                        // The bottom re-hide is posted with no delay, unlike the 150 ms used for
                        // the top.
                        MainThreadScheduler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideBanner(Banner_Layout_Bottom, true);
                            }
                        });
                    }

                } else {

                    hideBanner(Banner_Layout_Bottom, visible);
                }
            }
        }

    }

    /**
     * Checks whether the container, or one of its children or grandchildren, is visible.
     * @param viewGroup 被判断是否可见的 view
     */
    private boolean isVisibleOf(ViewGroup viewGroup){
        boolean result = false;

        // Searches only two levels below the container and stops at the first VISIBLE view; a null
        // container counts as not visible. Example: container GONE, child a GONE FrameLayout whose
        // own child is VISIBLE gives true.
        if (viewGroup != null) {
            if (viewGroup.getVisibility() != View.VISIBLE) {
                int c = viewGroup.getChildCount();
                PolyProxy.unityLogi("banner ====>","viewGroup child size " + c);
                View subv;
                for (int i = 0; i < c; i++) {
                    subv = viewGroup.getChildAt(i);
                    if (subv.getVisibility() == View.VISIBLE) {

                        result = true;
                        PolyProxy.unityLogi("banner ====>","viewGroup child at " + i + " is visible");
                        break;
                    } else if (subv instanceof ViewGroup) {
                        ViewGroup vp = (ViewGroup) subv;

                        int cc = vp.getChildCount() ;
                        PolyProxy.unityLogi("banner ====>","bottomFrameLayout child2 size " + cc);
                        for (int k = 0; k < cc; k++){
                            if (vp.getChildAt(k).getVisibility() == View.VISIBLE) {
                                result = true;
					PolyProxy.unityLogi("banner ====>","bottomFrameLayout child2 at " + k + " is visible");
                                break;
                            }
                        }

                        if (result) break;
                    }
                }

            } else {
                PolyProxy.unityLogi("banner ====>","viewGroup isvisible ");
                result = true;
            }
        }

        return result;
    }


    /**
     * Clears the hidden flag for the position even when its container does not exist yet, so a
     * later display callback may attach. With force, showBannerView runs even if the container is
     * already VISIBLE, but it only changes containers that are INVISIBLE or GONE.
     */
    private void showBanner(int type, boolean force) {
        boolean visible;

        if (type == Banner_Layout_Top && topFrameLayout != null) {
            isHideTopBanner = false;

            visible = topFrameLayout.getVisibility() == View.VISIBLE;
            PolyProxy.unityLogi("banner ====>","show top Banner, view is shown: " + visible + ", force: " + force);
            if (!visible || force) {
                showBannerView(topFrameLayout);
            }
        } else if (type == Banner_Layout_Bottom && bottomFrameLayout != null) {
            isHideBottomBanner = false;

            visible = bottomFrameLayout.getVisibility() == View.VISIBLE;
            PolyProxy.unityLogi("banner ====>","show bottom Banner, view is shown: " + visible + ", force: " + force);
            if (!visible || force) {
                showBannerView(bottomFrameLayout);
            }

        } else {
            if (type == Banner_Layout_Bottom) {
                isHideBottomBanner = false;
            } else if (type == Banner_Layout_Top) {
                isHideTopBanner = false;
            }

             PolyProxy.unityLogi("banner ====>","showBanner do nothing, maybe the parent view is null.");
        }
    }

    /**
     * 隐藏广告条
     *
     * @param type 0:top banner 1:bottom banner
     */
    protected void hideBanner(int type) {
        PolyProxy.unityLogi("banner ====>","call hideBanner(" + type + ") ");
        // Public hides are always forced, so hideBannerView does its UI work and sends the hidden
        // event even when the container is already GONE.
        hideBanner(type, true);
    }

    /**
     * Sets the hidden flag before anything else, so a position hidden before its container exists
     * stays hidden when an ad is displayed later; in that case only the will-hide event is sent,
     * not the hidden event.
     */
    private void hideBanner(int type, boolean force){
        boolean visible;
        if (type == Banner_Layout_Top && topFrameLayout != null) {
            isHideTopBanner = true;
            visible = topFrameLayout.getVisibility() == View.VISIBLE;
            PolyProxy.unityLogi("banner ====>","hide top Banner, view is shown: " + visible + ", force: " + force);
            if (visible || force) {
                hideBannerView(topFrameLayout, force);
            }
        } else if (type == Banner_Layout_Bottom && bottomFrameLayout != null) {
            isHideBottomBanner = true;
            visible = bottomFrameLayout.getVisibility() == View.VISIBLE;
            PolyProxy.unityLogi("banner ====>","hide bottom Banner, view is shown: " + visible + ", force: " + force);
            if (visible || force) {
                hideBannerView(bottomFrameLayout, force);
            }
        } else {
            if (type == Banner_Layout_Bottom) {
                isHideBottomBanner = true;

                // Fire Event ----

                if (polyProxyCallback != null) {
                    polyProxyCallback.onEvent(AdKeys.EVENT_BOTTOM_BANNER_WILL_HIDE,"BottomBanner will be invisible", "");
                }
            } else if (type == Banner_Layout_Top) {
                isHideTopBanner = true;
                // Fire Event ----

                if (polyProxyCallback != null) {
                    polyProxyCallback.onEvent(AdKeys.EVENT_TOP_BANNER_WILL_HIDE,"TopBanner will be invisible", "");
                }
            }

             PolyProxy.unityLogi("banner ====>","hideBanner do nothing, maybe the parent view is null.");
        }
    }

    /**
     * 移除广告位
     * @param cpPlaceId  cp 广告位 id
     */
    protected void removeBanner(final String cpPlaceId) {
        // Without a map no placement was ever shown, so failure is reported at once on the calling
        // thread; otherwise lookup, destroy and the result event all happen later on the main
        // thread.
        PolyProxy.unityLogi("banner ====>","will removeBanner cpPlaceId:" + cpPlaceId);

        if (mWrappers == null) {

            if (polyProxyCallback != null) {
                polyProxyCallback.onEvent(AdKeys.EVENT_BANNER_REMOVED,AdKeys.MSG_BANNER_REMOVE_FAILED + cpPlaceId, cpPlaceId);
            }
            return;
        }

        MainThreadScheduler.post(new Runnable() {
            @Override
            public void run() {

                BannerWrapper bannerWrapper = null;
                synchronized (mWrappers) {

                    if (mWrappers.containsKey(cpPlaceId)) {
                        // The wrapper leaves the map before it is destroyed, so from here on
                        // hasPlaceId returns false and late display callbacks for it are dropped.
                        bannerWrapper = mWrappers.remove(cpPlaceId);
                        if (bannerWrapper != null) bannerWrapper.destroy();

                         PolyProxy.unityLogi("banner ====>", "did removeBanner :" + (bannerWrapper != null));
                    }
                }

                if (bannerWrapper != null) {
                    // The container is emptied only while its tag names this placement; another
                    // placement shown at the same position stays.
                    if (bannerWrapper.bannerType == Banner_Layout_Top) {

                        if (topFrameLayout != null && cpPlaceId.equals(topFrameLayout.getTag())) removeAdViewFrom(topFrameLayout);
                    } else if (bannerWrapper.bannerType == Banner_Layout_Bottom) {

                        if (bottomFrameLayout != null && cpPlaceId.equals(bottomFrameLayout.getTag())) removeAdViewFrom(bottomFrameLayout);
                    }


                    if (polyProxyCallback != null) {
                        polyProxyCallback.onEvent(AdKeys.EVENT_BANNER_REMOVED,AdKeys.MSG_BANNER_REMOVED + cpPlaceId, cpPlaceId);
                    }

                    if (DebugConfig.isDebug()) {
                        AdLogger.logEvent(cpPlaceId, null, "removeBanner() success", null);
                    }
                } else {

                    if (polyProxyCallback != null) {
                        polyProxyCallback.onEvent(AdKeys.EVENT_BANNER_REMOVED,AdKeys.MSG_BANNER_REMOVE_FAILED + cpPlaceId, cpPlaceId);
                    }

                    if (DebugConfig.isDebug()) {
                        AdLogger.logEvent(cpPlaceId, null, "removeBanner() fail, bannerWrapper is null.", null);
                    }

                }
            }
        });
    }

    /**
     * Empties the container and sets it GONE on the UI thread while its window stays attached;
     * errors are only printed.
     */
    protected void removeAdViewFrom(final ViewGroup groupView) {
        if (groupView == null || mGameActivity == null || mGameActivity.get() == null) return;

        final Activity gameActivity = mGameActivity.get();
        gameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    PolyProxy.unityLogi("banner ====>","removeAdViewFrom getChildCount:" + groupView.getChildCount());
                    groupView.removeAllViews();
                    groupView.setVisibility(View.GONE);
                } catch (Throwable e){

                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Marks the owning wrapper hidden, found through the container's tag. Then, on the UI thread,
     * only the first child and the container are set GONE. The hidden event is chosen by identity:
     * the top container reports a top hide, and any other view reports a bottom hide.
     */
    private void hideBannerView(final ViewGroup groupView, final boolean force) {

        if (mGameActivity == null || mGameActivity.get() == null) return;

        Object tagid = groupView.getTag();
        if (tagid != null && tagid instanceof String) {

            String placeid = (String) tagid;
            BannerWrapper wrapper = mWrappers.get(placeid);
            if (wrapper != null) wrapper.setHiden(true);
        }

        final Activity gameActivity = mGameActivity.get();
        if (groupView != null && gameActivity != null) {
            gameActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (groupView.getVisibility() == View.VISIBLE || force) {
                        groupView.clearAnimation();

                        if (groupView.getChildCount() > 0) {
                            View subv = groupView.getChildAt(0);
                            if (subv.getVisibility() == View.VISIBLE) {
                                subv.clearAnimation();
                                subv.setVisibility(View.GONE);
                            }
                        }
                        groupView.setVisibility(View.GONE);
                        groupView.requestLayout();
                        PolyProxy.unityLogi("banner ====>","hideBannerView() did set view GONE, force: " + force);

                        if (polyProxyCallback != null) {
                            if (groupView == topFrameLayout) {
                                polyProxyCallback.onEvent(AdKeys.EVENT_TOP_BANNER_HIDDEN,AdKeys.MSG_TOP_BANNER_HIDDEN, "");
                                PolyProxy.unityLogi("banner ====>","TopBanner is invisible:" + groupView.getVisibility());
                            } else {
                                polyProxyCallback.onEvent(AdKeys.EVENT_BOTTOM_BANNER_HIDDEN,AdKeys.MSG_BOTTOM_BANNER_HIDDEN, "");
                                PolyProxy.unityLogi("banner ====>","BottomBanner is invisible:" + groupView.getVisibility());
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Marks the owning wrapper as not hidden. Then, on the UI thread, it sets the container and
     * its first child VISIBLE, but only when the container is INVISIBLE or GONE. A VISIBLE
     * container with a hidden child is left as it is. No event is sent.
     */
    private void showBannerView(final ViewGroup groupView){

        if (mGameActivity == null || mGameActivity.get() == null) return;

        Object tagid = groupView.getTag();
        if (tagid != null && tagid instanceof String) {

            String placeid = (String) tagid;
            BannerWrapper wrapper = mWrappers.get(placeid);
            if (wrapper != null) wrapper.setHiden(false);
        }

        final Activity gameActivity = mGameActivity.get();
        if (groupView != null && mGameActivity != null) {
            gameActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (groupView.getVisibility() == View.INVISIBLE
                            || groupView.getVisibility() == View.GONE) {
                        groupView.setVisibility(View.VISIBLE);

                        if (groupView.getChildCount() > 0) {
                            View sub = groupView.getChildAt(0);
                            sub.setVisibility(View.VISIBLE);
                        }

                        PolyProxy.unityLogi("banner ====>","showBannerView is call invisible:" + groupView.getVisibility());
                    }

                }
            });
        }
    }

    /**
     * Adds the ad view to the banner container.
     */
    private void addAdView(final ViewGroup groupView, final View adView, final int type, final String cpid) {

         PolyProxy.unityLogi("banner ====>","addAdView adView is null:" + (adView == null) + " at cpId:" + cpid);

        if (mGameActivity == null || mGameActivity.get() == null) return;

        if (adView != null && groupView != null) {
            // Skip if the container already holds this ad view for the same placement
            Object o = groupView.getTag();
            if (o instanceof String) {
                String tagcpid = (String) o;
                // A null cpid skips the tag comparison, so a container that already holds this
                // exact view is left alone whatever its tag is.
                if (cpid == null || tagcpid.equals(cpid)) {

                    int count = groupView.getChildCount();
                    View v;
                    for (int i = 0; i < count; i++) {
                        v = groupView.getChildAt(i);
                        //如果bannerIView已经被添加过了
                        if (v == adView) {
                             PolyProxy.unityLogi("banner ====>","adView is exist in parent view, type:" + type);
                            return;
                        }
                    }
                }
            }
        }

        final Activity gameActivity = mGameActivity.get();
        // Params are built on the calling thread and applied in the UI runnable; the tag is set
        // before all children are removed, so the container ends up holding exactly one ad view,
        // owned by cpid.
        if (groupView != null && adView != null && mGameActivity != null) {

            // WRAP_CONTENT with horizontal centering keeps the ad at its own size inside a window
            // that itself wraps its content.
            final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_HORIZONTAL;

            gameActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    PolyProxy.unityLogi("banner ====>","addAdView groupView removeAllViews, type:" + type);

                    try {

                        groupView.setTag(cpid);
                        groupView.removeAllViews();
                        PolyProxy.unityLogi("banner ====>","addAdView groupView groupView");
                        if (groupView.getVisibility() == View.INVISIBLE || groupView.getVisibility() == View.GONE) {
                            groupView.setVisibility(View.VISIBLE);
                        }
                        groupView.addView(adView, lp);
                        groupView.requestLayout();
                        groupView.postInvalidate();

                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * 创建顶部或底部布局
     *
     * @param type 0:顶部 1:底部
     */
    private void createFrameView(final int type, final String cpId) {

        // Each container is made once; the null check is repeated inside the runnable because two
        // posts can be queued before the first one runs. A failed add resets the field so the next
        // call tries again, and a new container is tagged with the first placement id and left
        // GONE until a show or attach makes it visible.
        if (mGameActivity == null || mGameActivity.get() == null) return;

         PolyProxy.unityLogi("banner ====>", "createFrameView  type:" + type);
        final Activity gameActivity = mGameActivity.get();
        if (type == Banner_Layout_Top) {
            if (topFrameLayout == null) {
                gameActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (topFrameLayout != null) return;
                        topFrameLayout = new FrameLayout(gameActivity);
                        try {
                            addToWindow(topFrameLayout, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                            topFrameLayout.setTag(cpId);
                        } catch (Throwable e) {
                            topFrameLayout = null;
                            e.printStackTrace();
                        } finally {
                            if (topFrameLayout != null) {
                                topFrameLayout.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            }
        } else if (type == Banner_Layout_Bottom) {
            if (bottomFrameLayout == null) {
                gameActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (bottomFrameLayout != null) return;
                        bottomFrameLayout = new FrameLayout(gameActivity);
                        try {
                            PolyProxy.unityLogi("banner ====>","will addAdView bottomview ");
                            addToWindow(bottomFrameLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                            bottomFrameLayout.setTag(cpId);
                            PolyProxy.unityLogi("banner ====>","did addAdView bottomview ");
                        } catch (Throwable e) {
                             PolyProxy.unityLogi("banner ====>","addAdView bottomview Throwable ：" + e);
                            bottomFrameLayout = null;
                            e.printStackTrace();
                        } finally {
                            if (bottomFrameLayout != null) {
                                bottomFrameLayout.setVisibility(View.GONE);
                            }
                            PolyProxy.unityLogi("banner ====>","did addAdView bottomFrameLayout: " + bottomFrameLayout);
                        }
                    }
                });
            }
        }
    }

    /**
     * Adds the view as a window of its own through the activity's WindowManager; exceptions reach
     * the caller, which then resets its container field.
     */
    private void addToWindow(View view, int gravity) {

        if (mGameActivity == null || mGameActivity.get() == null) return;

        Activity gameActivity = mGameActivity.get();
        WindowManager windowManager = (WindowManager) gameActivity.getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(view, createWindowParams(gravity));

    }

    /**
     * True only when the activity window's attribute flags include FLAG_FULLSCREEN.
     */
    private boolean isFullScreen(Activity activity) {
        return ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Full display size in pixels, system bars included, on API 17 and later; on 14 to 16 it calls
     * Display's getRawWidth and getRawHeight by reflection. A reflection failure or an older API
     * leaves the values at 0.
     */
    private Point getRealScreenSize(Context context) {
        WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            try {
                size.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                size.y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            } catch (NoSuchMethodException e) {
            }
        }

        return size;
    }

    /**
     * Returns 0 when the device reports a permanent menu key or a back key. Otherwise it reads a
     * system dimen by name: on tablets the portrait or landscape bar height, on phones the
     * portrait height or, in landscape, the bar width. A missing resource also gives 0.
     */
    private int getNavBarHeight(Context c) {
        int result = 0;
        boolean hasMenuKey    = ViewConfiguration.get(c).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        if(!hasMenuKey && !hasBackKey) {

            Resources resources = c.getResources();
            int orientation     = resources.getConfiguration().orientation;
            int resourceId;

            if (isTablet(c)){
                resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android");
            }else {
                resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_width", "dimen", "android");
            }
            if (resourceId > 0) {
                result = resources.getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    /**
     * Counts the large and extra-large screen size classes as tablets.
     */
    private boolean isTablet(Context c) {
        return (c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // Mark: Update Banner Window View Layout.

    private void updateWindowViewToTop(final View view, final int gravity) {

        // The flag is set before posting, so if the delayed run finds the app unfocused it stays
        // set and onApplicationFocus reruns the update.
        isUpdatingTopBannerLayout = true;

        // Runs 200 ms later through the view's own message queue; exceptions in the update are
        // swallowed.
        final int ms = 200;
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isAppFocus) {
                        isUpdatingTopBannerLayout = false;
                        updateTopViewLayout(view);
                    }
                } catch (Throwable e) {

                }
            }
        }, ms);
    }

    private void updateWindowViewToBottom(final View view, final int gravity) {

        // Same pattern as the top update, but 300 ms and posted through MainThreadScheduler
        // instead of the view.
        isUpdatingBottomBannerLayout = true;

        final int ms = 300;
        MainThreadScheduler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isAppFocus) {
                        isUpdatingBottomBannerLayout = false;
                        updateBottomViewLayout(view);
                    }
                } catch (Throwable e) {

                }
            }
        }, ms);
    }

    private void updateTopViewLayout(View view) {

        if (mGameActivity == null || mGameActivity.get() == null) return;

        Activity gameActivity = mGameActivity.get();

        WindowManager windowManager = (WindowManager) gameActivity.getSystemService(Context.WINDOW_SERVICE);
        Point screenSize = getRealScreenSize(gameActivity);

        boolean topPaddingChanged = false;

        if (gameActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

            // Notch detection runs only until NotchHelper reports it is initialized; after that
            // only the stored height is read.
            if (!NotchHelper.isInitialized()) {
                final boolean hasNotch = NotchHelper.detectNotch(gameActivity);
                PolyProxy.unityLogi("banner ====>","updateTopViewLayout hasBangsInStatusBar: " + hasNotch
                        + ", height: " + NotchHelper.getNotchHeight());
            }
            mTopPadding = NotchHelper.getNotchHeight();
        } else {
            if (mTopPadding != 0) {
                mTopPadding = 0;
            }
        }
        // True whenever the padding is non-zero, not only when it differs from before, so in
        // portrait on a notched device the params are rewritten on every update.
        topPaddingChanged = mTopPadding != 0;

        PolyProxy.unityLogi("banner ====>","updateTopViewLayout mTopPadding: " + mTopPadding
        		+ ", y: " + screenSize.y);

        // Example: screen 1080 px wide and notch 80 px give fresh params with width 1080 and y 80,
        // which replace the window's params and place the container 80 px below the top edge. With
        // no notch and a container no wider than the screen, the window is left as is.
        if (view.getWidth() > screenSize.x || topPaddingChanged) {

            WindowManager.LayoutParams params = createWindowParams(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            params.width = screenSize.x;
            if (topPaddingChanged) {

                params.y = mTopPadding;
            }
            try {
                windowManager.updateViewLayout(view, params);
                PolyProxy.unityLogi("banner ====>","updateTopViewLayout ok, topPaddingChanged: " + topPaddingChanged);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        if (DebugConfig.isDebug()) {
            String placeid = null;
            Object tagid = view.getTag();
            if (tagid != null && tagid instanceof String) placeid = (String) tagid;

            int[] screenLocation = new int[2];
            view.getLocationOnScreen(screenLocation);
            AdLogger.logEvent(placeid, null, "updateTopViewLayout(),left: " + screenLocation[0] + ", top: " + screenLocation[1], null);
        }

        PolyProxy.unityLogi("banner ====>","updateTopViewLayout, screen:" + screenSize.x
                + ", view wd: " + view.getWidth());
    }

    /**
     * Retries the bottom layout update later while the screen does not yet match the activity orientation.
     * @param view the bottom banner container
     */
    private void tryToDelayUpdateBottomViewLayout(final View view) {
        // Without focus no retry is queued; the flag makes onApplicationFocus start the update
        // again, and the retry count starts over.
        if (!isAppFocus) {
            isUpdatingBottomBannerLayout = true;
            mDelayRunnerCount = 0;
        } else if (mDelayRunnerCount <= 30) {
            mDelayRunnerCount ++;

            if (mDelayRunner != null) {
                MainThreadScheduler.cancel(mDelayRunner);
                mDelayRunner = null;
            }

            mDelayRunner = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Cleared before running, so the field only ever holds a runnable that is
                        // still waiting.
                        mDelayRunner = null;
                        updateBottomViewLayout(view);
                    } catch (Throwable e){
                    }
                }
            };
            MainThreadScheduler.postDelayed(mDelayRunner, 600);
        }
    }

    private void updateBottomViewLayout(View view) {

        if (mGameActivity == null || mGameActivity.get() == null) return;

        Activity gameActivity = mGameActivity.get();
        WindowManager windowManager = (WindowManager) gameActivity.getSystemService(Context.WINDOW_SERVICE);
        Point screenSize = getRealScreenSize(gameActivity);

        // Wait until the real screen size matches the activity orientation.
        if (BaseProxy.sActivityOrentation == Configuration.ORIENTATION_PORTRAIT) {
            // Example: activity in portrait but real size 2340 by 1080 means the display has not
            // rotated yet, so the update is retried later instead of placing the banner with the
            // wrong height. Any other orientation value skips this check.
            if (screenSize.x > screenSize.y) {

                tryToDelayUpdateBottomViewLayout(view);

                PolyProxy.unityLogi("banner ====>","updateWindowViewToBottom, Screen is not portrait.");
                return;
            }
        } else if(BaseProxy.sActivityOrentation == Configuration.ORIENTATION_LANDSCAPE) {

            if (screenSize.x < screenSize.y) {

                tryToDelayUpdateBottomViewLayout(view);
                PolyProxy.unityLogi("banner ====>","updateWindowViewToBottom, Screen is not landscape.");
                return;
            }
        }

        // The orientation matches, so a later mismatch gets its full set of retries again.
        mDelayRunnerCount = 0;
        // The navigation bar height is only logged; the position below uses the full real screen
        // height.
        int navht = getNavBarHeight(gameActivity);
        if (navht >= 0) {

            int screenHt = screenSize.y;
            // The window is anchored at the top and pushed down by y rather than using bottom
            // gravity. Example: real height 2340 and container height 150 give y 2190, so the
            // container ends at the full display height.
            WindowManager.LayoutParams params = createWindowParams(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

            int viewht = view.getHeight();
            if (viewht == 0) {
                viewht = view.getMeasuredHeight();
            }
            // Before the first layout pass both heights can be 0; then no position can be computed
            // and the update stops without scheduling a retry.
            if (viewht == 0){
                PolyProxy.unityLogi("banner ====>","updateWindowViewToBottom, params.y:" + params.y + ", view ht is 0");
                PolyProxy.unityLogi("banner ====>","updateWindowViewToBottom, wd:" + screenSize.x + ",view wd: " + view.getWidth());
                return;
            }
            params.y = screenHt - viewht;

            // Width is clamped to the screen only when the container is wider; otherwise it stays
            // WRAP_CONTENT.
            if (view.getWidth() > screenSize.x) {
                params.width = screenSize.x;
            }

            int [] screenLocation = new int[2];
            view.getLocationOnScreen(screenLocation);
            try {

                // The window is only updated when the computed top differs from the current
                // on-screen top, so repeated calls with no change cause no relayout.
                if (params.y != screenLocation[1]) {
                    windowManager.updateViewLayout(view, params);
                    PolyProxy.unityLogi("banner ====>","updateWindowViewToBottom ok");
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            PolyProxy.unityLogi("banner ====>","updateWindowViewToBottom bottomFrameLayout: " + bottomFrameLayout);
            PolyProxy.unityLogi("banner ====>","updateWindowViewToBottom, params.y:" + params.y);
            PolyProxy.unityLogi("banner ====>","updateWindowViewToBottom, wd:" + screenSize.x + ",view wd: " + view.getWidth());
            PolyProxy.unityLogi("banner ====>","updateWindowViewToBottom, measureht:" + view.getHeight());
            PolyProxy.unityLogi("banner ====>","updateWindowViewToBottom, spositation[1]:" + screenLocation[1]);
        }

         PolyProxy.unityLogi("banner ====>","updateWindowViewToBottom, screenHt:" + screenSize.y + ", navht: " + navht);

        if (DebugConfig.isDebug()) {
            String placeid = null;
            Object tagid = view.getTag();
            if (tagid != null && tagid instanceof String) placeid = (String) tagid;

            int[] screenLocation = new int[2];
            view.getLocationOnScreen(screenLocation);
            AdLogger.logEvent(placeid, null, "updateBottomViewLayout(),screenHeight: " + screenSize.y + ", top: " + screenLocation[1], null);
        }
    }


    // Mark: Windows creating helper.

    private WindowManager.LayoutParams createWindowParams(int gravity) {
        // Params for a wrap-content translucent panel window above the activity. The flags keep
        // key focus with the activity, let touches outside the banner reach the windows behind it,
        // and place the window relative to the whole screen; callers override width and y.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        params.format = PixelFormat.TRANSLUCENT;

        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        params.gravity = gravity;
        return params;
    }


    // Mark: Inner Type.

    private BannerWrapper.WrapperCallback innerCallback = new BannerWrapper.WrapperCallback() {

        @Override
        public void onBannerClicked(BannerWrapper wrapper) {

            if (polyProxyCallback != null) {
                polyProxyCallback.onEvent(AdKeys.EVENT_BANNER_CLICKED, AdKeys.MSG_BANNER_CLICKED + wrapper.placeId, wrapper.placeId);
            }
        }

        @Override
        public void onBannerDisplayed(BannerWrapper wrapper) {

            if (wrapper.pendingAdd) {

                Object tagcpid;
                if (wrapper.bannerType == Banner_Layout_Top && topFrameLayout != null) {
                    // A hidden position keeps pendingAdd true and only re-hides a visible
                    // container, so the ad is attached later by showBanner(String, int), which
                    // clears the hidden flag and attaches pending wrappers.
                    if (isHideTopBanner) {
                        if (isVisibleOf(topFrameLayout)) {
                            hideBanner(Banner_Layout_Top, true);
                        }

                        PolyProxy.unityLogi("banner ====>","top banner is hidden, don't to show it, cpid:"
                                + wrapper.placeId);
                        return;
                    }

                    // The container must be tagged with this placement; an ad whose position now
                    // belongs to another placement stays pending until its own placement is shown
                    // again.
                    tagcpid = topFrameLayout.getTag();
                    if (tagcpid == null || !(tagcpid instanceof String)) {
                        PolyProxy.unityLogi("banner ====>","onBannerDisplayed not exist tag value at cpid:" + wrapper.placeId);
                        return;
                    }
                    if (!tagcpid.equals(wrapper.placeId)) {
                        PolyProxy.unityLogi("banner ====>","onBannerDisplayed don't addAdView tagid" + tagcpid + " unequals  cpid:" + wrapper.placeId);
                        return;
                    }

                    wrapper.pendingAdd = false;

                    addAdView(topFrameLayout, wrapper.getBannerView(), Banner_Layout_Top, wrapper.placeId);
                    updateWindowViewToTop(topFrameLayout, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                } else if (wrapper.bannerType == Banner_Layout_Bottom && bottomFrameLayout != null) {
                    if (isHideBottomBanner) {
                        if (isVisibleOf(bottomFrameLayout)){
                            hideBanner(Banner_Layout_Bottom, true);
                        }

                        PolyProxy.unityLogi("banner ====>","bottom banner is hidden, don't to show it, cpid:"
                                + wrapper.placeId);
                        return;
                    }

                    tagcpid = bottomFrameLayout.getTag();
                    if (tagcpid == null || !(tagcpid instanceof String)) {
                        PolyProxy.unityLogi("banner ====>","onBannerDisplayed not exist tag value at cpid:" + wrapper.placeId);
                        return;
                    }
                    if (!tagcpid.equals(wrapper.placeId)) {
                        PolyProxy.unityLogi("banner ====>","onBannerDisplayed don't addAdView tagid" + tagcpid + " unequals  cpid:" + wrapper.placeId);
                        return;
                    }
                    wrapper.pendingAdd = false;

                    addAdView(bottomFrameLayout, wrapper.getBannerView(), Banner_Layout_Bottom, wrapper.placeId);
                    updateWindowViewToBottom(bottomFrameLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                }

                // The displayed event is sent only when the view was attached here; every early
                // return, and a missing container, leave pendingAdd true and send nothing.
                if (polyProxyCallback != null && !wrapper.pendingAdd) {
                    polyProxyCallback.onEvent(AdKeys.EVENT_BANNER_DISPLAYED, AdKeys.MSG_BANNER_DISPLAYED + wrapper.placeId, wrapper.placeId);
                }

            }
        }

        @Override
        public boolean hasPlaceId(String cpPlaceId) {

            // Checked by BannerWrapper.onDisplayed, so display callbacks from removed or
            // never-registered placements are dropped.
            boolean exist = mWrappers != null && cpPlaceId != null && mWrappers.get(cpPlaceId) != null;

            PolyProxy.unityLogi("banner ====>","exist cpPlaceId:" + cpPlaceId + ",exist: " + exist);
            return exist;
        }
    };



    /**
     * Ad object for one placement that listens to its own events and carries the controller's
     * bookkeeping: placement id, position code, callback and the pending-add flag.
     */
    private static class BannerWrapper extends StandardBannerAd implements UPBannerAdListener {

        protected interface WrapperCallback {

            void onBannerClicked(BannerWrapper wrapper);

            void onBannerDisplayed(BannerWrapper wrapper);

            boolean hasPlaceId(String cpPlaceId);
        }

        String placeId;            // cp 广告位 id
        int bannerType;         // 布局  0：顶部  1：底部
        WrapperCallback callback;       // Receives click and display events.

        boolean pendingAdd; // Used to notify that the banner view has been loaded, but does not attach it to the parent view.

        public BannerWrapper(Context context, String avidPlacement) {
            super(context, avidPlacement);
            // Registers itself as the ad listener, so click and display events arrive in the
            // overrides below.
            setUpBannerAdListener(this);
        }

        @Override
        public void onClicked() {

            if (callback != null) {
                callback.onBannerClicked(this);
            }
        }

        @Override
        public void onDisplayed() {

            // Set before the callback, so the flag stays true and the view waits for a later
            // attach whenever the controller cannot attach it now or the placement is no longer
            // registered.
            pendingAdd = true;
            if (callback != null && callback.hasPlaceId(placeId)) {
                callback.onBannerDisplayed(this);
            }
        }
    }
}
