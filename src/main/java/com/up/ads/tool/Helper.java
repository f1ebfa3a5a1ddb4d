/*
 * Thread helpers over AdUtils and MainThreadScheduler: a main-thread check, posts to the main
 * thread with or without delay, and a delayed run through MainThreadScheduler.execute.
 */
package com.up.ads.tool;

import com.up.ads.core.thread.MainThreadScheduler;
import com.up.ads.network.AdUtils;

public class Helper {

    public static boolean isUIThread() {
        return AdUtils.isMainThread();
    }

    /**
     * Always posts, even from the main thread, so each runnable gets its own main-thread turn.
     */
    public static void runOnMainThread(Runnable runnable) {
        MainThreadScheduler.post(runnable);
    }

    public static void runOnMainThread(Runnable runnable, long delayMs) {
        MainThreadScheduler.postDelayed(runnable, delayMs);
    }

    public static void runOnWorkThread(final Runnable runnable, final long delayMs) {
        // The delay is a sleep inside the executed task, so that thread is held for delayMs. An
        // interrupt ends the wait early and the runnable still runs.
        MainThreadScheduler.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delayMs);
                } catch (InterruptedException ignored) {
                }
                runnable.run();
            }
        });
    }
}
