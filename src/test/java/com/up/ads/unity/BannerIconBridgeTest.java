/*
 * Drives the Unity-facing banner wrapper, StandardBannerAd and PolyProxy icons against a
 * StandInAdServer. The server's config holds several banner placements and one icon entry. setUp
 * puts the server's URL into CONFIG, serves the icon bytes, starts the SDK, steps until the config
 * is parsed and builds a resumed activity. Tests judge results from what shows on screen:
 * windows() lists the windows the SDK added, placeholder() finds the StandInBannerView a network
 * put into a view tree, and Listener counts display and click callbacks. The local waitFor moves
 * the main looper through TestSupport.step for up to 40 s of its clock.
 */
package com.up.ads.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.up.ads.TestSupport;
import com.up.ads.UPAdsSdk;
import com.up.ads.adtype.AdUnitInfo;
import com.up.ads.config.AdConfigManager;
import com.up.ads.debug.DebugConfig;
import com.up.ads.manager.strategy.StrategyConfig;
import com.up.ads.network.AdUtils;
import com.up.ads.strings.AdKeys;
import com.up.ads.wrapper.banner.StandardBannerAd;
import com.up.ads.wrapper.banner.UPBannerAdListener;
import com.up.ads.wrapper.banner.UPGameEasyBannerWrapper;
import com.up.ads.wrapper.icon.IconAdInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.network.StandInBannerView;
import standin.server.StandInAdServer;

