/*
 * Checks RemoteConfig's calls against a StandInAdServer and, for failure paths, against a plain
 * HttpServer or a local socket proxy. Every call reports through one shared BidCallback, which
 * queues either the success value or the FAILED marker, and result() takes the next entry within 8
 * s. setUp resets the SDK, serves the sample config and calls RemoteConfigInit.init. Each test
 * then decides whether to start UPAdsSdk, so the A/B test call can be checked both before and
 * after the SDK starts.
 */
package com.up.ads.remoteconfig;

import static com.up.ads.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;
import com.up.ads.TestSupport;
import com.up.ads.UPAdsSdk;
import com.up.ads.innerads.InnerAdsDownloader;
import com.up.ads.remoteconfig.callback.BidCallback;
import com.up.ads.strings.AdKeys;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.server.StandInAdServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteCallsTest {
    /**
     * Queued in place of a result whenever a call ends on onFailed; the tests compare results
     * against it.
     */
    private static final String FAILED = "<failed>";
    private Application app;
    private StandInAdServer server;
    /**
     * Results arrive in callback order, so each result() pairs with the call made just before it.
     */
    private final LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<>();

    private final BidCallback<Object> callback = new BidCallback<Object>() {
        @Override
        public void onSuccess(Object result) {
            results.add(result);
        }

        @Override
        public void onFailed(Exception e) {
            results.add(FAILED);
        }
    };

    @SuppressWarnings("unchecked")
    private <T> BidCallback<T> cb() {
        // One callback object serves every result type: the double cast gets past generics, and
        // this is sound only because the callback just stores the value as an Object.
        return (BidCallback<T>) (BidCallback<?>) callback;
    }

    private Object result() throws InterruptedException {
        // Waits up to 8 s; a null means no callback came, and the assertion fails with "no
        // callback".
        Object r = results.poll(8, TimeUnit.SECONDS);
        assertNotNull("no callback", r);
        return r;
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.startServer(TestSupport.sampleConfig());
        RemoteConfigInit.init(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void configCallsReturnWhatTheServerHolds() throws Exception {
        UPAdsSdk.init(app);
        RemoteConfig.fetchVersion(cb());
        assertEquals("1.0", result());
        RemoteConfig.fetchConfig(cb());
        // fetchConfig hands back the config as a JSON string; its version matches the sample
        // config's "1.0".
        assertEquals("1.0", new JSONObject((String) result()).getString(AdKeys.KEY_VERSION));
        // Fire-and-forget, so success is read from the server's request log rather than from the
        // queue.
        RemoteConfig.reportUrl(server.baseUrl() + "/files/ping");
        assertTrue(waitFor(() -> server.requests().contains("/files/ping"), 8000));
    }

    @Test
    public void gdprCallsCarryTheStatusAndReturnTheCountryFlag() throws Exception {
        UPAdsSdk.init(app);
        RemoteConfig.reportGdprStatus(1);
        // The status reaches the server as the string "1".
        assertTrue(waitFor(() -> "1".equals(server.gdprStatus()), 8000));
        server.setGdprIp("1");
        RemoteConfig.fetchGdprIp(cb());
        assertEquals("1", result());
    }

    @Test
    public void abTestWaitsForTheSdkStartOnItsDaemonThread() throws Exception {
        // Made before UPAdsSdk.init, so the call waits for the SDK to start.
        RemoteConfig.fetchAbTestConfig(app, "acc", true, 1, "store", "f", 25, new String[]{"a"}, cb());
        RemoteConfig.fetchAbTestConfig(app, "acc", true, 1, "store", "f", 25, null, cb());
        assertEquals(FAILED, result()); // the second at once: the first still waits
        // The waiting call also ends on its failure path, within result's 8 s.
        assertEquals(FAILED, result());
        UPAdsSdk.init(app);
        // After init, the same call succeeds with a non-empty string.
        RemoteConfig.fetchAbTestConfig(app, "acc", false, 0, "store", null, 0, null, cb());
        Object reply = result();
        assertTrue(reply instanceof String && !((String) reply).isEmpty());
    }

    @Test
    public void probesDecideByTheFirstAnswer() throws Exception {
        RemoteConfig.probeUrls(cb());
        // A normal probe reply gives true, and a reply starting with ERROR gives false.
        assertEquals(true, result());
        server.setProbeReply("ERROR: blocked");
        RemoteConfig.probeUrls(cb());
        assertEquals(false, result());
        // With the server stopped, the probe cannot connect and takes the failure path instead of
        // returning false.
        server.stop();
        RemoteConfig.probeUrls(cb());
        assertEquals(FAILED, result());
    }

    @Test
    public void attributionGoesToItsFixedAddressAndEndsOnItsFailurePath() throws Exception {
        com.up.channel.UpAnalysis.init(app, "product", "channel", null);
        // A local proxy takes the request, so the fixed host is never looked up or reached.
        try (java.net.ServerSocket proxy = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            // An array so the accept thread can hand the line back to the test.
            final String[] first = new String[1];
            Thread accept = new Thread(() -> {
                try (java.net.Socket socket = proxy.accept()) {
                    // Reads only the proxy request line and never answers, so the attribution call
                    // ends on its failure path.
                    first[0] = new java.io.BufferedReader(new java.io.InputStreamReader(socket.getInputStream())).readLine();
                } catch (java.io.IOException ignored) {
                }
            });
            accept.start();
            // JVM-wide HTTPS proxy settings; they are cleared in finally so later tests connect
            // directly.
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
            try {
                RemoteConfig.reportAttribution(app, "{}", "rewardvideo", "unity", cb());
                assertEquals(FAILED, result());
            } finally {
                System.clearProperty("https.proxyHost");
                System.clearProperty("https.proxyPort");
            }
            // Waits up to 2 s for the line to be read before checking it.
            accept.join(2000);
            // The CONNECT to port 443 shows that the call went out over HTTPS to its own host, not
            // to the test server.
            assertTrue(first[0], first[0].startsWith("CONNECT b.adsdk.example:443"));
        }
    }

    @Test
    public void errorRepliesTakeTheFailurePath() throws Exception {
        // The failing server makes cached config, version and GDPR calls all end on onFailed.
        server.setFailing(true);
        RemoteConfig.fetchConfigCached(cb());
        assertEquals(FAILED, result());
        RemoteConfig.fetchVersion(cb());
        assertEquals(FAILED, result());
        RemoteConfig.fetchGdprIp(cb());
        assertEquals(FAILED, result());

        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every path with HTTP 200 and an unencoded body whose code is 500.
        plain.createContext("/", exchange -> {
            byte[] body = "{\"code\":500}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        plain.start();
        // Points the SDK's calls at the plain server until the finally block stops it.
        System.setProperty("upads.server", "http://127.0.0.1:" + plain.getAddress().getPort());
        try {
            RemoteConfig.fetchConfigCached(cb()); // not encoded: cannot be decoded
            assertEquals(FAILED, result());
            RemoteConfig.fetchConfig(cb()); // plain, but not code 200
            assertEquals(FAILED, result());
            RemoteConfig.fetchBidding("interstitial", "[]", cb());
            assertEquals(FAILED, result());
        } finally {
            plain.stop(0);
        }
    }

    @Test
    public void innerAdsPackageIsKeptOnlyWhenSizeAndMd5Match() throws Exception {
        byte[] pkg = "inner ads package".getBytes(StandardCharsets.UTF_8);
        server.addFile("inner.pkg", pkg);
        // Hex MD5, zero-padded to 32 digits.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(pkg)));
        JSONObject config = new JSONObject(TestSupport.sampleConfig())
                .put(AdKeys.KEY_INNER_ADS_URL, server.baseUrl() + "/files/inner.pkg")
                .put(AdKeys.KEY_INNER_ADS_SIZE, pkg.length).put(AdKeys.KEY_INNER_ADS_MD5, "0" + md5.substring(1));
        server.setConfig(config.toString());
        UPAdsSdk.init(app);
        // The download is requested; the short sleep lets any write finish before checking that no
        // file was kept.
        assertTrue(waitFor(() -> server.requests().contains("/files/inner.pkg"), 10000));
        Thread.sleep(300);
        assertFalse(InnerAdsDownloader.getFile().exists());

        config.put(AdKeys.KEY_INNER_ADS_MD5, md5);
        // A new version, then a reset and a fresh init, so the SDK takes the config that has the
        // correct digest.
        server.setConfig(config.put(AdKeys.KEY_VERSION, "2").toString());
        TestSupport.resetSdk();
        UPAdsSdk.init(app);
        // The package is kept with its full length once both the size and the MD5 match.
        assertTrue(waitFor(() -> InnerAdsDownloader.getFile().length() == pkg.length, 10000));
    }
}
