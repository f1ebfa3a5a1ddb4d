/*
 * Drives reward video the way the Unity side does: each test resets the SDK, points it at a fresh
 * StandInAdServer, waits for the video placement's config and calls loadVideo, then checks the
 * callback events RewardVideoManager emits. Events are recorded as "event@placeId" so whole
 * sequences can be compared; a load result carries a null place id and so reads "@null". Tests
 * also count load starts in the UPAdsEvent log and read the events the server recorded, and
 * tearDown stops the server.
 */
package com.up.ads.unity;

import static com.up.ads.TestSupport.idle;
import static com.up.ads.TestSupport.step;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.up.ads.TestSupport;
import com.up.ads.UPAdsSdk;
import com.up.ads.config.AdConfigManager;
import com.up.ads.load.LoadManager;
import com.up.ads.mediation.AdAdapter;
import com.up.ads.strings.AdKeys;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.server.StandInAdServer;

/**
 * Reward video as the Unity side drives it: RewardVideoManager over RewardVideoAd, the video
 * placement's strategy and the stand-in network.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardVideoTest {
    private StandInAdServer server;
    private final RewardVideoManager manager = new RewardVideoManager();
    /**
     * Copy-on-write because the SDK's callback adds to it while the test thread polls and reads
     * it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /** Starts the SDK with the config, waits for its video placement and asks for a video. */
    private void start(String config) throws Exception {
        TestSupport.resetSdk();
        server = TestSupport.startServer(config);
        UPAdsSdk.init(RuntimeEnvironment.getApplication());
        // Every assert on step here demands a non-negative result; this one gives the SDK up to 10
        // s to fetch the config before the manager is used.
        assertTrue(0 <= step(() -> AdConfigManager.getInstance().getVideoConfig("REWARDVIDEO_rewardvideo") != null, 10000));
        manager.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        // The activity and callback are set before loadVideo so that the load-success event is
        // recorded.
        manager.setCallback((event, message, placeId) -> events.add(event + "@" + placeId));
        manager.loadVideo();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private static List<String> played(String placeId) {
        return Arrays.asList(AdKeys.VIDEO_DISPLAYED + "@" + placeId, AdKeys.VIDEO_REWARD + "@" + placeId,
                AdKeys.VIDEO_CLOSED + "@" + placeId);
    }

    private static long loadStarts(String network) {
        // Counts reward-video load starts for one network in the log lines Robolectric's ShadowLog
        // captured; a refill after one show takes the unity count from 1 to 2.
        return ShadowLog.getLogsForTag("UPAdsEvent").stream()
                .filter(l -> l.msg.contains("_NEW_RDA_load_start") && l.msg.contains("source=" + network)).count();
    }

    @Test
    public void videoLoadsShowsWithEventsInOrderAndIsRefilled() throws Exception {
        start(TestSupport.sampleConfig());
        assertTrue(0 <= step(() -> events.contains(AdKeys.VIDEO_LOAD_SUCCESS + "@null"), 5000));
        assertTrue(manager.isReady2());
        // Kept so the test can check later that this same adapter object is ready again after its
        // ad was shown.
        AdAdapter first = LoadManager.getInstance().getLoadedAds().get("unity_u1");
        Thread.sleep(2100); // reward-video request loops are at least 2 s apart
        events.clear();
        manager.showVideo("cp1");
        // Four events are expected: the show request, then the three from played().
        assertTrue(0 <= step(() -> events.size() == 4, 3000));
        assertEquals(AdKeys.VIDEO_SHOW_REQUEST + "@cp1", events.get(0));
        assertEquals(played("cp1"), events.subList(1, 4));
        // the shown ad is used up and loaded again
        assertTrue(0 <= step(() -> loadStarts("unity") == 2 && first.isReady(), 3000));
        // No place id is passed, yet the server event must carry cp1, the placement of the last
        // show.
        manager.reportRewardGiven("gold");
        assertTrue(0 <= step(() -> server.events().stream().anyMatch(e -> AdKeys.REPORT_RD_REWARD_GIVEN.equals(e.get("event"))
                && "gold".equals(e.get(AdKeys.KEY_MESSAGE)) && "cp1".equals(e.get(AdKeys.KEY_PLACEMENT))), 3000));
    }

    @Test
    public void playbackEventsWaitWhileTheWindowHasNoFocus() throws Exception {
        start(TestSupport.sampleConfig());
        assertTrue(0 <= step(() -> events.contains(AdKeys.VIDEO_LOAD_SUCCESS + "@null"), 5000));
        events.clear();
        manager.onWindowFocusChanged(false);
        manager.showVideo("cp2");
        // A plain 1 s wait: the condition is never true and the result is ignored.
        step(() -> false, 1000);
        // Without window focus only the show request is reported; the playback events are held
        // until focus returns.
        assertEquals(Arrays.asList(AdKeys.VIDEO_SHOW_REQUEST + "@cp2"), events);
        manager.onWindowFocusChanged(true);
        assertTrue(0 <= step(() -> events.size() == 4, 3000));
        assertEquals(played("cp2"), events.subList(1, 4));
    }

    @Test
    public void loadFailsOnceWhenNoAdIsReadyWithinTheLoadTimeout() throws Exception {
        // The single network, vk, has the key fail_v, so no ad becomes ready.
        start("{'version':'1','ttl':3600,'ads':{'rewardvideo':{'aff_list':[{'aff_name':'vk','aff_key':'fail_v'}]}}}"
                .replace('\'', '"'));
        idle(59000);
        Thread.sleep(200);
        idle(100);
        // After about 59.1 s of idled time plus a short real sleep, no failure has been reported
        // yet.
        assertEquals(0, events.size());
        idle(5000);
        // Five more seconds bring exactly one load failure, with the null place id.
        assertEquals(Arrays.asList(AdKeys.VIDEO_LOAD_FAILED + "@null"), events);
    }
}
