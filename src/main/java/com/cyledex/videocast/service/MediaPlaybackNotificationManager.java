/*
 * Shows a media-style notification for a casting MediaPlaybackService and turns its buttons into
 * playback commands. startNotification builds the first notification, registers a service callback
 * and registers this object as a receiver for pause, play and stop broadcasts, then puts the
 * service in the foreground. The callback rebuilds the notification on media or state changes.
 * stopNotification undoes these steps. The mStarted flag is the state they share: it makes start
 * and stop take effect once per cycle and decides whether a built notification gets the ongoing
 * settings.
 */
package com.cyledex.videocast.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.capability.MediaControl;
import com.cyledex.videocast.R;
import com.cyledex.videocast.ui.presenter.VideoCastActivity;
import com.cyledex.videocast.utils.thumbnailutils.BitmapCache;

public class MediaPlaybackNotificationManager extends BroadcastReceiver {

    private static final String TAG = "MediaPlaybackMgr";

    private static final int REQUEST_CODE = 100;
    /**
     * One id is used for startForeground, notify and cancel, so each rebuilt notification replaces
     * the shown one instead of adding another.
     */
    private static final int NOTIFICATION_ID = 0x200;

    private static final String ACTION_PLAYBACK_PREV = "com.cyledex.videocast.playback.prev";
    private static final String ACTION_PLAYBACK_PAUSE = "com.cyledex.videocast.playback.pause";
    private static final String ACTION_PLAYBACK_PLAY = "com.cyledex.videocast.playback.play";
    private static final String ACTION_PLAYBACK_STOP = "com.cyledex.videocast.playback.stop";
    private static final String ACTION_PLAYBACK_NEXT = "com.cyledex.videocast.playback.next";

    private final MediaPlaybackService mediaPlaybackService;
    private NotificationManager mNotificationManager;
    private PendingIntent mStopIntent;
    private PendingIntent mPauseIntent;
    private PendingIntent mPlayIntent;
    private String channelId = "default_com.cyledex.videocast_channel_id";


    /**
     * Runs only between startNotification and stopNotification, the span in which it is
     * registered; each change posts a freshly built notification so title, thumbnail and the
     * play/pause button follow the service.
     */
    private final MediaPlaybackService.Callback mediaPlaybackServiceCallback
            = new MediaPlaybackService.Callback() {
        @Override
        public void onMediaChanged(@Nullable MediaInfo media) {
            Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }

        @Override
        public void onPlaybackStateChanged(MediaControl.PlayStateStatus state) {
            // Any state other than Playing or Paused removes the notification and leaves the
            // foreground through stopNotification.
            if (state == MediaControl.PlayStateStatus.Playing ||
                    state == MediaControl.PlayStateStatus.Paused) {
                Notification notification = createNotification();
                if (notification != null) {
                    mNotificationManager.notify(NOTIFICATION_ID, notification);
                }
            } else {
                stopNotification();
            }
        }
    };
    /**
     * Guards startNotification and stopNotification so repeated calls do nothing, and tells
     * createNotification whether the notification is already running.
     */
    private boolean mStarted = false;

    public MediaPlaybackNotificationManager(MediaPlaybackService service) {
        mediaPlaybackService = service;

        if (mediaPlaybackService != null) {
            mediaPlaybackService.unregisterCallback(mediaPlaybackServiceCallback);
        }

        if (mStarted) {
            mediaPlaybackService.registerCallback(mediaPlaybackServiceCallback);
        }
        mNotificationManager = (NotificationManager) mediaPlaybackService
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on; the channel is created once, and
        // later constructions reuse the existing one by the same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = mediaPlaybackService.getString(R.string.app_name);
            NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            if (mNotificationManager.getNotificationChannel(channelId) == null)
                mNotificationManager.createNotificationChannel(chan);
        }


