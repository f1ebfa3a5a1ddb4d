/*
 * Exercises public helpers around the SDK. It covers which ad network SDKs are present and their
 * versions, and notch detection per API level and manufacturer. It also covers the lifecycle
 * tracker with its reload of stale ads on resume, and the background monitor with its home-key
 * exception. The rest covers unit conversion and month counts, placement id building per network
 * and the loader factory. Each test starts from a reset SDK and a fresh local server, though only
 * some tests call init.
 */
package com.up.ads.network;

import static com.up.ads.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.up.ads.TestSupport;
import com.up.ads.UPAdsSdk;
import com.up.ads.adtype.AdLoaderFactory;
import com.up.ads.adtype.AdType;
import com.up.ads.adtype.AdUnitInfo;
import com.up.ads.config.AdConfigManager;
import com.up.ads.lifecycle.ActivityLifecycleTracker;
import com.up.ads.lifecycle.BackgroundMonitor;
import com.up.ads.mediation.interstitial.AdInterstitialLoader;
import com.up.ads.mediation.rewardvideo.AdRewardVideoLoader;
import com.up.ads.unity.NotchHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import standin.server.StandInAdServer;

@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {
    private Application app;
    private StandInAdServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.startServer(TestSupport.sampleConfig());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void networkSupportReportsPresentAndAbsentSdks() {
        // unity and admob_reward_interstitial report versions. vungle and facebook give N/A, and
        // admob_new and unknown are not configured.
        assertTrue(NetworkSupport.isNetworkConfigured("unity"));
        assertEquals("ver. 4.9.2", NetworkSupport.getSdkVersion(app, "unity"));
        assertEquals("ver. 22.6.0", NetworkSupport.getSdkVersion(app, "admob_reward_interstitial"));
        assertFalse(NetworkSupport.isNetworkConfigured("admob_new"));
        assertEquals("N/A", NetworkSupport.getSdkVersion(app, "vungle"));
        assertEquals("N/A", NetworkSupport.getSdkVersion(app, "facebook"));
        assertFalse(NetworkSupport.isNetworkConfigured("unknown"));
    }

    @Test
    public void notchHelperChecksCutoutsAndManufacturerBranches() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric's default display has no cutout, and any detect call marks the helper as
        // initialized.
        assertFalse(NotchHelper.detectNotch(activity));
        assertTrue(NotchHelper.isInitialized());

        // API 27 with the OPPO manufacturer and the OPPO notch feature counts as a notch, with
        // height 80. The same setup with an empty manufacturer does not, so the feature alone is
        // not enough.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "OPPO");
        shadowOf(app.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        assertTrue(NotchHelper.detectNotch(activity));
        assertEquals(80, NotchHelper.getNotchHeight());
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "");
        assertFalse(NotchHelper.detectNotch(activity));
    }

    @Test
    public void aResumeReachesListenersAndTheStartReloadsStaleAds() throws Exception {
        final List<String> resumed = new ArrayList<>();
        // Added before init; resetSdk never empties the tracker's collections.
        ActivityLifecycleTracker.addListener(resumed::add);
        UPAdsSdk.init(app);
        // The wait's result is not asserted, so lastReloadTime is read in whatever state the
        // preload reached.
        TestSupport.waitFor(() -> AdConfigManager.getInstance().preloaded, 5000);
        Field last = AdConfigManager.class.getDeclaredField("lastReloadTime");
        last.setAccessible(true);
        long preloadTime = last.getLong(AdConfigManager.getInstance());

        // Just over 300000 ms of looper time, so the next counted resume finds the ads stale.
        idle(300001);
        Field ignored = ActivityLifecycleTracker.class.getDeclaredField("ignoredNames");
        ignored.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<String> ignoredNames = (List<String>) ignored.get(null);
        // A name in ignoredNames neither reaches the listeners nor triggers a reload, so only the
        // plain Activity's resume is heard.
        ignoredNames.add("android.app.ListActivity"); // an ad screen
        Robolectric.buildActivity(android.app.ListActivity.class).setup();
        ignoredNames.remove("android.app.ListActivity");
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(List.of("android.app.Activity"), resumed);
        // A changed lastReloadTime shows that the resume triggered a reload.
        assertNotEquals(preloadTime, last.getLong(AdConfigManager.getInstance()));
    }

    @Test
    public void backgroundMoveIsReportedUnlessTheHomeKeyCameClose() throws Exception {
        UPAdsSdk.init(app);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        final List<Long> moves = new ArrayList<>();
        BackgroundMonitor.start(moves::add);
        // 400 is RunningAppProcessInfo.IMPORTANCE_BACKGROUND and 100 is IMPORTANCE_FOREGROUND. The
        // move is reported after 500 ms but within 1500 ms of going to the background.
        setImportance(am, 400);
        idle(500);
        assertTrue(moves.isEmpty());
        idle(1000);
        assertEquals(1, moves.size());

        setImportance(am, 100);
        idle(500);
        setImportance(am, 400);
        // A homekey close-dialogs broadcast right after returning to the background keeps the move
        // unreported for at least 3 s.
        Intent home = new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS").putExtra("reason", "homekey");
        app.sendBroadcast(home);
        idle(3000);
        assertEquals(1, moves.size());
        BackgroundMonitor.stop();
    }

    private static void setImportance(ActivityManager am, int importance) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        // A single process entry under the app's package name with the given importance.
        info.processName = RuntimeEnvironment.getApplication().getPackageName();
        info.importance = importance;
        shadowOf(am).setProcesses(Collections.singletonList(info));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void adUtilsConvertAndCount() throws Exception {
        UPAdsSdk.init(app);
        assertEquals(100, AdUtils.dpToPx(50));
        // The test body runs on Robolectric's main thread, while a fresh thread reports false.
        assertTrue(AdUtils.isMainThread());
        final boolean[] main = {true};
        Thread t = new Thread(() -> main[0] = AdUtils.isMainThread());
        t.start();
        t.join();
        assertFalse(main[0]);
        Calendar lastMonth = Calendar.getInstance();
        // A date fourteen months back gives 14, and null gives 0.
        lastMonth.add(Calendar.MONTH, -14);
        assertEquals(14, AdUtils.monthsSince(lastMonth.getTime()));
        assertEquals(0, AdUtils.monthsSince(null));
    }

    @Test
    public void placementIdsFollowEachNetworkBranch() {
        // The fixture has placementId p1, instanceId i1, appId a1 and index 7. So admob
        // interstitials use placementId, unity uses instanceId, maio uses appId and nend uses the
        // index. admob rewards, playableads and banners ignore these ids.
        assertEquals("admob_p1", unit(AdType.INTERSTITIAL, "admob").buildPlacementId());
        assertEquals("unity_i1", unit(AdType.INTERSTITIAL, "unity").buildPlacementId());
        assertEquals("maio_a1", unit(AdType.REWARDVIDEO, "maio").buildPlacementId());
        assertEquals("nend_7", unit(AdType.REWARDVIDEO, "nend").buildPlacementId());
        assertEquals("admob_reward_video", unit(AdType.REWARDVIDEO, "admob").buildPlacementId());
        assertEquals("playableads", unit(AdType.REWARDVIDEO, "playableads").buildPlacementId());
        assertEquals("admob", unit(AdType.BANNER, "admob").buildPlacementId());
        AdUnitInfo iron = unit(AdType.INTERSTITIAL, "ironsource_reward_interstitial");
        iron.instanceId = "";
        // An empty ironsource instanceId becomes 0, and the id is built from the shorter prefix
        // ironsource_r.
        assertEquals("ironsource_r_0", iron.buildPlacementId());
        assertEquals("0", iron.instanceId);

        AdUnitInfo other = unit(AdType.INTERSTITIAL, "admob");
        other.appId = "different";
        // equals ignores appId but compares placementId.
        assertTrue(unit(AdType.INTERSTITIAL, "admob").equals(other));
        other.placementId = "p2";
        assertFalse(unit(AdType.INTERSTITIAL, "admob").equals(other));
    }

    private static AdUnitInfo unit(AdType type, String network) {
        AdUnitInfo info = new AdUnitInfo(type);
        info.networkName = network;
        info.placementId = "p1";
        info.instanceId = "i1";
        info.appId = "a1";
        info.index = 7;
        return info;
    }

    @Test
    public void loaderFactoryHasLoadersOnlyForFullScreenTypes() {
        // Only full-screen types have loaders; banner and null give null.
        assertTrue(AdLoaderFactory.create(AdType.INTERSTITIAL) instanceof AdInterstitialLoader);
        assertTrue(AdLoaderFactory.create(AdType.REWARDVIDEO) instanceof AdRewardVideoLoader);
        assertNull(AdLoaderFactory.create(AdType.BANNER));
        assertNull(AdLoaderFactory.create(null));
    }
}
