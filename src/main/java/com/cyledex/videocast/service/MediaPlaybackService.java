/*
 * Casts a local video to a Connect SDK device and tracks its playback for the activities bound to
 * this service. startDevicePlayer finds a local IPv4 address, restarts the HTTP streaming server
 * on the port set in preferences, and builds a MediaInfo with a timestamped URL and a
 * device-specific MIME type. It then asks the device's MediaPlayer to play it. When the launch
 * succeeds, the launch listener stores the session and MediaControl and starts a play-state poll
 * on a Handler. The poll toggles the notification and tells registered Callbacks when the state
 * changes. Pause, resume, seek and stop do nothing unless both a device and a MediaControl are
 * held.
 */
package com.cyledex.videocast.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaControl.PlayStateStatus;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.sessions.LaunchSession;
import com.cyledex.videocast.R;
import com.cyledex.videocast.server.ASyncStreamingServer;
import com.cyledex.videocast.utils.AssetsHelper;
import com.cyledex.videocast.utils.StreamHelper;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The purpose of this service is to:
 * <p>
 * 1. Hold information about the currently connected device.
 * 2. Allow communication between activities and media players.
 * 3. Provide callbacks to activities that want to listen for device events (playback started, stopped, etc).
 * 4. Provide playback control.
 */
public class MediaPlaybackService extends Service {

    public static final String NOTIFICATION_RECEIVER = "com.cyledex.videocast.service.receiver";
    public static final String NOTIFICATION_MEDIA_MESSAGE = "mediaMessage";
    private static final String TAG = MediaPlaybackService.class.getSimpleName();
    /**
     * Stored for callers through the setter and reset to 0 by clearDevice; nothing in this class
     * reads the device position into it.
     */
    private Long lastPlaybackPosition = 0L;
    private List<Callback> callbacks;
    private String currentVideo; // playing video
    /**
     * Set from StreamHelper for each launch; only the exact value "DLNA" changes the MIME choice
     * in startDevicePlayer.
     */
    private String deviceType; // preferred device type
    private LaunchSession launchSession;
    private MediaControl mediaControl;
    private MediaInfo mediaInfo;
    private MediaPlaybackNotificationManager mediaPlaybackNotificationManager;
    private ConnectableDevice pendingDevice;
    /**
     * Null until the first poll reply or until clearDevice runs; the poll compares it by identity,
     * because enum constants are singletons.
     */
    private PlayStateStatus playStateStatus;
    private ASyncStreamingServer streamingServer;
    private final IBinder mBinder = new MediaPlaybackServiceBinder();
    /**
     * Created without an explicit Looper, so it posts to the thread that constructs the service,
     * normally the main thread.
     */
    private final Handler playStateHandler = new Handler();
    /**
     * Each run asks for one play state, and the next run is posted only from inside the reply.
     * When mediaControl is null, no query is made and nothing is rescheduled, so the chain ends
     * there.
     */
    private Runnable updatePlayStateTask = new Runnable() {
        @Override
        public void run() {
            if (mediaControl != null) {
                mediaControl.getPlayState(new MediaControl.PlayStateListener() {
                    @Override
                    public void onSuccess(PlayStateStatus playState) {
                        // Notification and callbacks react only to a change of state. An unchanged
                        // state just reschedules the poll.
                        if (playStateStatus != playState) {
                            playStateStatus = playState;

                            // The notification stays up while the device is buffering, playing or
                            // paused; every other state, including Unknown and Finished, removes
                            // it.
                            if (playState != PlayStateStatus.Buffering
                                    && playState != PlayStateStatus.Playing
                                    && playState != PlayStateStatus.Paused) {
                                mediaPlaybackNotificationManager.stopNotification();
                            } else {
                                mediaPlaybackNotificationManager.startNotification();
                            }

                            // Callbacks run on the Handler's thread, with the same list lock that
                            // register and unregister take.
                            synchronized (callbacks) {
                                for (Callback callback : callbacks) {
                                    callback.onPlaybackStateChanged(playStateStatus);
                                }
                            }

                            if (playStateStatus == PlayStateStatus.Finished) {
                                playStateHandler.removeCallbacks(updatePlayStateTask);
                            }
                        }

                        playStateHandler.postDelayed(updatePlayStateTask, 500);
                    }

                    @Override
                    public void onError(ServiceCommandError error) {
                        // A failed query resets the state to Unknown without telling callbacks,
                        // and polling continues; the next successful reply then differs from
                        // Unknown and is reported.
                        playStateStatus = PlayStateStatus.Unknown;
                        mediaPlaybackNotificationManager.stopNotification();
                        playStateHandler.postDelayed(updatePlayStateTask, 500);
                    }
                });
            }
        }
    };
    private MediaPlayer.LaunchListener mLaunchListener = new MediaPlayer.LaunchListener() {
        @Override
        public void onSuccess(final MediaPlayer.MediaLaunchObject object) {
            // Session and control come from the device's reply, so they stay null until a launch
            // succeeds; every playback control below checks mediaControl for that reason.
            launchSession = object.launchSession;
            mediaControl = object.mediaControl;

            // The first poll is posted 500 ms after launch, and each later poll is posted from
            // within the previous one's reply.
            playStateHandler.postDelayed(updatePlayStateTask, 500);

            synchronized (callbacks) {
                for (Callback callback : callbacks) {
                    // Passes the MediaInfo that startDevicePlayer built just before calling
                    // playMedia.
                    callback.onMediaChanged(mediaInfo);
                }
            }
        }

        @Override
        public void onError(ServiceCommandError error) {
        }
    };

