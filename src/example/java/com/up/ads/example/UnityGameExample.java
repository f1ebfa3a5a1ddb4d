/*
 * Drives the SDK end to end under Robolectric the way a game would: it loads a sample config into
 * StandInAdServer, starts the SDK on a built Activity, then exercises banners, an icon and a
 * reward video through UPGameEasyBannerWrapper and PolyProxy. SDK work lands on the paused main
 * looper and on background threads, so every step that expects a result polls with waitFor, which
 * advances the looper and sleeps briefly. Events arrive through one EventCallback that records
 * their names in events, and the later waits search that list, so the callback must be set before
 * any show or load call.
 */
package com.up.ads.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.up.ads.UPAdsSdk;
import com.up.ads.config.AdConfigManager;
import com.up.ads.load.LoadManager;
import com.up.ads.manager.strategy.StrategyConfig;
import com.up.ads.strings.AdKeys;
import com.up.ads.unity.EventCallback;
import com.up.ads.unity.PolyProxy;
import com.up.ads.wrapper.banner.UPBannerAdListener;
import com.up.ads.wrapper.banner.UPGameEasyBannerWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.network.StandInBannerView;
import standin.server.StandInAdServer;

/**
 * The Unity game's part, and no more: starts the stand-in ad server with the sample config,
 * starts the SDK, calls the banner wrapper and the bridge as a game would, and prints every event
 * the SDK hands back. Run it with the README's start command; it is not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
    /**
     * Names of every event the bridge callback has delivered, in arrival order; the waits search
     * it with contains, so a repeated event does no harm.
     */
    private final List<String> events = new ArrayList<>();

    private void print(String line) {
        System.out.println("[game] " + line);
    }

    @Test
    public void play() throws Exception {
        String config = new String(Files.readAllBytes(Paths.get("stubs/sample_config.json")), StandardCharsets.UTF_8);
        StandInAdServer server = StandInAdServer.start(config, 0);
        server.addFilesFrom(Paths.get("stubs/files"));
        // The server's URL is published as the upads.server system property before UPAdsSdk.init
        // runs.
        System.setProperty("upads.server", server.baseUrl());
        print("stand-in ad server at " + server.baseUrl());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UPAdsSdk.init(activity);
        AdConfigManager manager = AdConfigManager.getInstance();
        // init returns before the config is parsed, so the placement queries below would find
        // nothing without this wait.
        waitFor(() -> manager.configParsed);
        // localConfigFallback tells whether the applied config came from the embedded copy instead
        // of the server.
        print("config version " + StrategyConfig.getInstance().getLocalVersion()
                + (AdConfigManager.localConfigFallback ? " (embedded fallback)" : " (from the server)"));
        print("banner placements: top " + (manager.getBannerConfig("BANNER_banner_top") != null)
                + ", bottom " + (manager.getBannerConfig("BANNER_banner_bottom") != null));
        print("interstitial placements: " + manager.getInterstitialConfigs().keySet());
        // Video configs are keyed by "REWARDVIDEO_" plus the placement, the same
        // type-underscore-placement form the banner keys use.
        print("reward video units: " + manager.getVideoConfig("REWARDVIDEO_" + AdKeys.KEY_REWARDVIDEO).getAffInfos().size());
        print("icon entries: " + StrategyConfig.getInstance().getIconAds().size());

        // Once it is handed to PolyProxy below, this callback is the only place where entries are
        // added to events.
        EventCallback callback = (event, message, adKey) -> {
            events.add(event);
            print("event " + event + " | " + message + " | " + adKey);
        };
        UPGameEasyBannerWrapper banners = UPGameEasyBannerWrapper.getInstance();
        banners.initGameBannerWithActivity(activity);
        PolyProxy.setActivity(activity);
        PolyProxy.setCallback(callback);
        // Each placement gets its own listener, and the captured final place lets the printed line
        // name the banner that fired.
        for (final String place : new String[]{"banner_top", "banner_bottom"}) {
            banners.addBannerCallbackAtADPlaceId(place, new UPBannerAdListener() {
                @Override
                public void onClicked() {
                    print("banner_didclick " + place);
                }

                @Override
                public void onDisplayed() {
                    print("banner_didshow " + place);
                }
            });
        }
        PolyProxy.onApplicationFocus(true);

        banners.showTopBannerAtADPlaceId("banner_top");
        banners.showBottomBannerAtADPlaceId("banner_bottom");
        // Both banner requests finish asynchronously; the wait ends once two StandInBannerView
        // instances sit anywhere inside the window manager's views.
        waitFor(() -> bannerViews(activity).size() == 2);
        for (StandInBannerView view : bannerViews(activity)) {
            print("banner window shows the placeholder \"" + view.getText() + "\"");
        }
        // Clicking the first banner found and then advancing the looper 500 ms lets the click
        // listener print its line before the icon step starts.
        bannerViews(activity).get(0).performClick();
        idle(500);

        PolyProxy.showIcon(16, 120, 64, 64, 0, "icon_main");
        // After ICON_DISPLAYED, windows whose first child is an ImageView are taken as icon
        // windows, and their layout params are printed in pixels.
        waitFor(() -> events.contains(AdKeys.ICON_DISPLAYED));
        for (View window : windows(activity)) {
            if (window instanceof ViewGroup && ((ViewGroup) window).getChildCount() > 0
                    && ((ViewGroup) window).getChildAt(0) instanceof ImageView) {
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) window.getLayoutParams();
                print("icon window at x=" + lp.x + " y=" + lp.y + " size " + lp.width + "x" + lp.height + " px");
            }
        }

        // Waits until LoadManager holds at least one preloaded unit before it asks for a video.
        waitFor(() -> !LoadManager.getInstance().getLoadedAds().isEmpty());
        print("preloaded interstitial and video units: " + LoadManager.getInstance().getLoadedAds().keySet());
        PolyProxy.loadVideo();
        // Either load result ends the wait, so a failed load still reaches isVideoReady and
        // showVideo.
        waitFor(() -> events.contains(AdKeys.VIDEO_LOAD_SUCCESS) || events.contains(AdKeys.VIDEO_LOAD_FAILED));
        print("video ready: " + PolyProxy.isVideoReady());
        PolyProxy.showVideo("video_main");
        waitFor(() -> events.contains(AdKeys.VIDEO_CLOSED));
        // The reward reports follow VIDEO_CLOSED, then the looper runs 500 ms more before the
        // server's event count is read.
        PolyProxy.reportRewardGiven("coins");
        PolyProxy.reportRewardClose("done");
        idle(500);
        print("the server received " + server.events().size() + " analytics events");
        server.stop();
    }

    /**
     * Advances the paused main looper by ms of simulated time, running every message that falls
     * due within it.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Polls for at most 300 rounds; each runs 100 ms of looper time and sleeps 20 ms of real time
     * so background threads can progress. That caps a wait at 30 s of simulated time, and the
     * method returns silently if the condition never holds, so the later steps run anyway.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle(100);
            Thread.sleep(20);
        }
    }

    /**
     * ShadowWindowManagerImpl lists every view added to the window manager, which is how banner
     * and icon windows are found without reaching into SDK objects.
     */
    private static List<View> windows(Activity activity) {
        ShadowWindowManagerImpl wm = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    private static List<StandInBannerView> bannerViews(Activity activity) {
        List<StandInBannerView> found = new ArrayList<>();
        for (View window : windows(activity)) {
            collect(window, found);
        }
        return found;
    }

    /**
     * Depth-first search that stops descending at a StandInBannerView, so a banner is collected
     * once even if it contains other views.
     */
    private static void collect(View view, List<StandInBannerView> found) {
        if (view instanceof StandInBannerView) {
            found.add((StandInBannerView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }
}
