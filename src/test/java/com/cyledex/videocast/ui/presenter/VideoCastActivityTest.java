/*
 * Drives the main screen through the host. It covers listing stored videos by folder with a search
 * filter, and asking for video read access. It also covers casting to the TV found and fetching
 * from the app's local HTTP server, the playback controls, the case where no TV is found, the
 * about dialog and the ad timing. Both the service's playback state and the screen's texts are
 * checked, since the screen is expected to follow the device.
 */
package com.cyledex.videocast.ui.presenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.connectsdk.service.capability.MediaControl.PlayStateStatus;
import com.cyledex.videocast.AppHost;
import com.cyledex.videocast.R;
import com.cyledex.videocast.utils.AdHelper;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class VideoCastActivityTest {

    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // A test that empties connectsdk.devices would otherwise leave the other tests without a
        // TV.
        System.clearProperty("connectsdk.devices");
        host.close();
    }

    private static byte[] putVideo(String folder, String name, int size) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        byte[] bytes = new byte[size];
        // Seeding with the size gives every file of one size the same, repeatable contents.
        new Random(size).nextBytes(bytes);
        Files.write(new File(dir, name).toPath(), bytes);
        return bytes;
    }

    /** The names the list shows, folders and their videos in order. */
    private static List<String> shown(Activity screen) {
        ExpandableListAdapter adapter = ((ExpandableListView) screen.findViewById(R.id.video_list)).getExpandableListAdapter();
        List<String> names = new ArrayList<>();
        // A null adapter, before anything is listed, gives an empty list.
        for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++) {
            // Group and child items are maps, and the shown name is their "name" entry.
            names.add(((Map<?, ?>) adapter.getGroup(g)).get("name").toString());
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                names.add(((Map<?, ?>) adapter.getChild(g, c)).get("name").toString());
            }
        }
        return names;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Launches the app, finds the video by name and casts it to the TV shown. */
    private Activity cast(String name) throws Exception {
        Activity screen = host.launch();
        ((TextView) screen.findViewById(R.id.search_field)).setText(name);
        ExpandableListView list = screen.findViewById(R.id.video_list);
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        return screen;
    }

    @Test
    public void listsTheStoredVideosByFolderAndTheSearchNarrowsThem() throws Exception {
        putVideo("Movies", "Cat.mp4", 10);
        putVideo("Movies", "dog.mkv", 10);
        putVideo("DCIM/Camera", "cat walk.ts", 10);
        putVideo("Movies", "notes.txt", 10);
        Activity screen = host.launch();
        AppHost.waitFor(() -> shown(screen).size() == 5);
        // The five rows are two folders and three videos; notes.txt is not listed.
        assertEquals("[Camera, cat walk.ts, Movies, Cat.mp4, dog.mkv]", shown(screen).toString());

        ((TextView) screen.findViewById(R.id.search_field)).setText("CAT");
        assertEquals("[Camera, cat walk.ts, Movies, Cat.mp4]", shown(screen).toString());
        ((TextView) screen.findViewById(R.id.search_field)).setText("mkv");
        assertEquals("[Movies, dog.mkv]", shown(screen).toString());
        ((TextView) screen.findViewById(R.id.search_field)).setText("");
        assertEquals(5, shown(screen).size());
    }

    @Test
    public void asksForStorageAccessAndListsTheVideosOnceGranted() throws Exception {
        putVideo("Movies", "a.mp4", 10);
        // With access denied, the screen asks for READ_MEDIA_VIDEO and lists nothing until a
        // granted result arrives.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        Activity screen = host.launch();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Collections.singletonList(Manifest.permission.READ_MEDIA_VIDEO), Arrays.asList(request.requestedPermissions));
        assertEquals(Collections.emptyList(), shown(screen));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        // Robolectric does not answer permission requests, so the result is delivered by hand with
        // the same request code.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppHost.waitFor(() -> shown(screen).size() == 2);
        assertEquals("[Movies, a.mp4]", shown(screen).toString());
    }

    @Test
    public void castingMakesTheDeviceFetchTheFileFromTheAppServer() throws Exception {
        // At 100000 bytes a second the 150000-byte clip lasts 1.5 seconds, which the screen shows
        // as 0:01 once finished.
        System.setProperty("connectsdk.byteRate", "100000");
        byte[] video = putVideo("Movies", "clip.mp4", 150000);
        Activity screen = cast("clip.mp4");
        AppHost.waitFor(() -> host.getService().getPlaybackState() == PlayStateStatus.Playing);
        assertEquals(PlayStateStatus.Playing, host.getService().getPlaybackState());
        assertEquals("clip.mp4", text(screen, R.id.now_playing_text));

        String url = host.getService().getMediaInfo().getUrl();
        // Loopback address, default port 4500, path media and a numeric query.
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:4500/media\\?\\d+"));
        assertArrayEquals(video, AppHost.fetch(url, null, "video/mp4"));
        byte[] range = new byte[100];
        System.arraycopy(video, 1000, range, 0, 100);
        // The range bytes=1000-1099 includes both ends, so it returns the 100 bytes copied from
        // offset 1000.
        assertArrayEquals(range, AppHost.fetch(url, "bytes=1000-1099", "video/mp4"));
        // The same server also serves the logo asset; its length must equal the size of the asset
        // stream.
        byte[] logo = AppHost.fetch(url.replaceAll("/media.*", "/app_logo.png"), null, "image/png");
        try (InputStream asset = screen.getAssets().open("text/html/app_logo.png")) {
            assertEquals(asset.available(), logo.length);
        }

        // The TV plays all it fetched: 150000 bytes at 100000 a second.
        AppHost.waitFor(() -> host.getService().getPlaybackState() == PlayStateStatus.Finished);
        assertEquals(PlayStateStatus.Finished, host.getService().getPlaybackState());
        AppHost.waitFor(() -> text(screen, R.id.duration_text).equals("0:01"));
        assertEquals("0:01", text(screen, R.id.duration_text));
    }

    @Test
    public void withNoTvFoundTheVideosAreListedAndChoosingOneAsksForATv() throws Exception {
        // An empty connectsdk.devices means no TV is found.
        System.setProperty("connectsdk.devices", "");
        putVideo("Movies", "clip.mp4", 10);
        Activity screen = cast("clip.mp4");
        assertEquals("[Movies, clip.mp4]", shown(screen).toString());
        assertEquals(0, ((Spinner) screen.findViewById(R.id.device_spinner)).getCount());
        assertEquals("Select a TV first", ShadowToast.getTextOfLatestToast());
        AppHost.run(500);
        // No media info means the click never started a cast.
        assertNull(host.getService().getMediaInfo());
    }

    @Test
    public void theControlsReachTheDeviceAndTheScreenFollows() throws Exception {
        // 2000000 bytes at 100000 a second give a 20-second video, shown as 0:20.
        System.setProperty("connectsdk.byteRate", "100000");
        putVideo("Movies", "long.mkv", 2000000);
        Activity screen = cast("long.mkv");
        Button playPause = screen.findViewById(R.id.play_pause_button);
        AppHost.waitFor(() -> playPause.getText().toString().equals("Pause") && text(screen, R.id.duration_text).equals("0:20"));
        assertEquals("Pause", playPause.getText().toString());
        assertEquals("0:20", text(screen, R.id.duration_text));

        playPause.performClick();
        AppHost.waitFor(() -> playPause.getText().toString().equals("Play"));
        assertEquals(PlayStateStatus.Paused, host.getService().getPlaybackState());
        AppHost.run(600);
        // The position is read after the pause has settled and must be unchanged 1200 later.
        String pausedAt = text(screen, R.id.position_text);
        AppHost.run(1200);
        assertEquals(pausedAt, text(screen, R.id.position_text));

        playPause.performClick();
        AppHost.waitFor(() -> playPause.getText().toString().equals("Pause"));

        SeekBar seekBar = screen.findViewById(R.id.seek_bar);
        // 75 on the bar is three quarters of the 20-second video, so the position must read 0:15;
        // play may move the bar on by the time it is checked, hence at least 75.
        seekBar.setProgress(75);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        AppHost.waitFor(() -> text(screen, R.id.position_text).startsWith("0:15"));
        assertTrue(text(screen, R.id.position_text), text(screen, R.id.position_text).startsWith("0:15"));
        assertTrue(seekBar.getProgress() >= 75);

        // Stop takes the service to Idle, and the button goes back to Play.
        screen.findViewById(R.id.stop_button).performClick();
        AppHost.waitFor(() -> host.getService().getPlaybackState() == PlayStateStatus.Idle);
        assertEquals(PlayStateStatus.Idle, host.getService().getPlaybackState());
        assertEquals("Play", playPause.getText().toString());
    }

    @Test
    public void aboutShowsTheAboutText() throws Exception {
        Activity screen = host.launch();
        shadowOf(screen).clickMenuItem(R.id.action_about);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("About VideoCast", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                .startsWith("VideoCast casts the videos on your phone"));
    }

    @Test
    @Config(instrumentedPackages = "com.cyledex.videocast.utils") // AdHelper's clock is the host's
    public void theBannerLoadsAndTheStartupAdWaitsForItsInterval() throws Exception {
        Activity screen = host.launch();
        AdView banner = screen.findViewById(R.id.ad_view);
        assertEquals(android.view.View.VISIBLE, banner.getVisibility());
        // In the free version the banner is shown and already loading right after launch.
        assertTrue(banner.isLoading());

        // The ads were set up at launch, about a second ago: the startup ad waits 45 s from then.
        assertEquals(false, AdHelper.canShowStartupAd());
        // 40 seconds is short of the startup ad's interval and 46 is past it, so only the last
        // check sees true.
        ShadowLooper.idleMainLooper(40, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(false, AdHelper.canShowStartupAd());
        ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(true, AdHelper.canShowStartupAd());
    }
}
