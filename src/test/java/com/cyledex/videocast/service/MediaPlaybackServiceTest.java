/*
 * Starts casts straight through the playback service, with a TV device built in the test, then
 * fetches the URL each cast reports. Each cast must serve its own file on the port stored in
 * preferences at that moment. A new cast stops the previous server, and a port that is not a
 * number falls back to 4500. A second test checks that closing the host leaves no scheduled task
 * on the main looper.
 */
package com.cyledex.videocast.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.CastService;
import com.cyledex.videocast.AppHost;
import com.cyledex.videocast.utils.StreamHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackServiceTest {

    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * The file is written at the storage root rather than under Movies, since the service is
     * handed its path directly.
     */
    private static String putVideo(String name, byte[] bytes) throws IOException {
        File video = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(video.toPath(), bytes);
        return video.getPath();
    }

    private String cast(String path, String mimeType) {
        // The device is connected before being handed to the service with the mime type, path and
        // file name; the URL is read from the media info the service keeps for the cast.
        ConnectableDevice tv = new ConnectableDevice("TV", new CastService());
        tv.connect();
        host.getService().startDevicePlayer(tv, mimeType, path, new File(path).getName());
        return host.getService().getMediaInfo().getUrl();
    }

    private static void setPort(String port) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_port_value", port).commit();
    }

    @Test
    public void eachCastStreamsItsOwnFileOnThePortSetThen() throws Exception {
        byte[] first = new byte[5000];
        byte[] second = new byte[7000];
        // Different seeds give the two files different contents, so a byte-for-byte match shows
        // which file a server sent.
        new Random(1).nextBytes(first);
        new Random(2).nextBytes(second);
        String firstUrl = cast(putVideo("a.mp4", first), StreamHelper.STREAM_FORMAT_MP4);
        // No port has been stored yet, so the first cast is served on 4500.
        assertTrue(firstUrl, firstUrl.contains(":4500/media?"));
        assertArrayEquals(first, AppHost.fetch(firstUrl, null, "video/mp4"));

        setPort("4601");
        String secondUrl = cast(putVideo("b.ts", second), StreamHelper.STREAM_FORMAT_MPEGTS);
        assertTrue(secondUrl, secondUrl.contains(":4601/media?"));
        assertArrayEquals(second, AppHost.fetch(secondUrl, null, "video/mpeg-ts"));
        // Once the second cast has started, fetching the first URL must fail with an IOException.
        try {
            AppHost.fetch(firstUrl, null, "video/mp4");
            fail("the first server still answers");
        } catch (IOException expected) {
            // the server of the first cast has stopped
        }

        // A value that cannot be read as a port sends the third cast back to 4500.
        setPort("not a port");
        String thirdUrl = cast(putVideo("c.mkv", first), StreamHelper.STREAM_FORMAT_MKV);
        assertTrue(thirdUrl, thirdUrl.contains(":4500/media?"));
        assertArrayEquals(first, AppHost.fetch(thirdUrl, null, "video/mkv"));
    }

    @Test
    public void aDestroyedServiceStopsPollingTheTv() throws Exception {
        cast(putVideo("a.mp4", new byte[5000]), StreamHelper.STREAM_FORMAT_MP4);
        // A second of main-looper time lets polling start; after close a further second runs
        // whatever was due, and a next task time of zero means nothing is left scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.close();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
