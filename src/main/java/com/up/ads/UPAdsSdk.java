/*
 * Starts the SDK once per process: it keeps the application context and the start time, starts
 * config loading, and, when the kept context is an Application, reloads a stale config whenever an
 * activity resumes.
 */
package com.up.ads;

import android.app.Application;
import android.content.Context;

import com.up.ads.config.AdConfigManager;
import com.up.ads.lifecycle.ActivityLifecycleTracker;

/**
 * The SDK's start: a game calls {@link #init(Context)} once, before any ad call.
 */
public class UPAdsSdk {
    public static String TAG = "UPAdsSdk";
    public static String KEY_ADS_ABTEST_DISABLE = "ads_abtest_disable";

    private static Context context;
    private static long initTimestamp;
    private static volatile boolean inited;

    public static void init(Context ctx) {
        // Later calls return at once, keeping the first context and timestamp.
        if (inited) {
            return;
        }
        // The application context is preferred so a passed Activity is not held in a static field;
        // ctx is kept only when that context is null.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        initTimestamp = System.currentTimeMillis();
        AdConfigManager.getInstance().startInit();
        AdConfigManager.getInstance().checkForeignStatus();
        if (context instanceof Application) {
            ActivityLifecycleTracker.register((Application) context);
            ActivityLifecycleTracker.addListener(new ActivityLifecycleTracker.ResumeListener() {
                @Override
                public void onResumed(String activityName) {
                    AdConfigManager.getInstance().reloadIfStale();
                }
            });
        }
        inited = true;
    }

    public static Context getContext() {
        return context;
    }

    public static long getInitTimestamp() {
        return initTimestamp;
    }

    public static boolean isInited() {
        return inited;
    }
}