    /**
     * Only builds a server when none exists, so a new path or MIME type takes effect only after
     * stopStreamingServer; startDevicePlayer stops the server first for that reason.
     */
    private void startStreamingServer(int port, String path, String mimeType) {
        if (streamingServer == null) {
            try {
                // Copies the "text/html" assets into cache/www before the server is created. A
                // failure is only printed, and the server is still pointed at cache/www/text/html.
                AssetsHelper.getAssetAppFolder(this, "text/html", this.getCacheDir().getAbsolutePath() + "/www");
            } catch (Exception e) {
                e.printStackTrace();
            }

            streamingServer = new ASyncStreamingServer(port, this.getCacheDir().getAbsolutePath() + "/www/text/html");
            streamingServer.setMediaPath(path);
            streamingServer.setMediaMimeType(mimeType);
        }
    }

    private void stopStreamingServer() {
        if (streamingServer != null) {
            streamingServer.stop();
            streamingServer = null;
        }
    }

    /**
     * Resets all playback state, with the position set back to 0, but does not close the launch
     * session, disconnect the device or cancel a queued poll.
     */
    public void clearDevice() {
        pendingDevice = null;
        deviceType = null;
        playStateStatus = null;
        launchSession = null;
        mediaControl = null;
        mediaInfo = null;
        currentVideo = null;
        lastPlaybackPosition = 0L;
    }

    /**
     * Closes the session with no completion listener and disconnects the device, but leaves
     * pendingDevice and mediaControl set.
     */
    public void disconnectDevice() {
        if (launchSession != null) {
            launchSession.close(null);
        }

        launchSession = null;

        if (pendingDevice != null) {
            pendingDevice.disconnect();
        }
    }

    public String getCurrentVideo() {
        return currentVideo;
    }

    public Long getLastPlaybackPosition() {
        return lastPlaybackPosition;
    }

    public LaunchSession getLaunchSession() {
        return launchSession;
    }

    /**
     * If no device or control is held, the listener is never called, so a caller must not wait for
     * it.
     */
    public void getCurrentPlaybackDuration(MediaControl.DurationListener durationListener) {
        if (pendingDevice != null && mediaControl != null)
            mediaControl.getDuration(durationListener);
    }

    public void getCurrentPlaybackPosition(MediaControl.PositionListener positionListener) {
        if (pendingDevice != null && mediaControl != null)
            mediaControl.getPosition(positionListener);
    }

    public MediaInfo getMediaInfo() { return mediaInfo; }