/**
 * Banners through the Unity wrapper and StandardBannerAd, icons through PolyProxy, all against the
 * stand-in ad server and network.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerIconBridgeTest {
    private static final String UNIT = "{\"aff_name\":\"%s\",\"aff_key\":\"%s\"}";
    /**
     * std_prio lists nosuch, admob and vk in priority order; std_fail always fails; std_delay has
     * a 3600 s interval. Retries happen at most twice, 1 s apart. BASE is replaced in setUp.
     */
    private static final String CONFIG = "{\"version\":\"1\",\"retry_config\":{\"retry_times\":2,\"retry_limit\":[1]},"
            + "\"ads\":{\"banner\":{"
            + "\"unity_top\":" + place(0, unit("admob", "top")) + ","
            + "\"unity_top2\":" + place(0, unit("vk", "top2")) + ","
            + "\"unity_bottom\":" + place(0, unit("vk", "bottom")) + ","
            + "\"std_prio\":" + place(0, unit("nosuch", "x") + "," + unit("admob", "fail_first") + "," + unit("vk", "ok")) + ","
            + "\"std_fail\":" + place(0, unit("admob", "fail_always")) + ","
            + "\"std_delay\":" + place(3600, unit("admob", "fail_late") + "," + unit("vk", "late")) + "}},"
            + "\"icon_ads\":[{\"name\":\"game\",\"icon_pkg\":\"com.example.game\",\"icon_link\":\"BASE/files/icon.png\","
            + "\"show_url\":\"BASE/icon/show\",\"click_url\":\"BASE/icon/click\"}]}";
    /**
     * Served as icon.png in setUp, and used as the icon picture.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    private StandInAdServer server;
    private Activity activity;
    /**
     * Entries are "event|adKey", held in a synchronized list so callbacks can add while the test
     * reads.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private static String unit(String network, String id) {
        return String.format(UNIT, network, id);
    }

    private static String place(int showDelaySec, String units) {
        // The interval field carries the show delay in seconds.
        return "{\"placement_enabled\":1,\"interval\":" + showDelaySec + ",\"aff_list\":[" + units + "]}";
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        // Starts with an empty config, because the icon URLs in CONFIG need the server's base URL,
        // which is known only once it runs.
        server = TestSupport.startServer("{}");
        server.setConfig(CONFIG.replace("BASE", server.baseUrl()));
        server.addFile("icon.png", PNG);
        UPAdsSdk.init(RuntimeEnvironment.getApplication());
        // Tests read AdConfigManager's banner configs, so they must wait until parsing has
        // finished.
        waitFor(() -> AdConfigManager.getInstance().configParsed);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Moves the main looper on (up to 40 s of its clock) while background work runs. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        TestSupport.step(condition, 40000);
    }

    /** The windows the SDK added over the activity's own. */
    private List<View> windows() {
        ShadowWindowManagerImpl wm = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = new ArrayList<>(wm.getViews());
        // The list is copied before the activity's decor view is taken out, which leaves only the
        // SDK's windows and keeps the manager's own list untouched.
        views.remove(activity.getWindow().getDecorView());
        return views;
    }

    /** The stand-in placeholder inside a view tree, or null. */
    private static StandInBannerView placeholder(View view) {
        // Depth-first search; it returns the first match in child order.
        if (view instanceof StandInBannerView) {
            return (StandInBannerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                StandInBannerView found = placeholder(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static class Listener implements UPBannerAdListener {
        int displayed;
        int clicked;

        @Override
        public void onClicked() {
            clicked++;
        }

        @Override
        public void onDisplayed() {
            displayed++;
        }
    }

    /** The game's start of the banner wrapper and the bridge, with its window focused. */
    private UPGameEasyBannerWrapper startBanners() {
        // Order used by every banner test: the wrapper gets the activity, the bridge gets the same
        // activity, and then the window reports focus.
        UPGameEasyBannerWrapper wrapper = UPGameEasyBannerWrapper.getInstance();
        wrapper.initGameBannerWithActivity(activity);
        PolyProxy.setActivity(activity);
        PolyProxy.onApplicationFocus(true);
        return wrapper;
    }

    @Test
    public void unityTopBanner_showsInItsWindow_andReportsDisplayAndClick() throws Exception {
        UPGameEasyBannerWrapper wrapper = startBanners();
        // sActivityOrentation is 1 after start.
        assertEquals(1, BaseProxy.sActivityOrentation);
        Listener listener = new Listener();
        wrapper.addBannerCallbackAtADPlaceId("unity_top", listener);

        wrapper.showTopBannerAtADPlaceId("unity_top");
        waitFor(() -> listener.displayed > 0);

        assertEquals(1, listener.displayed);
        // The top banner lives in a single SDK window.
        assertEquals(1, windows().size());
        ViewGroup top = (ViewGroup) windows().get(0);
        assertEquals(View.VISIBLE, top.getVisibility());
        StandInBannerView banner = placeholder(top);
        assertEquals("admob", banner.getNetworkName());

        // A click on the network's view must reach the wrapper's listener.
        banner.performClick();
        waitFor(() -> listener.clicked > 0);
        assertEquals(1, listener.clicked);
    }

    @Test
    public void unityTopBanner_removingAnotherPlacementLeavesItShown_evenOnceTheActivityIsGone() throws Exception {
        UPGameEasyBannerWrapper wrapper = startBanners();
        Listener listener = new Listener();
        wrapper.addBannerCallbackAtADPlaceId("unity_top2", listener);
        wrapper.showTopBannerAtADPlaceId("unity_top");
        // top2 replaces top in the same top window, so the vk view is the one showing.
        wrapper.showTopBannerAtADPlaceId("unity_top2");
        waitFor(() -> listener.displayed > 0);
        ViewGroup top = (ViewGroup) windows().get(0);
        assertEquals("vk", placeholder(top).getNetworkName());

        // Removing a placement that is no longer shown leaves the visible top2 banner in place.
        wrapper.removeGameBannerAtADPlaceId("unity_top");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals("vk", placeholder(top).getNetworkName());

        // The game moves to an activity that is then destroyed and collected; removing still works.
        WeakReference<Activity> gone = new WeakReference<>(Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy().get());
        wrapper.initGameBannerWithActivity(gone.get());
        // Up to 50 rounds of gc with 10 ms sleeps, until the activity is collected.
        for (int i = 0; i < 50 && gone.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(gone.get());
        // Removal still clears the top window after the wrapper's activity is gone.
        wrapper.removeGameBannerAtADPlaceId("unity_top2");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(placeholder(top));
    }

    @Test
    public void unityBottomBanner_hiddenBeforeItLoads_staysOutUntilShown_thenRemoved() throws Exception {
        UPGameEasyBannerWrapper wrapper = startBanners();
        Listener listener = new Listener();
        wrapper.addBannerCallbackAtADPlaceId("unity_bottom", listener);

        wrapper.showBottomBannerAtADPlaceId("unity_bottom");
        // Hidden before the load finishes, so after 3 s nothing is displayed, no view is placed
        // and the window stays GONE.
        wrapper.hideBottomBanner();
        ViewGroup bottom = (ViewGroup) windows().get(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, listener.displayed);
        assertNull(placeholder(bottom));
        assertEquals(View.GONE, bottom.getVisibility());

        // Showing again places the loaded vk view and makes the window visible within 1 s.
        wrapper.showBottomBannerAtADPlaceId("unity_bottom");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StandInBannerView banner = placeholder(bottom);
        assertEquals("vk", banner.getNetworkName());
        assertEquals(View.VISIBLE, bottom.getVisibility());

        wrapper.removeGameBannerAtADPlaceId("unity_bottom");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Removal empties the window, hides it and detaches the banner view.
        assertEquals(0, bottom.getChildCount());
        assertEquals(View.GONE, bottom.getVisibility());
        assertNull(banner.getParent());
    }

    @Test
    public void standardBanner_showsBestPlacedLoadedUnit_skipsUnknownNetwork_releasesOnDestroy() throws Exception {
        // Index 1 is the admob unit with placementId fail_first; the listener below changes it.
        final AdUnitInfo admob = AdConfigManager.getInstance().getBannerConfig("BANNER_std_prio").getAffInfos().get(1);
        StandardBannerAd ad = new StandardBannerAd(activity, "std_prio");
        final Listener listener = new Listener() {
            @Override
            public void onDisplayed() {
                super.onDisplayed();
                // The admob unit got no fill; it fills on its retry.
                admob.placementId = "ok";
            }
        };
        ad.setUpBannerAdListener(listener);
        final ViewGroup view = (ViewGroup) ad.getBannerView();

        // nosuch is skipped and admob gets no fill, so the first display is vk, sized 320 x 50 dp.
        waitFor(() -> listener.displayed > 0);
        StandInBannerView vk = placeholder(view);
        assertEquals("vk", vk.getNetworkName());
        assertEquals(AdUtils.dpToPx(320), vk.getLayoutParams().width);
        assertEquals(AdUtils.dpToPx(50), vk.getLayoutParams().height);

        // admob's retry then fills, and being placed higher it replaces vk, giving a second
        // display.
        waitFor(() -> listener.displayed > 1);
        StandInBannerView better = placeholder(view);
        assertEquals("admob", better.getNetworkName());
        assertNull(vk.getParent());
        assertEquals(View.VISIBLE, view.getVisibility());

        better.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, listener.clicked);

        ad.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(better.getParent());
        // After destroy, the detached view's clicks are no longer counted.
        better.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, listener.clicked);

        // Destroyed before its first load run: nothing loads into it afterwards.
        StandardBannerAd early = new StandardBannerAd(activity, "std_prio");
        ViewGroup earlyView = (ViewGroup) early.getBannerView();
        early.destroy();
        // 5 s of looper time, which would cover a first load run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, earlyView.getChildCount());
    }

    @Test
    public void standardBanner_retriesAFailingUnitOnlyRetryTimes() throws Exception {
        // Turns on debug logging, which produces the UPAdsDebug lines that loadErrors counts.
        DebugConfig.setEnabled(true);
        new StandardBannerAd(activity, "std_fail").getBannerView();
        waitFor(() -> loadErrors() >= 3);
        // Wall-clock limit of 1.5 s for any fourth error to show.
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> loadErrors() > 3 || System.currentTimeMillis() > end);
        // One first attempt plus retry_times retries: 1 + 2 = 3 errors with this config.
        assertEquals(1 + StrategyConfig.getInstance().getRetryTimes(), loadErrors());
    }

    private static int loadErrors() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UPAdsDebug")) {
            // Counts only this placement's load-error lines.
            if (item.msg.startsWith("[std_fail]") && item.msg.contains(AdKeys.EVENT_LOAD_ERROR)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void standardBanner_waitsOutTheShowDelay_andStaysGoneWhileHidden() throws Exception {
        StandardBannerAd ad = new StandardBannerAd(activity, "std_delay");
        Listener listener = new Listener();
        ad.setUpBannerAdListener(listener);
        // Hidden before the view is asked for.
        ad.setHiden(true);
        final ViewGroup view = (ViewGroup) ad.getBannerView();

        // vk loads first, but hidden and within the 3600 s delay, nothing is displayed.
        waitFor(() -> placeholder(view) != null);
        assertEquals(0, listener.displayed);
        assertEquals(View.GONE, view.getVisibility());
        // The better placed unit fills on its retry and replaces the one waiting; one display.
        AdConfigManager.getInstance().getBannerConfig("BANNER_std_delay").getAffInfos().get(0).placementId = "late";
        waitFor(() -> "admob".equals(placeholder(view).getNetworkName()));

        // An hour of looper time covers the 3600 s interval: one display is reported, yet the view
        // stays GONE while hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        assertEquals(1, listener.displayed);
        assertEquals(View.GONE, view.getVisibility());
    }

    @Test
    public void icon_showsLoadedPicture_reportsDisplayAndClick_opensMarket_andHides() throws Exception {
        PolyProxy.setActivity(activity);
        PolyProxy.setCallback((event, message, adKey) -> events.add(event + "|" + adKey));

        PolyProxy.showIcon(10, 20, 60, 60, 0, "icon_a");
        waitFor(() -> events.contains(AdKeys.ICON_DISPLAYED + "|icon_a"));
        // Load success comes before display, with nothing else in between.
        assertEquals(List.of(AdKeys.ICON_LOAD_SUCCESS + "|icon_a", AdKeys.ICON_DISPLAYED + "|icon_a"), events);
        assertEquals(1, windows().size());
        ViewGroup frame = (ViewGroup) windows().get(0);
        // The icon view is the frame's first child, and it holds a drawable.
        ImageView icon = (ImageView) frame.getChildAt(0);
        assertNotNull(icon.getDrawable());
        // Showing the icon also reports to the show URL.
        waitFor(() -> server.requests().contains("/icon/show"));
        assertTrue(server.requests().contains("/icon/show"));

        icon.performClick();
        // Clicking sends the click event and opens a market view for the icon_pkg of the
        // configured entry.
        assertEquals(AdKeys.ICON_CLICKED + "|icon_a", events.get(2));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=com.example.game", opened.getDataString());
        waitFor(() -> server.requests().contains("/icon/click"));
        assertTrue(server.requests().contains("/icon/click"));

        // Hiding removes the window and empties its frame.
        PolyProxy.hideIcon("icon_a");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, windows().size());
        assertEquals(0, frame.getChildCount());
    }

    @Test
    public void icon_showsAgainInPlace_hidesTwiceQuietly_andMovesToANewActivity() throws Exception {
        PolyProxy.setActivity(activity);
        PolyProxy.setCallback((event, message, adKey) -> events.add(event + "|" + adKey));
        PolyProxy.showIcon(0, 0, 40, 40, 0, "icon_b");
        waitFor(() -> events.size() == 2);
        // Showing the same key again repeats load and display but reuses the one window.
        PolyProxy.showIcon(0, 0, 40, 40, 0, "icon_b");
        waitFor(() -> events.size() >= 4);
        String loaded = AdKeys.ICON_LOAD_SUCCESS + "|icon_b";
        String displayed = AdKeys.ICON_DISPLAYED + "|icon_b";
        assertEquals(List.of(loaded, displayed, loaded, displayed), events);
        assertEquals(1, windows().size());

        PolyProxy.hideIcon("icon_b");
        shadowOf(Looper.getMainLooper()).idle();
        // A second hide of an already hidden icon changes nothing.
        PolyProxy.hideIcon("icon_b");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(windows().isEmpty());

        PolyProxy.showIcon(0, 0, 40, 40, 0, "icon_b");
        waitFor(() -> events.size() == 6);
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        // After the activity changes, showing again puts the icon in a window whose context is the
        // new activity.
        PolyProxy.setActivity(next);
        PolyProxy.showIcon(0, 0, 40, 40, 0, "icon_b");
        waitFor(() -> events.size() == 8);
        List<View> icons = windows();
        icons.remove(next.getWindow().getDecorView());
        assertEquals(1, icons.size());
        assertSame(next, icons.get(0).getContext());
    }

    @Test
    public void icon_failsToLoad_withoutAnEntry_orWithoutItsPicture() throws Exception {
        PolyProxy.setActivity(activity);
        PolyProxy.setCallback((event, message, adKey) -> events.add(event + "|" + adKey));
        ArrayList<IconAdInfo> icons = StrategyConfig.getInstance().getIconAds();
        // With no icon entries, the show ends in a single load-failed event.
        StrategyConfig.getInstance().setIconAds(new ArrayList<IconAdInfo>());
        PolyProxy.showIcon(0, 0, 40, 40, 0, "icon_none");
        waitFor(() -> !events.isEmpty());

        StrategyConfig.getInstance().setIconAds(icons);
        // The entry points at a file the server does not hold, so the picture cannot be loaded and
        // no window is added.
        icons.get(0).link = server.baseUrl() + "/files/missing.png";
        PolyProxy.showIcon(0, 0, 40, 40, 0, "icon_missing");
        waitFor(() -> events.size() > 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(AdKeys.ICON_LOAD_FAILED + "|icon_none", AdKeys.ICON_LOAD_FAILED + "|icon_missing"), events);
        assertTrue(windows().isEmpty());
    }
}
