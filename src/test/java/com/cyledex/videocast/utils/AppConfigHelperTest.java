/*
 * Checks that AppConfigHelper fetches its configuration over HTTPS through the JVM's proxy and
 * trust-store properties, keeps only values it accepts, and always calls back. The setup turns a
 * MockWebServer into a tunnelling proxy that holds a certificate trusted through a temporary
 * PKCS12 file. Each load queues two responses: one answers the CONNECT and upgrades the socket to
 * TLS, and the other carries the body. The helper's values are static and outlive a test, so
 * teardown loads DEFAULTS while the server is still up and only then shuts it down and clears the
 * properties.
 */
package com.cyledex.videocast.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * The config host is reached through the JVM's own proxy and trust settings: a local server that
 * tunnels HTTPS and holds a certificate for it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppConfigHelperTest {

    /**
     * Restored after every test. Each value lies inside the ranges the first test probes, for
     * example startup_ad_inter 45000 within 30000 to 150000 and srs 2 within 2 to 10, so loading
     * this body resets every getter.
     */
    private static final String DEFAULTS = "{\"app_config\":{\"cau\":false},\"ad_config\":{\"s_sp_ad\":true,"
            + "\"splash_ad\":3,\"s_st_ad\":true,\"startup_ad\":3,\"before_cast_ad\":3,\"after_cast_ad\":3,"
            + "\"bn_ad\":3,\"rc_ad\":2,\"startup_ad_inter\":45000,\"ad_inter\":80000},"
            + "\"splash_config\":{\"srs\":2,\"srw\":2,\"scit\":9000}}";

    /**
     * Plays both roles: the HTTPS proxy that receives the CONNECT, and the config host reached
     * through that tunnel.
     */
    private final MockWebServer server = new MockWebServer();
    private Context context;

    @Before
    public void startConfigHost() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The subject alternative name must match the host the helper requests, or hostname
        // verification fails once the tunnel switches to TLS.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("appconfig.example").build();
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        // Loading with null initialises an empty keystore, which must happen before any entry can
        // be set.
        trustStore.load(null, null);
        trustStore.setCertificateEntry("appconfig", certificate.certificate());
        // The javax.net.ssl.trustStore property takes a file path, so the in-memory store is
        // written to a temporary file first.
        File trustFile = File.createTempFile("trust", ".p12");
        try (FileOutputStream out = new FileOutputStream(trustFile)) {
            trustStore.store(out, "secret".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        // The second argument makes the server expect a CONNECT tunnel before serving HTTPS, which
        // is what a client configured with an HTTPS proxy sends.
        server.useHttps(serverCertificates.sslSocketFactory(), true);
        server.start();
        // The https.proxyHost and https.proxyPort properties send the helper's HTTPS traffic to
        // this local server.
        System.setProperty("https.proxyHost", server.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void restoreDefaults() throws Exception {
        // Must run before shutdown, since the defaults body is served by this server.
        load(DEFAULTS);
        server.shutdown();
        // Clears exactly the five properties the setup set, so later tests in the same JVM connect
        // without this proxy.
        for (String key : new String[]{"https.proxyHost", "https.proxyPort", "javax.net.ssl.trustStore",
                "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"}) {
            System.clearProperty(key);
        }
    }

    /** Loads the config, served with the given body, or with none when null. */
    private boolean load(String body) {
        // A null body queues nothing, for the offline case where no request should reach the
        // server.
        if (body != null) {
            // Answers the CONNECT. UPGRADE_TO_SSL_AT_END switches the socket to TLS after this
            // reply, and clearHeaders leaves the tunnel reply without body headers.
            server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END).clearHeaders());
            server.enqueue(new MockResponse().setBody(body));
        }
        final AtomicBoolean called = new AtomicBoolean();
        AppConfigHelper.loadAppConfiguration(context, new AppConfigHelper.Callback() {
            @Override
            public void onConfigLoaded() {
                called.set(true);
            }
        });
        // True only if the callback ran before loadAppConfiguration returned, so each
        // assertTrue(load(...)) also checks that the callback fires synchronously.
        return called.get();
    }

    @Test
    public void takesValuesInRangeAndKeepsThemForBadOrMissingKeys() throws Exception {
        assertTrue(load("{\"app_config\":{\"cau\":true},\"ad_config\":{\"s_sp_ad\":false,\"splash_ad\":0,"
                + "\"s_st_ad\":false,\"startup_ad\":2,\"before_cast_ad\":0,\"after_cast_ad\":2,\"bn_ad\":0,"
                + "\"rc_ad\":3,\"startup_ad_inter\":30000,\"ad_inter\":200000},"
                + "\"splash_config\":{\"srs\":10,\"srw\":0,\"scit\":0}}"));
        // The CONNECT names port 443, so the helper asked for the default HTTPS port and reached
        // the server only as its proxy.
        assertEquals("CONNECT appconfig.example:443 HTTP/1.1", server.takeRequest(10, java.util.concurrent.TimeUnit.SECONDS).getRequestLine());
        assertEquals("GET /app_config/videocast_config.json HTTP/1.1", server.takeRequest(10, java.util.concurrent.TimeUnit.SECONDS).getRequestLine());
        // The first body sets every getter to exactly the values sent.
        assertConfig(true, false, 0, false, 2, 0, 2, 0, 3, 30000, 200000, 10, 0, 0);

        // Out of range (one past each bound), wrong types and missing keys keep what was loaded.
        assertTrue(load("{\"app_config\":{},\"ad_config\":{\"s_sp_ad\":\"x\",\"startup_ad_inter\":29999,"
                + "\"ad_inter\":200001},\"splash_config\":{\"srs\":1,\"srw\":7,\"scit\":-1}}"));
        // 29999 is one under the 30000 accepted above, and 200001 one over the 200000 accepted
        // above, so each bad key leaves its earlier value in place.
        assertConfig(true, false, 0, false, 2, 0, 2, 0, 3, 30000, 200000, 10, 0, 0);
        // The opposite bounds: 150001 for startup_ad_inter, 29999 for ad_inter, srs 11 against the
        // accepted 10, and srw -1 against the accepted 0.
        assertTrue(load("{\"ad_config\":{\"startup_ad_inter\":150001,\"ad_inter\":29999},"
                + "\"splash_config\":{\"srs\":11,\"srw\":-1}}"));
        assertConfig(true, false, 0, false, 2, 0, 2, 0, 3, 30000, 200000, 10, 0, 0);
        // A body that is not JSON changes nothing.
        assertTrue(load("<html>down</html>"));
        // The assertTrue above shows the callback still fires when the body cannot be parsed.
        assertConfig(true, false, 0, false, 2, 0, 2, 0, 3, 30000, 200000, 10, 0, 0);
    }

    @Test
    public void offlineKeepsTheValuesAndStillCallsBack() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the helper must not connect at all.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        int adInterval = AppConfigHelper.getAdIntervalTimeMs();
        assertTrue(load(null));
        assertEquals(adInterval, AppConfigHelper.getAdIntervalTimeMs());
        // No request reached the server, so the unchanged interval comes from skipping the fetch,
        // not from a failed one.
        assertEquals(0, server.getRequestCount());
        // Puts the network back as it was before the test.
        shadowOf(connectivity).setActiveNetworkInfo(online);
    }

    /**
     * Arguments follow the getter order below, one argument per getter.
     */
    private static void assertConfig(boolean consentAllUsers, boolean showSplash, int splashNetwork,
                                     boolean showStartup, int startupNetwork, int beforeCastNetwork,
                                     int afterCastNetwork, int bannerNetwork, int rewardedNetwork,
                                     int startupInterval, int adInterval, int rateShow, int rateWait,
                                     int closeImageTimeout) {
        assertEquals(consentAllUsers, AppConfigHelper.isConsentAllUsers());
        assertEquals(showSplash, AppConfigHelper.isShowSplashAd());
        assertEquals(splashNetwork, AppConfigHelper.getSplashAdNetworkUsed());
        assertEquals(showStartup, AppConfigHelper.isShowStartupAd());
        assertEquals(startupNetwork, AppConfigHelper.getStartupAdNetworkUsed());
        assertEquals(beforeCastNetwork, AppConfigHelper.getBeforeCastAdNetworkUsed());
        assertEquals(afterCastNetwork, AppConfigHelper.getAfterCastAdNetworkUsed());
        assertEquals(bannerNetwork, AppConfigHelper.getBannerAdNetworkUsed());
        assertEquals(rewardedNetwork, AppConfigHelper.getRewardedCastAdNetworkUsed());
        assertEquals(startupInterval, AppConfigHelper.getStartupAdIntervalTimeMs());
        assertEquals(adInterval, AppConfigHelper.getAdIntervalTimeMs());
        assertEquals(rateShow, AppConfigHelper.getSplashRateShow());
        assertEquals(rateWait, AppConfigHelper.getSplashRateWait());
        assertEquals(closeImageTimeout, AppConfigHelper.getSplashCloseImageTimeout());
    }
}