        String pkg = mediaPlaybackService.getPackageName();
        // All three broadcasts share REQUEST_CODE, but their different actions make them distinct
        // PendingIntents, so FLAG_CANCEL_CURRENT on one does not cancel the others; setPackage
        // limits delivery to this app.
        mStopIntent = PendingIntent.getBroadcast(mediaPlaybackService, REQUEST_CODE,
                new Intent(ACTION_PLAYBACK_STOP).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mPauseIntent = PendingIntent.getBroadcast(mediaPlaybackService, REQUEST_CODE,
                new Intent(ACTION_PLAYBACK_PAUSE).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mPlayIntent = PendingIntent.getBroadcast(mediaPlaybackService, REQUEST_CODE,
                new Intent(ACTION_PLAYBACK_PLAY).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);


        // Cancel all notifications
        mNotificationManager.cancelAll();
    }

    /**
     * Adds exactly two actions in a fixed order, play or pause at index 0 and stop at index 1,
     * which the compact view in createNotification relies on. Playing shows Pause; every other
     * state shows Play.
     */
    private void addPlayPauseStopAction(NotificationCompat.Builder builder) {
        String label;
        int icon;
        PendingIntent intent;
        if (mediaPlaybackService.getPlaybackState() == MediaControl.PlayStateStatus.Playing) {
            label = mediaPlaybackService.getString(R.string.label_pause);
            icon = R.drawable.ic_media_pause;
            intent = mPauseIntent;
        } else {
            label = mediaPlaybackService.getString(R.string.label_play);
            icon = R.drawable.ic_media_play;
            intent = mPlayIntent;
        }
        builder.addAction(icon, label, intent);
        builder.addAction(R.drawable.ic_media_stop,
                mediaPlaybackService.getString(R.string.label_stop), mStopIntent);
    }

    private PendingIntent createContentIntent() {
        Intent openUI = new Intent(mediaPlaybackService, VideoCastActivity.class);
        // FLAG_ACTIVITY_SINGLE_TOP lets a tap reuse the activity when it is already on top instead
        // of stacking a second copy.
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(mediaPlaybackService, REQUEST_CODE, openUI,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private Notification createNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mediaPlaybackService, channelId);
        addPlayPauseStopAction(builder);
        MediaInfo media = mediaPlaybackService.getMediaInfo();
        // Uses the cached thumbnail of the current video when present, otherwise falls back to the
        // launcher icon so the large icon is never empty.
        Bitmap thumb = BitmapCache.GetInstance().getBitmapFromDiskCache(mediaPlaybackService.getCurrentVideo());
        if (thumb == null) {
            thumb = BitmapFactory.decodeResource(mediaPlaybackService.getResources(),
                    R.mipmap.ic_launcher);
        }

        MediaStyle mediaStyle = new MediaStyle();
        // Indices refer to the order from addPlayPauseStopAction: 0 is play/pause and 1 is stop,
        // so both stay visible when collapsed.
        mediaStyle.setShowActionsInCompactView(0, 1);

        builder.setColor(mediaPlaybackService.getResources().getColor(R.color.myPrimaryColor))
                .setSmallIcon(R.drawable.ic_notification)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(createContentIntent())
                .setContentTitle(media.getTitle())
                .setStyle(mediaStyle)
                .setContentText(mediaPlaybackService.getString(R.string.mr_chooser_title)
                        + " " + mediaPlaybackService.getPendingDevice().getFriendlyName())
                .setLargeIcon(thumb);
        // While not started, which includes the first build called from startNotification before
        // mStarted is set, the service leaves the foreground and the timestamp and ongoing
        // settings are skipped.
        if (!mStarted) {
            mediaPlaybackService.stopForeground(true);
        }
        else {
            // setup ongoing flag: ongoing only while playing
            builder.setWhen(0)
                    .setShowWhen(false)
                    .setUsesChronometer(false);
            // Ongoing only while Playing, so a paused notification can be swiped away.
            builder.setOngoing(mediaPlaybackService.getPlaybackState() == MediaControl.PlayStateStatus.Playing);
        }
        builder.setPriority(NotificationCompat.PRIORITY_MAX);

        return builder.build();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only pause, play and stop are in the registered filter; next and prev fall through to a
        // break and do nothing, and any other action is logged.
        switch (action) {
            case ACTION_PLAYBACK_NEXT:
            case ACTION_PLAYBACK_PREV:
                break;
            case ACTION_PLAYBACK_PAUSE:
                // Playback commands reach the service only when the pro check passes; otherwise a
                // short toast is shown and the state is left unchanged.
                if (VideoCastActivity.isProVersion()) {
                    mediaPlaybackService.playbackPause();
                } else {
                    Toast.makeText(context, R.string.pro_version_required, Toast.LENGTH_SHORT).show();
                }
                break;
            case ACTION_PLAYBACK_PLAY:
                if (VideoCastActivity.isProVersion()) {
                    mediaPlaybackService.playbackResume();
                } else {
                    Toast.makeText(context, R.string.pro_version_required, Toast.LENGTH_SHORT).show();
                }

                break;
            case ACTION_PLAYBACK_STOP:
                if (VideoCastActivity.isProVersion()) {
                    mediaPlaybackService.playbackStop();
                } else {
                    Toast.makeText(context, R.string.pro_version_required, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                Log.w(TAG, "Unknown intent ignored. Action=" + action);
                break;
        }

    }

    public void startNotification() {
        if (!mStarted) {
            // Built before registering anything, so the receiver, callback and foreground state
            // are set up only when a notification is available to start the foreground with.
            Notification notification = createNotification();
            if (notification != null) {
                mediaPlaybackService.registerCallback(mediaPlaybackServiceCallback);
                IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_PLAYBACK_PAUSE);
                filter.addAction(ACTION_PLAYBACK_PLAY);
                filter.addAction(ACTION_PLAYBACK_STOP);
                mediaPlaybackService.registerReceiver(this, filter);
                // Starting the foreground with NOTIFICATION_ID makes later notify calls with the
                // same id update this foreground notification.
                mediaPlaybackService.startForeground(NOTIFICATION_ID,
                        notification);
                mStarted = true;
            }
        }
    }

    public void stopNotification() {
        if (mStarted) {
            // Cleared first so that a callback arriving during teardown finds the manager stopped
            // and does not repeat this work.
            mStarted = false;
            mediaPlaybackService.unregisterCallback(mediaPlaybackServiceCallback);
            try {
                mNotificationManager.cancel(NOTIFICATION_ID);
                mediaPlaybackService.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                // ignore if the receiver is not registered.
            }
            // Passing true also removes the foreground notification, matching the cancel above.
            mediaPlaybackService.stopForeground(true);
        }
    }
}
