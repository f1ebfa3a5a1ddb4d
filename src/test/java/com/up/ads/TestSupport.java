/*
 * Test helpers built around Robolectric's main looper. resetSdk wipes the SDK's static state by
 * reflection before each test. startServer brings up a local config server and passes its address
 * to the SDK through a system property. The wait helpers run queued main-looper tasks while
 * checking a condition. idle and step move the looper clock forward for timed retries, while
 * waitFor runs only tasks already due and waits in real time for work on other threads.
 */
package com.up.ads;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collection;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.server.StandInAdServer;

/**
 * Shared by the tests: the stand-in server, a clean SDK state for each test (Robolectric keeps
 * static state between tests), and waits that run the main looper.
 */
public final class TestSupport {
    /** Classes whose singletons, flags and static collections each test starts without. */
    private static final String[] STATEFUL = {
            "com.up.ads.UPAdsSdk", "com.up.ads.config.AdConfigManager",
            "com.up.ads.manager.strategy.StrategyConfig", "com.up.ads.load.LoadManager",
            "com.up.ads.manager.parallel.ParallelLoader", "com.up.ads.parallel.ParallelRequestStrategy",
            "com.up.ads.unity.BannerController", "com.up.ads.unity.IconAdManager",
            "com.up.ads.unity.RewardVideoManager", "com.up.ads.wrapper.banner.UPGameEasyBannerWrapper",
            "com.up.ads.common.util.EventReporter", "com.up.ads.debug.DebugConfig",
            "com.up.ads.innerads.InnerAdsDownloader", "com.up.ads.lifecycle.ActivityLifecycleTracker"};

    private TestSupport() {
    }

    public static String sampleConfig() throws Exception {
        // Read relative to the working directory, so tests must run from the module root.
        return new String(Files.readAllBytes(Paths.get("stubs/sample_config.json")), StandardCharsets.UTF_8);
    }

    /** Starts the stand-in server on a free port and points the SDK at it. */
    public static StandInAdServer startServer(String configJson) throws Exception {
        StandInAdServer server = StandInAdServer.start(configJson, 0);
        System.setProperty("upads.server", server.baseUrl());
        return server;
    }

    public static void resetSdk() throws Exception {
        for (String name : STATEFUL) {
            Class<?> cls;
            try {
                cls = Class.forName(name);
            } catch (ClassNotFoundException e) {
                continue;
            }
            for (Field f : cls.getDeclaredFields()) {
                int mod = f.getModifiers();
                // Instance fields and synthetic fields are left alone.
                if (!Modifier.isStatic(mod) || f.isSynthetic()) {
                    continue;
                }
                f.setAccessible(true);
                Object value = f.get(null);
                // Collections are emptied in place, even final ones, except in
                // ActivityLifecycleTracker, whose collections keep their contents across tests.
                // Maps are always emptied.
                if (value instanceof Collection && !name.endsWith("ActivityLifecycleTracker")) {
                    ((Collection<?>) value).clear();
                } else if (value instanceof Map) {
                    ((Map<?, ?>) value).clear();
                } else if (!Modifier.isFinal(mod)) {
                    // Only non-final fields are reset. Booleans become false, and ints and longs
                    // become 0. Fields of the class's own type or of Context type become null,
                    // which drops singletons and stored contexts. Other types, such as strings,
                    // keep their values.
                    if (f.getType() == boolean.class) {
                        f.setBoolean(null, false);
                    } else if (f.getType() == long.class || f.getType() == int.class) {
                        f.set(null, f.getType() == long.class ? (Object) 0L : (Object) 0);
                    } else if (f.getType() == cls || f.getType().getName().equals("android.content.Context")) {
                        f.set(null, null);
                    }
                }
            }
        }
        // Set by name as well; getDeclaredField throws if the field is missing, so the reset fails
        // loudly.
        Field registered = Class.forName("com.up.ads.lifecycle.ActivityLifecycleTracker").getDeclaredField("registered");
        registered.setAccessible(true);
        registered.setBoolean(null, false);
        // Reporting is switched on for every test.
        com.up.ads.UpBaseSdk.setIsOpenReporting(true);
        // The strategies keep LoadManager in a static field of their own.
        Field manager = Class.forName("com.up.ads.parallel.ParallelRequestStrategy").getDeclaredField("adapterManager");
        manager.setAccessible(true);
        // Points the strategies' field at the instance getInstance returns after the loop, so both
        // refer to the same manager.
        manager.set(null, com.up.ads.load.LoadManager.getInstance());
    }

    public static void idle(long ms) {
        // Advances the looper clock by ms and runs every task that falls due in that span,
        // including tasks posted meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper in 10 ms steps until the condition holds: the ms it took, or -1. */
    public static long step(BooleanSupplier condition, long maxMs) throws InterruptedException {
        // Checks at 0, 10, 20 and so on, up to maxMs of looper time. With maxMs 25 it checks at 0,
        // 10 and 20, advances to 30 and returns -1. The result is looper time in 10 ms steps, not
        // real time.
        for (long t = 0; t <= maxMs; t += 10) {
            if (condition.getAsBoolean()) {
                return t;
            }
            idle(10);
            // A short real sleep lets threads off the looper make progress between steps.
            Thread.sleep(2);
        }
        return -1;
    }

    /**
     * Runs the main looper until the condition holds, without moving its clock; background work
     * gets real time.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.nanoTime() + timeoutMs * 1_000_000L;
        while (System.nanoTime() < end) {
            // idle runs only tasks already due and leaves the looper clock where it is, so delayed
            // tasks never fire here.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        // One last run and check after the deadline, so a condition met during the final sleep
        // still counts.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }
}