    public ConnectableDevice getPendingDevice() { return pendingDevice; }

    public PlayStateStatus getPlaybackState() {
        return playStateStatus;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        callbacks = new CopyOnWriteArrayList<>();

        // Must exist before any poll runs, because the poll calls it without a null check.
        mediaPlaybackNotificationManager = new MediaPlaybackNotificationManager(this);
    }

    /**
     * Stop playback and its polling, then drop the session and device, then shut the server, so
     * the receiver is not left fetching from a server that is already gone.
     */
    @Override
    public void onDestroy() {
        playbackStop();
        playStateHandler.removeCallbacks(updatePlayStateTask);
        // Clearing the control makes any poll still in flight end, because its reply posts the
        // task once more and that run then finds mediaControl null.
        mediaControl = null;
        disconnectDevice();
        stopStreamingServer();

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public void playbackPause() {
        if (pendingDevice != null && mediaControl != null) {
            mediaControl.pause(null);
        }
    }

    public void playbackResume() {
        if (pendingDevice != null && mediaControl != null)
            mediaControl.play(null);
    }

    /**
     * The state is forced to Unknown only if a state was already known, so a null state, meaning
     * nothing has been polled yet, stays null. A running poll then sees the next real state as a
     * change and reports it.
     */
    public void playbackStop() {
        if (pendingDevice != null) {
            if (mediaControl != null) {
                mediaControl.stop(null);
            }

            if (playStateStatus != null) {
                playStateStatus = PlayStateStatus.Unknown;
            }
        }
    }


    /**
     * A callback already in the list is ignored, so registering it twice still gives one
     * notification per event.
     */
    public void registerCallback(@NonNull Callback callback) {
        synchronized (callbacks) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }
    }

    /**
     * Runs the lookup on a new thread and joins it, so the caller blocks until an address is found
     * or the search fails. The result comes back through a one-element array, because the
     * anonymous Runnable cannot assign a local variable.
     */
    public String retrieveStreamingIpAddress() {
        final String[] streamingIpAddress = {null};

        Runnable getStreamingIpAddressRunnable = new Runnable() {
            private boolean usingMobileData = false;

            // Tries interfaces in a fixed order and returns the first non-loopback IPv4 address
            // found: rndis0 or usb0, then bt-pan, then any name containing "p2p", then wlan0.
            // After that it asks the Wi-Fi manager if Wi-Fi is connected, and otherwise takes any
            // interface at all. An error in one scan is logged and the next scan still runs.
            private String getStreamingIpAddress() {
                try {
                    for (Enumeration<NetworkInterface> enumeration = NetworkInterface
                            .getNetworkInterfaces(); enumeration.hasMoreElements(); ) {
                        NetworkInterface networkInterface = enumeration.nextElement();

                        // Names are matched case-insensitively, so "USB0" also qualifies.
                        if (networkInterface.getName().equalsIgnoreCase("rndis0") || networkInterface.getName().equalsIgnoreCase("usb0")) {
                            for (Enumeration<InetAddress> enumerationIpAddress = networkInterface.getInetAddresses(); enumerationIpAddress.hasMoreElements(); ) {
                                InetAddress inetAddress = enumerationIpAddress.nextElement();
                                if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                                    usingMobileData = false;
                                    return inetAddress.getHostAddress();
                                }
                            }
                        }
                    }
                } catch (SocketException e) {
                    Log.e(TAG, e.toString());
                }

                try {
                    for (Enumeration<NetworkInterface> enumeration = NetworkInterface
                            .getNetworkInterfaces(); enumeration.hasMoreElements(); ) {
                        NetworkInterface networkInterface = enumeration.nextElement();

                        if (networkInterface.getName().equalsIgnoreCase("bt-pan")) {
                            for (Enumeration<InetAddress> enumerationIpAddress = networkInterface.getInetAddresses(); enumerationIpAddress.hasMoreElements(); ) {
                                InetAddress inetAddress = enumerationIpAddress.nextElement();
                                if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                                    usingMobileData = false;
                                    return inetAddress.getHostAddress();
                                }
                            }
                        }
                    }
                } catch (SocketException e) {
                    Log.e(TAG, e.toString());
                }

                try {
                    for (Enumeration<NetworkInterface> enumeration = NetworkInterface
                            .getNetworkInterfaces(); enumeration.hasMoreElements(); ) {
                        NetworkInterface networkInterface = enumeration.nextElement();

                        // This stage matches any interface whose lowercased name contains "p2p"
                        // anywhere, not just an exact name.
                        if (networkInterface.getName().toLowerCase().contains("p2p")) {
                            for (Enumeration<InetAddress> enumerationIpAddress = networkInterface.getInetAddresses(); enumerationIpAddress.hasMoreElements(); ) {
                                InetAddress inetAddress = enumerationIpAddress.nextElement();
                                if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                                    usingMobileData = false;
                                    return inetAddress.getHostAddress();
                                }
                            }
                        }
                    }
                } catch (SocketException e) {
                    Log.e(TAG, e.toString());
                }

