/*
 * Holds one reward video ad for the current activity and forwards its events to an EventCallback.
 * The ad wrapper is created lazily by ensureVideoAd once setActivity has supplied an activity.
 * Until then loadVideo and showVideo do nothing and isReady2 returns false. Load results reach the
 * callback immediately. Playback events (display, click, reward, no reward, close) are queued and
 * delivered one per main-thread pass, only while the window has focus. onWindowFocusChanged opens
 * and closes that gate.
 */
package com.up.ads.unity;

import android.app.Activity;

import com.up.ads.core.thread.MainThreadScheduler;
import com.up.ads.debug.DebugConfig;
import com.up.ads.strings.AdKeys;
import com.up.ads.tool.Helper;
import com.up.ads.wrapper.video.RewardVideoAd;
import com.up.ads.wrapper.video.UPRewardVideoAdListener;
import com.up.ads.wrapper.video.UPRewardVideoLoadCallback;

import java.util.Vector;

public class RewardVideoManager {
    private static RewardVideoManager instance = null;
    private Activity activity;
    /**
     * One wrapper serves every placement; its placeId is overwritten on each showVideo.
     */
    private RewardVideoWrapper rewardVideo;
    private EventCallback callback;
    private RewardVideoWrapper.RewardVideoCallback videoCallback;
    /**
     * Built once by loadVideo and reused for every later load.
     */
    UPRewardVideoLoadCallback loadCallback;

    public static RewardVideoManager getInstance() {
        synchronized (RewardVideoManager.class) {
            if (instance == null) {
                instance = new RewardVideoManager();
            }
        }
        return instance;
    }

    /**
     * The wrapper listens to itself and forwards to videoCallback. Nothing is created while no
     * activity is set.
     */
    private void ensureVideoAd() {
        if (activity != null && rewardVideo == null) {
            rewardVideo = new RewardVideoWrapper(activity);
            rewardVideo.setUpVideoAdListener(rewardVideo);
            rewardVideo.listener = videoCallback;
        }
    }

    /**
     * The five playback events go through enqueueEvent; the two load results call the
     * EventCallback directly.
     */
    public RewardVideoManager() {
        videoCallback = new RewardVideoWrapper.RewardVideoCallback() {
            @Override
            public void onVideoClosed(RewardVideoWrapper wrapper) {
                if (RewardVideoManager.this.callback != null) {
                    // The event is queued only if a callback is set at this moment. Events that
                    // arrive with no callback are dropped, not saved for later.
                    enqueueEvent(AdKeys.VIDEO_CLOSED, AdKeys.VIDEO_CLOSED_MSG, wrapper.placeId);
                }
            }

            @Override
            public void onClicked(RewardVideoWrapper wrapper) {
                if (RewardVideoManager.this.callback != null) {
                    enqueueEvent(AdKeys.VIDEO_CLICKED, AdKeys.VIDEO_CLICKED_MSG, wrapper.placeId);
                }
            }

            @Override
            public void onDontReward(RewardVideoWrapper wrapper, String rewardName) {
                if (RewardVideoManager.this.callback != null) {
                    // The reward name is not forwarded; only the key, message and placement id
                    // are.
                    enqueueEvent(AdKeys.VIDEO_DONT_REWARD, AdKeys.VIDEO_DONT_REWARD_MSG, wrapper.placeId);
                }
            }

            @Override
            public void onDisplayed(RewardVideoWrapper wrapper) {
                if (RewardVideoManager.this.callback != null) {
                    enqueueEvent(AdKeys.VIDEO_DISPLAYED, AdKeys.VIDEO_DISPLAYED_MSG, wrapper.placeId);
                }
            }

            @Override
            public void onReward(RewardVideoWrapper wrapper) {
                if (RewardVideoManager.this.callback != null) {
                    enqueueEvent(AdKeys.VIDEO_REWARD, AdKeys.VIDEO_REWARD_MSG, wrapper.placeId);
                }
            }

            @Override
            public void onLoadFailed2(RewardVideoWrapper wrapper) {
                if (RewardVideoManager.this.callback != null) {
                    RewardVideoManager.this.callback.onEvent(AdKeys.VIDEO_LOAD_FAILED, AdKeys.VIDEO_LOAD_FAILED_MSG, wrapper.placeId);
                }
            }

            @Override
            public void onLoadSuccessed2(RewardVideoWrapper wrapper) {
                if (RewardVideoManager.this.callback != null) {
                    RewardVideoManager.this.callback.onEvent(AdKeys.VIDEO_LOAD_SUCCESS, AdKeys.VIDEO_LOAD_SUCCESS_MSG, wrapper.placeId);
                }
            }
        };
    }

    protected void setActivity(Activity activity) {
        this.activity = activity;
    }

    protected void setCallback(EventCallback callback) {
        this.callback = callback;
    }

    protected void loadVideo() {
        if (activity == null) {
            return;
        }
        // Since activity is non-null here, ensureVideoAd has set rewardVideo before load is called
        // below.
        if (loadCallback == null) {
            if (rewardVideo == null) {
                ensureVideoAd();
            }
            loadCallback = new UPRewardVideoLoadCallback() {
                @Override
                public void onLoadFailed() {
                    // Reads the field when the result arrives, so it reports against whichever
                    // wrapper is current then.
                    if (RewardVideoManager.this.rewardVideo != null) {
                        RewardVideoManager.this.videoCallback.onLoadFailed2(RewardVideoManager.this.rewardVideo);
                    }
                }

                @Override
                public void onLoadSuccessed() {
                    if (RewardVideoManager.this.rewardVideo != null) {
                        RewardVideoManager.this.videoCallback.onLoadSuccessed2(RewardVideoManager.this.rewardVideo);
                    }
                }
            };
        }
        rewardVideo.load(loadCallback);
    }

