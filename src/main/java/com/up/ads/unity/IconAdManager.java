/*
 * Keeps one icon ad per placement id and shows each as a small panel window over the current
 * activity. showIcon builds or reuses a wrapper that holds a frame plus a position and size in
 * pixels, then starts a load. A successful load reports through the shared callback and goes
 * straight to displayIcon, which fills the frame on the UI thread and adds it to the window
 * manager once. hideIcon takes the content and the window view away on the main thread. The
 * activity is held weakly and must be set first; without it every public step returns early.
 */
package com.up.ads.unity;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.up.ads.core.thread.MainThreadScheduler;
import com.up.ads.network.AdUtils;
import com.up.ads.strings.AdKeys;
import com.up.ads.wrapper.icon.IconAd;
import com.up.ads.wrapper.icon.UPIconAdListener;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IconAdManager {
    /**
     * Singleton, created lazily by getInstance.
     */
    private static IconAdManager instance = null;
    /**
     * Held weakly so this long-lived singleton does not keep a finished activity alive; each
     * method that touches windows checks get() for null first.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Placement id to wrapper. It is null until the first showIcon and is set back to null when
     * setActivity switches activities.
     */
    private Map<String, IconAdWrapper> icons;
    private EventCallback callback;

    /**
     * One callback shared by every wrapper. Each event forwards its key, a message with the
     * placement id appended, and the id itself.
     */
    private IconAdWrapper.IconAdCallback iconAdCallback = new IconAdWrapper.IconAdCallback() {
        @Override
        public void onIconLoaded(final IconAdWrapper wrapper) {
            if (IconAdManager.this.callback != null) {
                IconAdManager.this.callback.onEvent(AdKeys.ICON_LOAD_SUCCESS, AdKeys.ICON_LOAD_SUCCESS_MSG + wrapper.placeId, wrapper.placeId);
            }
            // Loading and showing are one step here: a successful load leads directly to display.
            IconAdManager.this.displayIcon(wrapper);
        }

        @Override
        public void onIconLoadFailed(final IconAdWrapper wrapper) {
            if (IconAdManager.this.callback != null) {
                IconAdManager.this.callback.onEvent(AdKeys.ICON_LOAD_FAILED, AdKeys.ICON_LOAD_FAILED_MSG + wrapper.placeId, wrapper.placeId);
            }
        }

        @Override
        public void onIconDisplayed(final IconAdWrapper wrapper) {
            if (IconAdManager.this.callback != null) {
                IconAdManager.this.callback.onEvent(AdKeys.ICON_DISPLAYED, AdKeys.ICON_DISPLAYED_MSG + wrapper.placeId, wrapper.placeId);
            }
        }

        @Override
        public void onIconClicked(final IconAdWrapper wrapper) {
            if (IconAdManager.this.callback != null) {
                IconAdManager.this.callback.onEvent(AdKeys.ICON_CLICKED, AdKeys.ICON_CLICKED_MSG + wrapper.placeId, wrapper.placeId);
            }
        }

        @Override
        public boolean hasIcon(String adId) {
            // Lets a wrapper ask whether its placement is still registered. After setActivity
            // drops the map, this returns false for every id.
            return IconAdManager.this.icons != null && adId != null && IconAdManager.this.icons.get(adId) != null;
        }
    };

    /**
     * Creation happens under the class lock, so concurrent first calls build only one instance.
     */
    protected static IconAdManager getInstance() {
        synchronized (IconAdManager.class) {
            if (instance == null) {
                instance = new IconAdManager();
            }
        }
        return instance;
    }

    /**
     * A different activity takes the icons of the old one off their windows and drops their
     * wrappers, whose loads still under way then report nothing, so the next showIcon builds them
     * for the new activity.
     */
    protected void setActivity(Activity activity) {
        if (activityRef != null) {
            if (activityRef.get() != activity && icons != null) {
                for (String cpPlaceId : icons.keySet()) {
                    // hideIcon reads the wrapper from the map before it posts its work, so the map
                    // can be nulled right after this loop.
                    hideIcon(cpPlaceId);
                    icons.get(cpPlaceId).listener = null;
                }
                icons = null;
            }
            activityRef.clear();
        }
        activityRef = new WeakReference<>(activity);
    }

    protected void setCallback(EventCallback callback) {
        this.callback = callback;
    }

    protected void showIcon(int x, int y, int w, int h, int rotation, String cpPlaceId) {
        // Without a live activity there is nothing to attach a window to, so the request is
        // dropped.
        if (activityRef == null || activityRef.get() == null) {
            return;
        }
        IconAdWrapper iconWrapper = null;
        if (icons == null) {
            icons = new ConcurrentHashMap<>(4);
        }
        // Lookup and insertion both lock the map.
        synchronized (icons) {
            if (icons.containsKey(cpPlaceId)) {
                iconWrapper = icons.get(cpPlaceId);
            }
        }

        // Only a new wrapper takes x, y, w, h and rotation. A later call for the same id reloads
        // the existing wrapper and ignores the new values, so its position and size stay as first
        // given.
        if (iconWrapper == null) {
            iconWrapper = new IconAdWrapper(activityRef.get());
            FrameLayout frameLayout = new FrameLayout(activityRef.get());
            FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(iconWrapper.width, iconWrapper.height);
            frameLayout.setLayoutParams(frameLayoutParams);
            iconWrapper.frameLayout = frameLayout;
            iconWrapper.placeId = cpPlaceId;
            iconWrapper.listener = iconAdCallback;
            // The values passed in are dp; the stored values are pixels, and createLayoutParams
            // uses them directly.
            iconWrapper.posX = AdUtils.dpToPx(x);
            iconWrapper.posY = AdUtils.dpToPx(y);
            iconWrapper.width = AdUtils.dpToPx(w);
            iconWrapper.height = AdUtils.dpToPx(h);
            iconWrapper.rotationAngle = rotation;
            synchronized (icons) {
                icons.put(cpPlaceId, iconWrapper);
            }
        }

        // Runs for both new and reused wrappers, so each showIcon triggers a fresh load and, on
        // success, a redisplay.
        iconWrapper.loadIconAd();

    }

    private void displayIcon(final IconAdWrapper iconWrapper) {
        if (activityRef == null || activityRef.get() == null) {
            return;
        }
        Activity gameActivity = activityRef.get();
        // Changes to views and windows are made on the UI thread.
        gameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Clears the previous content so a repeated display does not stack views in
                    // the frame.
                    iconWrapper.frameLayout.removeAllViews();
                    iconWrapper.showIconAd(iconWrapper.frameLayout, iconWrapper.rotationAngle);
                    // A frame still on its window from an earlier show only gets the new content.
                    if (iconWrapper.frameLayout.getParent() == null) {
                        addToWindow(iconWrapper);
                    }
                } catch (Throwable e) {
                    // Any error while showing is reported as a load failure, so the event callback
                    // receives ICON_LOAD_FAILED for this placement.
                    iconWrapper.onLoadFailed();
                    e.printStackTrace();
                }
            }
        });
    }

    private void addToWindow(IconAdWrapper wrapper) {
        if (activityRef == null || activityRef.get() == null) {
            return;
        }
        WindowManager windowManager = (WindowManager) activityRef.get().getSystemService(Context.WINDOW_SERVICE);
        // With top-left gravity, posX and posY are offsets from the top-left corner.
        WindowManager.LayoutParams layoutParams = createLayoutParams(wrapper, Gravity.LEFT | Gravity.TOP);
        windowManager.addView(wrapper.frameLayout, layoutParams);
    }

    private WindowManager.LayoutParams createLayoutParams(IconAdWrapper wrapper, int gravity) {
        WindowManager.LayoutParams result = new WindowManager.LayoutParams();
        result.gravity = gravity;
        result.x = wrapper.posX;
        result.y = wrapper.posY;
        result.width = wrapper.width;
        result.height = wrapper.height;
        // A panel window sits over the activity's window. FLAG_NOT_FOCUSABLE keeps key input with
        // the activity, FLAG_NOT_TOUCH_MODAL lets touches outside the frame reach windows behind
        // it, and FLAG_LAYOUT_IN_SCREEN measures the position from the full screen.
        result.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        result.format = PixelFormat.TRANSLUCENT;
        result.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        return result;
    }

    /**
     * The wrapper stays in the map after hiding, so the next showIcon for this id reuses it with
     * its original layout.
     */
    protected void hideIcon(String cpPlaceId) {
        if (activityRef == null || activityRef.get() == null || icons == null) {
            return;
        }
        final IconAdWrapper wrapper = icons.get(cpPlaceId);
        if (wrapper == null) {
            return;
        }
        // The removal is posted to the main thread so it matches displayIcon, which adds the view
        // on the UI thread.
        MainThreadScheduler.post(new Runnable() {
            @Override
            public void run() {
                wrapper.removeIconAd(wrapper.frameLayout);
                // A frame not on a window (not loaded yet, or hidden already) has nothing to remove.
                if (wrapper.frameLayout.getParent() != null) {
                    WindowManager windowManager = (WindowManager) activityRef.get().getSystemService(Context.WINDOW_SERVICE);
                    windowManager.removeView(wrapper.frameLayout);
                }
            }
        });
    }

    /**
     * An IconAd that registers itself as its own listener and forwards each SDK event to the
     * manager's callback, passing itself along. Its fields carry the layout state that showIcon
     * sets.
     */
    private static class IconAdWrapper extends IconAd implements UPIconAdListener {
        FrameLayout frameLayout;
        int posX;
        int posY;
        int width;
        int height;
        int rotationAngle;

        protected interface IconAdCallback {
            void onIconLoaded(IconAdWrapper wrapper);

            void onIconLoadFailed(IconAdWrapper wrapper);

            void onIconDisplayed(IconAdWrapper wrapper);

            boolean hasIcon(String adId);

            void onIconClicked(IconAdWrapper wrapper);
        }

        IconAdCallback listener;
        String placeId;

        public IconAdWrapper(Context context) {
            super(context);
            // Without this registration the overrides below would never be called.
            setUpIconAdListener(this);
        }


        @Override
        public void onLoadSuccessed() {
            if (listener != null) {
                listener.onIconLoaded(this);
            }
        }

        @Override
        public void onLoadFailed() {
            if (listener != null) {
                listener.onIconLoadFailed(this);
            }
        }

        @Override
        public void onClicked() {
            if (listener != null) {
                listener.onIconClicked(this);
            }
        }

        @Override
        public void onDisplayed() {
            // Displayed events are reported only while the placement is still in the manager's
            // map.
            if (listener != null && listener.hasIcon(placeId)) { // 是否需要取消显示
                listener.onIconDisplayed(this);
            }
        }
    }
}
