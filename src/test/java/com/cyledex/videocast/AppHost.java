package com.cyledex.videocast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.cyledex.videocast.service.MediaPlaybackService;
import com.cyledex.videocast.utils.Cipher;
import com.cyledex.videocast.utils.IAPConfig;

import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.Purchase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.security.Permission;
import java.time.Duration;

/**
 * The host's part for the app under Robolectric: what the device, the user's answers to the
 * system's prompts, and the system's start of activities and services do.
 */
public class AppHost {

    private ServiceController<MediaPlaybackService> service;
    private ActivityController<? extends Activity> screen;

    /**
     * Storage access granted, Wi-Fi joined at this machine's loopback address, and
     * MediaPlaybackService ready for binding as the system would create it.
     */
    public AppHost() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_EXTERNAL_STORAGE);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);

        service = Robolectric.buildService(MediaPlaybackService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class),
                service.get().onBind(null));
    }

    public MediaPlaybackService getService() {
        return service.get();
    }

    /**
     * Ends the shown screen and the service, as the system does when the app goes.
     */
    public void close() {
        if (screen != null && !screen.get().isDestroyed()) {
            screen.pause().stop().destroy();
        }
        service.destroy();
    }

    /**
     * Starts the activity the manifest's MAIN/LAUNCHER filter names, as the launcher does, and
     * runs the app on to the screen it reaches.
     */
    public Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        return start(main.setClassName(app, launcher.activityInfo.name));
    }

    /**
     * Starts the activity the intent names, then each activity the app starts, until the screen
     * shown starts no other for a second.
     */
    public Activity start(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int quiet = 0; quiet < 20; quiet++) {
            if (intent != null) {
                if (screen != null && screen.get().isFinishing() && !screen.get().isDestroyed()) {
                    screen.pause().stop().destroy();
                }
                screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
                quiet = 0;
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && intent.getComponent() == null) {
                intent = null; // a system screen, such as the permission prompt
            }
        }
        return screen.get();
    }

    /**
     * Launches with a purchase that the billing stand-in reports, recorded by this test's own
     * call: the app stores the licence and restarts (its System.exit trapped here), and runs on
     * from the restart.
     */
    public Activity launchPro() throws Exception {
        String sku = IAPConfig.SKU_VIDEOCAST_PRO;
        OpenIabHelper.recordTestPurchase(RuntimeEnvironment.getApplication(), new Purchase(sku, Cipher.encode(sku + sku.length() * 13, 21)));
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
        try {
            launch();
            throw new AssertionError("the app did not restart");
        } catch (SecurityException exit) {
            // the restart the app asked for before it exited
        } finally {
            System.setSecurityManager(null);
        }
        return start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * Fetches the URL as a TV does, checking the status (206 for a range) and the content type.
     */
    public static byte[] fetch(String url, String range, String contentType) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        assertEquals(range == null ? 200 : 206, connection.getResponseCode());
        assertEquals(contentType, connection.getContentType());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        return body.toByteArray();
    }

    /**
     * Waits up to ten seconds for Firebase to store the given analytics collection setting, and
     * returns the one stored.
     */
    public static Object waitForAnalyticsCollection(boolean enabled) throws InterruptedException {
        Object stored = null;
        for (int i = 0; i < 100 && !Boolean.valueOf(enabled).equals(stored); i++) {
            Thread.sleep(100);
            stored = RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gms.measurement.prefs",
                    Context.MODE_PRIVATE).getAll().get("measurement_enabled");
        }
        return stored;
    }

    /**
     * Runs the app for the given time.
     */
    public static void run(int millis) throws InterruptedException {
        for (int i = 0; i < millis / 50; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * Runs the main looper until the condition holds, for up to ten seconds.
     */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