    protected boolean isReady2() {
        if (activity == null) {
            return false;
        }
        if (rewardVideo == null) {
            ensureVideoAd();
        }
        boolean ret = false;
        // Creating the wrapper here lets a readiness check work before any loadVideo call.
        if (rewardVideo != null) {
            ret = rewardVideo.isReady();
        }
        return ret;
    }

    protected void reportShowDid(String message) {
        // The report methods do nothing until some earlier call has created the wrapper.
        if (rewardVideo != null) {
            rewardVideo.reportPluginShowDid(message);
        }
    }

    protected void reportRewardGiven(String message) {
        if (rewardVideo != null) {
            rewardVideo.reportRDRewardGiven(message);
        }
    }

    protected void reportRewardCancel(String message) {
        if (rewardVideo != null) {
            rewardVideo.reportRDRewardCancel(message);
        }
    }

    protected void reportRewardClick(String message) {
        if (rewardVideo != null) {
            rewardVideo.reportRDRewardClick(message);
        }
    }

    protected void reportRewardClose(String message) {
        if (rewardVideo != null) {
            rewardVideo.reportRDRewardClose(message);
        }
    }

    protected void showVideo(String cpPlaceId) {
        if (activity == null) {
            return;
        }
        if (rewardVideo == null) {
            ensureVideoAd();
        }
        if (callback != null) {
            // The show request is reported right away, before the delayed show runs.
            callback.onEvent(AdKeys.VIDEO_SHOW_REQUEST, "", cpPlaceId);
        }
        // Stored on the shared wrapper so later events carry this id. Two calls within the 50 ms
        // delay, first "a" then "b", leave "b" stored, so both delayed runs show "b".
        rewardVideo.placeId = cpPlaceId;
        // Showing waits 50 ms on the main thread.
        MainThreadScheduler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rewardVideo.show(rewardVideo.placeId);
                if (DebugConfig.isDebug()) {
                    rewardVideo.reportPluginShow("will show reward ad from plugin.");
                }
            }
        }, 50L);

    }

    private static class RewardVideoWrapper extends RewardVideoAd implements UPRewardVideoAdListener {
        protected interface RewardVideoCallback {

            void onVideoClosed(RewardVideoWrapper wrapper);

            void onReward(RewardVideoWrapper wrapper);

            void onClicked(RewardVideoWrapper wrapper);

            void onDontReward(RewardVideoWrapper wrapper, String name);

            void onDisplayed(RewardVideoWrapper wrapper);

            void onLoadFailed2(RewardVideoWrapper wrapper);

            void onLoadSuccessed2(RewardVideoWrapper wrapper);
        }

        RewardVideoCallback listener;
        boolean displayed;
        String placeId;

        public RewardVideoWrapper(Activity activity) {
            super(activity);
        }


        @Override
        public void onVideoAdClicked() {
            if (listener != null) {
                listener.onClicked(this);
            }
        }

        @Override
        public void onVideoAdClosed() {
            if (listener != null) {
                listener.onVideoClosed(this);
            }
        }

        @Override
        public void onVideoAdDisplayed() {
            // Set before the listener is called.
            displayed = true;
            if (listener != null) {
                listener.onDisplayed(this);
            }
        }

        @Override
        public void onVideoAdReward() {
            if (listener != null) {
                listener.onReward(this);
            }
        }

        @Override
        public void onVideoAdDontReward(String rewardName) {
            if (listener != null) {
                listener.onDontReward(this, rewardName);
            }
        }
    }

    /**
     * Starts as true, so events dispatch before any focus change is reported.
     */
    private boolean focused = true;
    /**
     * Events are queued first in, first out in a synchronized Vector shared by the scheduling and
     * dispatch paths.
     */
    private Vector<RewardEvent> eventQueue = new Vector<>(12);
    /**
     * Delivers one event per run and posts itself again while events remain. It stops when focus
     * is lost or the callback is null, and the rest stay queued for the next focus gain.
     */
    private Runnable dispatchRunnable = new Runnable() {
        @Override
        public void run() {
            if (RewardVideoManager.this.focused && RewardVideoManager.this.eventQueue.size() > 0 && RewardVideoManager.this.callback != null) {
                RewardEvent message = RewardVideoManager.this.eventQueue.remove(0);
                RewardVideoManager.this.callback.onEvent(message.eventName, message.detail, message.placeId);
                if (RewardVideoManager.this.eventQueue.size() > 0) {
                    Helper.runOnMainThread(this);
                }
            }
        }
    };

    protected void onWindowFocusChanged(boolean focused) {
        this.focused = focused;
        // Regaining focus with a non-empty queue starts delivery after 100 ms.
        if (this.focused && this.callback != null && this.eventQueue.size() > 0) {
            scheduleDispatch(100);
        }
    }

    private void scheduleDispatch(int delay) {
        // Waits on a work thread for the given delay. It then hands dispatchRunnable to the main
        // thread only if focus is still held and the queue is not empty.
        Helper.runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                if (RewardVideoManager.this.focused && RewardVideoManager.this.eventQueue.size() > 0) {
                    Helper.runOnMainThread(dispatchRunnable);
                }
            }
        }, delay);
    }

    private class RewardEvent {
        String eventName;
        String detail;
        String placeId;
    }

    /**
     * Each enqueue while focused schedules its own dispatch. For three quick events, the first
     * dispatch may drain all three through its reposts; the other two scheduled runs then find the
     * queue empty and do nothing.
     */
    private void enqueueEvent(String eventName, String detail, String placeId) {
        RewardEvent message = new RewardEvent();
        message.eventName = eventName;
        message.detail = detail;
        message.placeId = placeId;
        eventQueue.add(message);
        if (this.focused) {
            scheduleDispatch(50);
        }
    }
}
