/*
 * Static scheduling helpers over one main-looper Handler and one cached thread pool. Main-thread
 * work is queued through post, postDelayed or postFront. cancel removes queued entries of the same
 * Runnable instance, so a caller must keep the instance it posted in order to cancel it.
 */
package com.up.ads.core.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * post, postDelayed, postFront and cancel act on the main looper; execute runs on a background
 * pool, where blocking network calls belong.
 */
public class MainThreadScheduler {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A cached pool starts threads as needed and reuses idle ones, so concurrent execute calls
     * never wait for one another.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void post(Runnable runnable) {
        handler.post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMs) {
        handler.postDelayed(runnable, delayMs);
    }

    public static void postFront(Runnable runnable) {
        // Runs ahead of every message already queued, including those whose time has already
        // passed.
        handler.postAtFrontOfQueue(runnable);
    }

    public static void cancel(Runnable runnable) {
        // A null runnable is ignored.
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }
    }

    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    public static boolean isClassPresent(String className) {
        // Class.forName also initializes the class; any Throwable, including an error from static
        // initialization, counts as absent.
        try {
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * The key the embedded config is encoded with: the SDK's own package name.
     */
    public static String getDecodeKey(Context context) {
        return MainThreadScheduler.class.getPackage().getName();
    }
}
