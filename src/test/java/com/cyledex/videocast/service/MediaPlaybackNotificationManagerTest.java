/*
 * Casts a video to a TV through the main screen, then drives playback from the media
 * notification's actions. Without the pro version each action only shows a toast and leaves
 * playback running. With pro, pause, play and stop reach the service, the screen's button follows,
 * and stop removes the notification.
 */
package com.cyledex.videocast.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.connectsdk.service.capability.MediaControl.PlayStateStatus;
import com.cyledex.videocast.AppHost;
import com.cyledex.videocast.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackNotificationManagerTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // At 100000 bytes a second the 3000000-byte film lasts thirty seconds, so it is still
        // playing when the actions are tapped.
        System.setProperty("connectsdk.byteRate", "100000");
        File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        movies.mkdirs();
        Files.write(new File(movies, "film.mp4").toPath(), new byte[3000000]);
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void cast(Activity screen) throws InterruptedException {
        ExpandableListView list = screen.findViewById(R.id.video_list);
        // The list shows a folder row and then the video row, so a count of two means film.mp4 is
        // listed and position 1 is the video itself.
        AppHost.waitFor(() -> list.getCount() == 2);
        // Clicking the video row starts the cast; the wait that follows ends only once the service
        // reports Playing.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        AppHost.waitFor(() -> host.getService().getPlaybackState() == PlayStateStatus.Playing);
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Taps the notification's action that has the label. */
    private static void tap(String label) throws Exception {
        // Only the first notification is searched, and an action is matched by its exact label
        // text.
        for (Notification.Action action : notifications().get(0).actions) {
            if (action.title.toString().equals(label)) {
                action.actionIntent.send();
                // Sending the PendingIntent only queues it; running the host lets the action be
                // handled before the caller checks the playback state.
                AppHost.run(1000);
                return;
            }
        }
        // A label that no action has fails the test instead of passing silently.
        throw new AssertionError("no action " + label);
    }

    @Test
    public void withoutProTheActionsOnlySayProIsRequired() throws Exception {
        cast(host.launch());
        Notification notification = notifications().get(0);
        assertEquals("film.mp4", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The text ends with the name of the TV the film was cast to.
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith(" Living Room TV"));

        tap("Pause");
        assertEquals("Pro version required", ShadowToast.getTextOfLatestToast());
        // Pause and Stop both leave the state Playing, so neither was passed on to the device.
        assertEquals(PlayStateStatus.Playing, host.getService().getPlaybackState());
        tap("Stop");
        assertEquals(PlayStateStatus.Playing, host.getService().getPlaybackState());
    }

    @Test
    public void inTheProVersionTheActionsControlPlayback() throws Exception {
        Activity screen = host.launchPro();
        cast(screen);
        tap("Pause");
        assertEquals(PlayStateStatus.Paused, host.getService().getPlaybackState());
        assertEquals("Play", ((TextView) screen.findViewById(R.id.play_pause_button)).getText().toString());
        tap("Play");
        assertEquals(PlayStateStatus.Playing, host.getService().getPlaybackState());
        tap("Stop");
        // Stop takes the service back to Idle and removes the notification, so the list is empty.
        assertEquals(PlayStateStatus.Idle, host.getService().getPlaybackState());
        assertTrue(notifications().isEmpty());
    }
}
