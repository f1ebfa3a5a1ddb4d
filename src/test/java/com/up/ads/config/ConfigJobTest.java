/*
 * Drives the config fetch end to end against a local server, with UPAdsSdk.init triggering the
 * download. The tests check the parsed sections and the cache file, and the version check on later
 * starts. They also cover the fallback to the embedded config with its retry schedule, the refetch
 * once connectivity returns, and the retry settings read from the config. Each test begins from a
 * reset SDK and a fresh server on the sample config. Requests are counted by path to see which
 * fetches happened, and the looper clock is moved forward to fire timed retries.
 */
package com.up.ads.config;

import static com.up.ads.TestSupport.idle;
import static com.up.ads.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.up.ads.TestSupport;
import com.up.ads.UPAdsSdk;
import com.up.ads.manager.strategy.StrategyConfig;
import com.up.ads.strings.AdKeys;
import com.up.ads.tool.utils.StringUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import standin.server.StandInAdServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigJobTest {
    private Application app;
    private StandInAdServer server;

    @Before
    public void setUp() throws Exception {
        // The reset comes first so no state from an earlier test survives. The server starts
        // before any init so the SDK gets its address.
        TestSupport.resetSdk();
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.startServer(TestSupport.sampleConfig());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private AdConfigManager manager() {
        return AdConfigManager.getInstance();
    }

    private long count(String prefix) {
        // Counts over a copy of the recorded paths, so requests recorded meanwhile don't disturb
        // the stream.
        return new ArrayList<>(server.requests()).stream().filter(p -> p.startsWith(prefix)).count();
    }

    private void start() throws Exception {
        UPAdsSdk.init(app);
        // Waits up to 10 s of real time and fails the test if the config is never parsed.
        assertTrue(waitFor(() -> manager().configParsed, 10000));
    }

    @Test
    public void firstStartFetchesCachesAndParsesEverySection() throws Exception {
        start();
        // Each section of the sample config appears under its type_placement key.
        assertNotNull(manager().getBannerConfig("BANNER_banner_top"));
        assertNotNull(manager().getBannerConfig("RECTANGLE_rect_main"));
        assertEquals(2, manager().getInterstitialConfig("INTERSTITIAL_inter_main").getAffInfos().size());
        assertEquals(2, manager().getVideoConfig("REWARDVIDEO_" + AdKeys.KEY_REWARDVIDEO).getAffInfos().size());
        assertEquals(1, StrategyConfig.getInstance().getIconAds().size());
        assertEquals("1.0", StrategyConfig.getInstance().getLocalVersion());
        assertFalse(AdConfigManager.localConfigFallback);
        // The fetched config was also written to the local cache file.
        assertFalse(StringUtils.getStringFromFile(app, AdKeys.LOCAL_CONFIG_FILE).isEmpty());
        assertTrue(waitFor(() -> server.events().stream()
                .anyMatch(e -> AdKeys.EVENT_CONFIG_SUCCESS.equals(e.get("event"))), 8000));
        // isReady is checked only after initialize.
        manager().initialize(app);
        assertTrue(manager().isReady());
    }

    @Test
    public void laterStartReadsCacheAndRefetchesOnlyOnANewVersion() throws Exception {
        start();
        // The second start has fresh state, but the cache file from the first start is still in
        // place.
        TestSupport.resetSdk();
        start();
        assertNotNull(manager().getBannerConfig("BANNER_banner_top"));
        // The second start asks /version once. The idle below gives a refetch the chance to
        // happen, and /config staying at 1 shows an unchanged version is not fetched again.
        assertTrue(waitFor(() -> count("/version") == 1, 8000));
        idle(100);
        assertEquals(1, count("/config"));

        // Bumping the version makes the next start fetch /config again, so the count becomes 2.
        JSONObject changed = new JSONObject(TestSupport.sampleConfig()).put(AdKeys.KEY_VERSION, "2.0");
        server.setConfig(changed.toString());
        TestSupport.resetSdk();
        UPAdsSdk.init(app);
        assertTrue(waitFor(() -> "2.0".equals(StrategyConfig.getInstance().getLocalVersion()), 10000));
        assertEquals(2, count("/config"));
    }

    @Test
    public void failingServerFallsBackToEmbeddedConfigAndRetriesThreeTimes() throws Exception {
        // Every request fails from the start, so the SDK falls back to its embedded config.
        server.setFailing(true);
        start();
        assertTrue(AdConfigManager.localConfigFallback);
        // The embedded config supplies the default placement and the DEBUG_SUFFIX video key.
        assertNotNull(manager().getBannerConfig("BANNER_" + AdKeys.DEFAULT_PLACEMENT));
        assertNotNull(manager().getVideoConfig("REWARDVIDEO_" + AdKeys.DEBUG_SUFFIX));
        assertEquals(1, count("/config"));
        // Retries come after 1, 4 and 16 s. For each one, the real sleep lets the failing request
        // post its retry. A count still at i+1 ten ms before the wait ends shows the retry is not
        // early, and the last 10 ms make it due. For example, with i=1 there are two requests
        // after 3990 ms and three after 4000 ms.
        long[] waits = {1000, 4000, 16000};
        for (int i = 0; i < waits.length; i++) {
            Thread.sleep(300); // the failure path posts the next retry from the request thread
            idle(waits[i] - 10);
            assertEquals(i + 1, count("/config"));
            idle(10);
            final int expected = i + 2;
            assertTrue(waitFor(() -> count("/config") == expected, 8000));
        }
        // Two more minutes bring no fifth request: the first attempt plus three retries makes four
        // in all.
        idle(120000);
        Thread.sleep(200);
        assertEquals(4, count("/config"));
        manager().initialize(app);
        // A start that fell back is not reported ready.
        assertFalse(manager().isReady());
    }

    @Test
    public void versionChecksGoOnAfterFourFailures() throws Exception {
        start();
        server.setFailing(true);
        idle(3600000); // the config's ttl: the refresh timer checks the version
        // Check 1 comes from the ttl, and idling 1, 4 and 16 s brings checks 2, 3 and 4. The 64 s
        // idle after the fourth adds none, and the next ttl period brings the fifth, so periodic
        // checks go on after the retries give up.
        long[] waits = {1000, 4000, 16000, 64000};
        for (int i = 0; i < waits.length; i++) {
            final int checks = i + 1;
            assertTrue(waitFor(() -> count("/version") == checks, 8000));
            Thread.sleep(300); // the failure path posts the next retry from the request thread
            idle(waits[i]);
        }
        idle(3600000);
        assertTrue(waitFor(() -> count("/version") == 5, 8000));
    }

    @Test
    public void connectivityChangeRunsThePendingFetchAndTellsListeners() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Starting offline, init neither parses a config nor requests one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        UPAdsSdk.init(app);
        idle(100);
        assertFalse(manager().configParsed);
        assertEquals(0, count("/config"));

        final List<Boolean> heard = new ArrayList<>();
        // Registered after init; the listener receives the connected and wifi flags.
        manager().addNetworkListener((connected, wifi) -> {
            heard.add(connected);
            heard.add(wifi);
        });
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The broadcast makes the SDK re-read connectivity, run the fetch it held back and notify
        // the listener once, with connected and wifi both true.
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        assertTrue(waitFor(() -> manager().configParsed, 10000));
        assertEquals(List.of(true, true), heard);
    }

    @Test
    public void manualPreloadWaitsForPreloadIfReady() throws Exception {
        // KEY_NOT_AUTO_LOAD set to 1 stops the automatic preload after parsing; preloadIfReady
        // then runs it by hand.
        server.setConfig(new JSONObject(TestSupport.sampleConfig()).put(AdKeys.KEY_NOT_AUTO_LOAD, 1).toString());
        start();
        idle(100);
        assertFalse(manager().preloaded);
        manager().preloadIfReady();
        idle(100);
        assertTrue(manager().preloaded);
    }

    @Test
    public void retryDelaysRepeatTheLastConfiguredOne() throws Exception {
        JSONObject config = new JSONObject(TestSupport.sampleConfig());
        // Asks for 4 retries with limits of 5 and 10 seconds. Retry 0 waits 5000 ms, and retry 3,
        // past the end of the list, repeats the last limit: 10000 ms.
        config.put(AdKeys.KEY_RETRY_CONFIG, new JSONObject().put(AdKeys.KEY_RETRY_TIMES, 4)
                .put(AdKeys.KEY_RETRY_LIMIT, new org.json.JSONArray().put(5).put(10)));
        // Without the icon section, the icon list is empty, not null.
        config.remove(AdKeys.KEY_ICON_ADS);
        server.setConfig(config.toString());
        start();
        StrategyConfig settings = StrategyConfig.getInstance();
        assertEquals(4, settings.getRetryTimes());
        assertEquals(5000L, settings.getRetryDelay(0));
        assertEquals(10000L, settings.getRetryDelay(3));
        assertEquals(0, settings.getIconAds().size());
        // The fetched sample config has no banner for the default placement, unlike the embedded
        // config.
        assertNull(manager().getBannerConfig("BANNER_" + AdKeys.DEFAULT_PLACEMENT));
    }
}
