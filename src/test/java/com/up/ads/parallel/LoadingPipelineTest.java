/*
 * Runs the SDK's interstitial and reward-video loading end to end under Robolectric. Each test
 * serves a JSON config from a StandInAdServer, starts UPAdsSdk, and then watches three things:
 * LoadManager's loaded-ad map, the UPAds and UPAdsEvent log tags, and the requests and events the
 * server recorded. The small helpers build configs and count request loops and load attempts from
 * the logs. A non-negative TestSupport.step result counts as success, and some tests also compare
 * that result, in milliseconds, with an expected delay.
 */
package com.up.ads.parallel;

import static com.up.ads.TestSupport.idle;
import static com.up.ads.TestSupport.step;
import static com.up.ads.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.up.ads.TestSupport;
import com.up.ads.UPAdsSdk;
import com.up.ads.adtype.AdType;
import com.up.ads.adtype.AdUnitInfo;
import com.up.ads.config.AdConfig;
import com.up.ads.config.AdConfigManager;
import com.up.ads.load.LoadCallback;
import com.up.ads.load.LoadManager;
import com.up.ads.manager.parallel.ParallelLoader;
import com.up.ads.mediation.AdAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.server.StandInAdServer;

/**
 * Interstitial and reward-video loading as the SDK runs it: config from the stand-in server,
 * preload, strategy, LoadManager, adapters on the stand-in network.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadingPipelineTest {
    /**
     * Assigned by start or directly by a test; it stays null if a test fails before starting a
     * server, hence the guard in tearDown.
     */
    private StandInAdServer server;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts the SDK from TestSupport's reset state
        // rather than from the previous test's loaded ads and config.
        TestSupport.resetSdk();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** Serves a config (quotes written as ') and starts the SDK against it. */
    private void start(String config) throws Exception {
        // Wraps the fragment with version 1 and open_reporting 1, then turns every single quote
        // into a double quote; for example, start("'ttl':1") serves
        // {"version":"1","open_reporting":1,"ttl":1}. The server is up before init, so init finds
        // this config.
        server = TestSupport.startServer(("{'version':'1','open_reporting':1," + config + "}").replace('\'', '"'));
        UPAdsSdk.init(RuntimeEnvironment.getApplication());
    }

    private static String unit(String key, int level, int exclude) {
        // Every unit sits on network vk, and the ready checks look it up as "vk_" plus its key.
        // The tests pick keys beginning fail_ or hang_ for units that get no fill or no answer,
        // and bid_2.5 for a bidding unit.
        return "{'aff_name':'vk','aff_key':'" + key + "','init_level':" + level + ",'exclude_id':" + exclude + "}";
    }

    private static Map<String, AdAdapter> loaded() {
        return LoadManager.getInstance().getLoadedAds();
    }

    private static boolean ready(String key) {
        AdAdapter a = loaded().get(key);
        // A unit counts as ready only if it is in the loaded map and its adapter still reports
        // isReady; a used-up adapter can stay in the map without being ready.
        return a != null && a.isReady();
    }

    /** Request loops started so far (each logs its start while log_level is on). */
    private static long loops() {
        // Only counts lines if the served config turns logging on with log_level, as the last test
        // does; elsewhere this count stays at zero.
        return ShadowLog.getLogsForTag("UPAds").stream().filter(l -> l.msg.contains("开始请求联盟广告")).count();
    }

    /** Loads started so far (each sends one load_start event). */
    private static long attempts() {
        return ShadowLog.getLogsForTag("UPAdsEvent").stream().filter(l -> l.msg.contains("load_start")).count();
    }

    @Test
    public void sdkStartPreloadsEveryConfiguredUnit() throws Exception {
        // Uses the sample config rather than start, so the four units checked below come from that
        // config.
        server = TestSupport.startServer(TestSupport.sampleConfig());
        UPAdsSdk.init(RuntimeEnvironment.getApplication());
        assertTrue(0 <= step(() -> ready("admob_inter_unit_1") && ready("vungle_v1")
                && ready("unity_u1") && ready("vk_video_unit_2"), 10000));
        // A successful load must also reach the server as a reported event carrying the event
        // name, source network and ad type.
        assertTrue(0 <= step(() -> server.events().stream().anyMatch(e -> "_NEW_IL_load_success".equals(e.get("event"))
                && "admob".equals(e.get("source")) && "inter_main".equals(e.get("ad_type"))), 5000));
    }

    @Test
    public void serverBiddingOrderDecidesWhichAdIsShownFirst() throws Exception {
        // Two reward-video units, both at init_level 1, with bidding switched on; only bid_2.5
        // gets a price.
        start("'ttl':3600,'bidding':1,'ads':{'rewardvideo':{'aff_list':[" + unit("plain", 1, 0) + ","
                + unit("bid_2.5", 1, 0) + "]}}");
        assertTrue(0 <= step(() -> ready("vk_plain") && ready("vk_bid_2.5"), 10000));
        RequestStrategy strategy = ParallelLoader.of(AdConfigManager.getInstance()
                .getVideoConfig("REWARDVIDEO_rewardvideo")).getStrategy();
        // Before the bidding reply arrives, the strategy hands out units in config order, so
        // vk_plain comes first.
        assertEquals("vk_plain", strategy.getAdapter(null, null, false).getAffInfo().buildPlacementId());
        // Once the bid is in, the bidding unit moves ahead of the plain one.
        assertTrue(0 <= step(() -> "vk_bid_2.5".equals(strategy.getAdapter(null, null, false)
                .getAffInfo().buildPlacementId()), 5000));
        assertTrue(server.requests().stream().anyMatch(p -> p.startsWith("/bidding/")));
    }

    @Test
    public void loadLimitKeepsBackupGroupsUntilAFailure() throws Exception {
        // max_count 1: one high-price group loads; a failure moves along its group and backfills
        // the next group. Units of init_level 0 always load.
        start("'ttl':3600,'ads':{'interstitial':{"
                + "'p1':{'max_count':1,'aff_list':[" + unit("a", 1, 1) + "," + unit("b", 1, 1) + ","
                + unit("c", 1, 2) + "," + unit("g", 0, 0) + "]},"
                + "'p2':{'max_count':1,'aff_list':[" + unit("fail_d", 1, 1) + "," + unit("e", 1, 1) + ","
                + unit("f", 1, 2) + "]}}}");
        // In p1, a loads as the one group allowed by max_count 1, and g loads regardless because
        // it has init_level 0.
        assertTrue(0 <= step(() -> ready("vk_a") && ready("vk_g"), 10000));
        // In p2, fail_d fails, so e takes its place in exclude group 1 and f backfills from group
        // 2.
        assertTrue(0 <= step(() -> ready("vk_e") && ready("vk_f"), 5000));
        // Advances the looper 3 s, sleeps in real time for background threads, and advances again,
        // so any late extra load would show before the checks.
        idle(3000);
        Thread.sleep(300);
        idle(500);
        assertFalse(loaded().containsKey("vk_b"));
        assertFalse(loaded().containsKey("vk_c"));
        assertFalse(loaded().containsKey("vk_fail_d"));
    }

    @Test
    public void failedUnitIsRetriedWithTheConfiguredDelays() throws Exception {
        // retry_limit in seconds; retry_times caps the retries.
        start("'ttl':3600,'retry_config':{'retry_times':2,'retry_limit':[1,3]},"
                + "'ads':{'interstitial':{'p1':{'aff_list':[" + unit("fail_x", 0, 0) + "]}}}");
        assertTrue(0 <= step(() -> attempts() == 1, 10000));
        // each failure is known 50 + 250 ms after its load starts, then the retry waits
        assertEquals(1300, step(() -> attempts() == 2, 5000), 400);
        // Expected 3300 = 300 ms + 3 s, the second entry, measured from the second attempt.
        assertEquals(3300, step(() -> attempts() == 3, 8000), 400);
        // Leaves 30 s for any further retry; retry_times 2 caps the total at 1 + 2 = 3 attempts.
        idle(30000);
        Thread.sleep(300);
        assertEquals(3, attempts());
    }

    @Test
    public void unansweredLoadTimesOutAfter60sAndTheGroupMovesOn() throws Exception {
        // hang_a never answers; b shares exclude group 1, so it is held back until hang_a gives
        // up.
        start("'ttl':3600,'ads':{'interstitial':{'p1':{'aff_list':[" + unit("hang_a", 1, 1) + ","
                + unit("b", 1, 1) + "]}}}");
        assertTrue(0 <= step(() -> attempts() == 1, 10000));
        // 59 s + 0.3 s of real sleep + 0.1 s brings the looper to just past 59.1 s, which is still
        // short of the 60 s timeout, so b must not be loaded yet.
        idle(59000);
        Thread.sleep(300);
        idle(100);
        assertFalse(loaded().containsKey("vk_b"));
        // The 3 s window covers the timeout firing at 60 s and b then loading.
        assertTrue(0 <= step(() -> ready("vk_b"), 3000));
    }

    @Test
    public void unitsDroppedFromANewConfigAreNoLongerLoaded() throws Exception {
        String p1 = "'ads':{'interstitial':{'p1':{'aff_list':[" + unit("a", 0, 0);
        // ttl 1 makes the SDK fetch the config again soon; p1 is the shared prefix, so the second
        // config can end the list after a alone.
        start("'ttl':1," + p1 + "," + unit("b", 0, 0) + "]}}}");
        assertTrue(0 <= step(() -> ready("vk_a") && ready("vk_b"), 10000));
        // Version 2 keeps only unit a; the five closing brackets end aff_list, p1, interstitial,
        // ads and the root object.
        server.setConfig(("{'version':'2','ttl':1," + p1 + "]}}}}").replace('\'', '"'));
        assertTrue(0 <= step(() -> !loaded().containsKey("vk_b"), 5000));
        assertTrue(ready("vk_a"));
    }

    @Test
    public void loadManagerTellsEachWaitingCallerOnceAndDropsOnlyInvalidAds() throws Exception {
        start("'ttl':3600,'ads':{'interstitial':{'p1':{'aff_list':[" + unit("a", 0, 0) + "]}}}");
        assertTrue(0 <= step(() -> ready("vk_a"), 10000));
        LoadManager manager = LoadManager.getInstance();
        AdAdapter adapter = loaded().get("vk_a");
        // A ready adapter survives removeInvalidAdapter; only the used-up one is dropped below.
        manager.removeInvalidAdapter("vk_a");
        assertTrue(ready("vk_a"));
        adapter.show(null, null); // used up
        manager.removeInvalidAdapter("vk_a");
        assertFalse(loaded().containsKey("vk_a"));

        AdConfig config = AdConfigManager.getInstance().getInterstitialConfig("INTERSTITIAL_p1");
        AdUnitInfo unit = config.getAffInfos().get(0);
        // Copy-on-write, so callbacks can append from other threads while the test reads the list.
        List<String> heard = new CopyOnWriteArrayList<>();
        manager.putAdToLoad2(null, config, unit, recorder("first", heard));
        assertTrue(0 <= step(() -> heard.size() == 1, 3000));
        // Uses up the loaded adapter, so the second request must load again instead of reusing it.
        adapter.show(null, null);
        manager.putAdToLoad2(null, config, unit, recorder("second", heard));
        assertTrue(0 <= step(() -> heard.size() >= 2, 3000));
        // Gives any duplicate callback a further second to arrive; the equality check then proves
        // each caller heard exactly once.
        idle(1000);
        assertEquals(List.of("first loaded", "second loaded"), heard);

        // the same key fails at once, then its retry gets no answer: it times out 60 s after the retry
        AdUnitInfo failing = new AdUnitInfo(AdType.INTERSTITIAL);
        AdUnitInfo hanging = new AdUnitInfo(AdType.INTERSTITIAL);
        failing.networkName = hanging.networkName = "unity";
        failing.instanceId = hanging.instanceId = "x";
        failing.placementId = "fail_x";
        hanging.placementId = "hang_x";
        heard.clear();
        manager.putAdToLoad2(null, config, failing, recorder("unit", heard));
        assertTrue(0 <= step(() -> heard.size() == 1, 3000));
        // The retry with the hanging unit starts 30 s after the failure.
        idle(30000);
        manager.putAdToLoad2(null, config, hanging, recorder("unit", heard));
        // 40 s after the retry, the timeout has not fired, so only the earlier no-fill is heard.
        idle(40000);
        assertEquals(List.of("unit no fill"), heard);
        // 40 s + 20 s = 60 s after the retry, the load times out and the same callback name hears
        // it.
        idle(20000);
        assertEquals(List.of("unit no fill", "unit adapter load time out"), heard);
    }

    /**
     * Records each outcome as the caller's name followed by "loaded" or by the error message; bids
     * are ignored.
     */
    private static LoadCallback<AdUnitInfo> recorder(String name, List<String> heard) {
        return new LoadCallback<AdUnitInfo>() {
            @Override
            public void onLoaded(AdUnitInfo unit) {
                heard.add(name + " loaded");
            }

            @Override
            public void onError(AdUnitInfo unit, String msg) {
                heard.add(name + " " + msg);
            }

            @Override
            public void onBid(AdUnitInfo unit, double price, String requestId, String bidJson) {
            }
        };
    }

    @Test
    public void oneRequestLoopRunsAtATimeAndANullConfigStopsLoading() throws Exception {
        // feature_enabled spaces a loop's requests 600 ms and more apart
        start("'ttl':3600,'log_level':1,'feature_enabled':1,'ads':{'interstitial':{'p1':{'aff_list':["
                + unit("a", 0, 0) + "," + unit("b", 0, 0) + "]}}}");
        // Exactly one loop has started, begun by the preload.
        assertTrue(0 <= step(() -> loops() == 1, 10000));
        RequestStrategy strategy = ParallelLoader.of(AdConfigManager.getInstance()
                .getInterstitialConfig("INTERSTITIAL_p1")).getStrategy();
        // Waits 100 ms between calls; the condition never holds, so waitFor only passes time.
        strategy.load(null); // finds the first loop running
        waitFor(() -> false, 100);
        strategy.load(null);
        waitFor(() -> false, 100);
        assertEquals(1, loops());
        // The first loop goes on to load b even though load was called twice more.
        assertTrue(0 <= step(() -> ready("vk_b"), 3000));
        Thread.sleep(800); // the loop's last wait
        // With the config cleared, the next load call starts no loop, and the count stays at one.
        strategy.setConfig(null);
        strategy.load(null);
        waitFor(() -> false, 100);
        assertEquals(1, loops());
    }
}