                try {
                    for (Enumeration<NetworkInterface> enumeration = NetworkInterface
                            .getNetworkInterfaces(); enumeration.hasMoreElements(); ) {
                        NetworkInterface networkInterface = enumeration.nextElement();

                        if (networkInterface.getName().equalsIgnoreCase("wlan0")) {
                            for (Enumeration<InetAddress> enumerationIpAddress = networkInterface.getInetAddresses(); enumerationIpAddress.hasMoreElements(); ) {
                                InetAddress inetAddress = enumerationIpAddress.nextElement();
                                if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                                    usingMobileData = false;
                                    return inetAddress.getHostAddress();
                                }
                            }
                        }
                    }
                } catch (SocketException e) {
                    Log.e(TAG, e.toString());
                }

                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (info != null && info.isConnected()) {
                    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    int ipAddress = wifiInfo.getIpAddress();

                    usingMobileData = false;
                    return Formatter.formatIpAddress(ipAddress);
                } else {
                    try {
                        for (Enumeration<NetworkInterface> enumeration = NetworkInterface
                                .getNetworkInterfaces(); enumeration.hasMoreElements(); ) {
                            NetworkInterface networkInterface = enumeration.nextElement();
                            // This last pass accepts the first non-loopback IPv4 address on any
                            // interface, in whatever order the system lists them.
                            for (Enumeration<InetAddress> enumerationIpAddress = networkInterface.getInetAddresses(); enumerationIpAddress.hasMoreElements(); ) {
                                InetAddress inetAddress = enumerationIpAddress.nextElement();
                                if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                                    usingMobileData = true;
                                    return inetAddress.getHostAddress();
                                }
                            }
                        }
                    } catch (SocketException e) {
                        Log.e(TAG, e.toString());
                        // Only an error in this last pass returns null directly. If that pass
                        // finds no address, control falls through to the null below.
                        return null;
                    }
                }

                return null;
            }

            @Override
            public void run() {
                streamingIpAddress[0] = getStreamingIpAddress();
            }
        };

        Thread thread = new Thread(getStreamingIpAddressRunnable);
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return streamingIpAddress[0];
    }

    /**
     * The int position goes unchanged to MediaControl.seek, with no completion listener, so a
     * failed seek is not reported.
     */
    public void seekTo(int currentPosition) {
        if (pendingDevice != null && mediaControl != null)
            mediaControl.seek(currentPosition, null);
    }

    public void setLastPlaybackPosition(Long position) {
        lastPlaybackPosition = position;
    }

    /**
     * Stores the new video, device and device type first, so the MIME rules and later controls use
     * this launch's device. The old mediaInfo is cleared until the new one is built.
     */
    public void startDevicePlayer(ConnectableDevice device,
                                  String inputVideoMimeType, String videoPath,
                                  String title) {
        currentVideo = videoPath;
        mediaInfo = null;
        deviceType = StreamHelper.getPreferredDeviceType(device);
        pendingDevice = device;

        int streamingPort = 4500; // default port
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // A non-numeric preference leaves the port at 4500. For example, "8080" gives port
            // 8080, while "abc" throws, is printed, and 4500 stays.
            streamingPort = Integer.parseInt(sharedPreferences.getString("server_port_value", "4500")); // get port from preferences
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        String streamingUrl = "http://" + retrieveStreamingIpAddress() + ":" + streamingPort + "/media?" + new Date().getTime();
        // Stopping first is what lets the new path and MIME type reach the server, because
        // startStreamingServer only builds one when none exists.
        stopStreamingServer();
        startStreamingServer(streamingPort, currentVideo, inputVideoMimeType);

        String iconUrl = streamingUrl.replace("/media", "/app_logo.png");
        // "video/mkv" is mapped to "video/x-matroska" here; the DLNA branch below checks the input
        // type, so some DLNA receivers get their own mkv type instead.
        String mimeType = (inputVideoMimeType.equals("video/mkv")) ? "video/x-matroska" : inputVideoMimeType;

        if ("DLNA".equals(deviceType)) {
            // An "video/mpeg-ts" input becomes "video/vnd.dlna.mpeg-tts" only for DLNA devices;
            // other device types get it unchanged.
            if (mimeType.equals("video/mpeg-ts")) {
                mimeType = "video/vnd.dlna.mpeg-tts";
            } else if (inputVideoMimeType.equals("video/mkv")) {
                if (pendingDevice != null) {
                    // Friendly names are lowercased with Locale.US and searched for substrings.
                    // For example, a DLNA device named "Living Room Blu-ray Disc Player" gets the
                    // DLNA mpeg-tts type for mkv input, one whose name contains "Samsung" gets
                    // "video/x-mkv", and any other keeps "video/x-matroska".
                    if (pendingDevice.getFriendlyName().toLowerCase(Locale.US)
                            .contains(("Blu-ray Disc Player").toLowerCase(Locale.US))
                            || pendingDevice.getFriendlyName()
                            .toLowerCase(Locale.US)
                            .contains(("Home Theater System").toLowerCase(Locale.US))
                            || pendingDevice.getFriendlyName()
                            .toLowerCase(Locale.US)
                            .contains(("Home Theatre System").toLowerCase(Locale.US))
                            || pendingDevice.getFriendlyName().toLowerCase(Locale.US)
                            .contains(("Media Player").toLowerCase(Locale.US))
                            || pendingDevice.getFriendlyName().toLowerCase(Locale.US)
                            .contains(("PhilipsTV").toLowerCase(Locale.US))) {
                        mimeType = "video/vnd.dlna.mpeg-tts";
                    } else if (pendingDevice.getFriendlyName()
                            .toLowerCase(Locale.US)
                            .contains(("Samsung").toLowerCase(Locale.US))) {
                        mimeType = "video/x-mkv";
                    }
                }
            }
        }

        // Build the MediaInfo object
        mediaInfo = new MediaInfo.Builder(streamingUrl, mimeType)
                .setTitle(title)
                .setDescription(getString(R.string.app_name))
                .setIcon(iconUrl).build();

        // If the device has no MediaPlayer capability, nothing is launched and no callback fires,
        // but the streaming server is still running.
        MediaPlayer mediaPlayer = pendingDevice.getCapability(MediaPlayer.class);
        if (mediaPlayer != null) {
            mediaPlayer.playMedia(mediaInfo, false, mLaunchListener);
        }
    }

    public void unregisterCallback(@NonNull Callback callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    /**
     * Its methods have empty bodies, so a subclass overrides only the events it needs.
     * onMediaChanged fires after a successful launch, and onPlaybackStateChanged fires on each
     * polled state change.
     */
    public abstract static class Callback {
        public void onMediaChanged(@Nullable MediaInfo mediaInfo) {
        }

        public void onPlaybackStateChanged(PlayStateStatus playStateStatus) {
        }
    }

    /**
     * Returned from onBind, so clients bound to the service get this service instance back and
     * call its methods directly.
     */
    public class MediaPlaybackServiceBinder extends Binder {
        public MediaPlaybackService getService() {
            return MediaPlaybackService.this;
        }
    }
}
