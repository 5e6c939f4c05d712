/*
 * Stand-in for ConnectSDK's device services (ConnectSDK is not served by any registry). A service
 * is a plain TV on this machine: playMedia really fetches the media URL over HTTP and plays what
 * it reads at a fixed byte rate (the setting connectsdk.byteRate, bytes of media per second,
 * 1000000 by default), so its position, duration and play state follow what it does. Seeking
 * fetches again from the matching byte with a Range request.
 */
package com.connectsdk.service;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.Util;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.sessions.LaunchSession;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DeviceService implements MediaPlayer, MediaControl {

    private static final int TICK_MS = 50;

    private final String serviceName;
    private boolean connected;
    private Playback playback;

    protected DeviceService(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    @Override
    public synchronized void playMedia(MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener) {
        if (playback != null) {
            playback.end(PlayStateStatus.Idle);
        }
        playback = new Playback(mediaInfo.getUrl());
        Thread thread = new Thread(playback, "stand-in TV " + serviceName);
        thread.setDaemon(true);
        thread.start();
        Util.postSuccess(listener, new MediaLaunchObject(new LaunchSession(this), this));
    }

    private synchronized Playback current(ResponseListener<?> listener) {
        if (playback == null) {
            Util.postError(listener, new ServiceCommandError(0, "no media loaded", null));
        }
        return playback;
    }

    @Override
    public void play(ResponseListener<Object> listener) {
        Playback p = current(listener);
        if (p != null) {
            p.setPaused(false);
            Util.postSuccess(listener, null);
        }
    }

    @Override
    public void pause(ResponseListener<Object> listener) {
        Playback p = current(listener);
        if (p != null) {
            p.setPaused(true);
            Util.postSuccess(listener, null);
        }
    }

    @Override
    public void stop(ResponseListener<Object> listener) {
        Playback p = current(listener);
        if (p != null) {
            p.end(PlayStateStatus.Idle);
            Util.postSuccess(listener, null);
        }
    }

    @Override
    public void seek(long position, ResponseListener<Object> listener) {
        Playback p = current(listener);
        if (p != null) {
            p.seekTo(position);
            Util.postSuccess(listener, null);
        }
    }

    @Override
    public void getPlayState(PlayStateListener listener) {
        Playback p = current(listener);
        if (p != null) {
            Util.postSuccess(listener, p.state());
        }
    }

    @Override
    public void getPosition(PositionListener listener) {
        Playback p = current(listener);
        if (p != null) {
            Util.postSuccess(listener, p.position());
        }
    }

    @Override
    public void getDuration(DurationListener listener) {
        Playback p = current(listener);
        if (p != null) {
            Util.postSuccess(listener, p.duration());
        }
    }

    /**
     * One media item on the TV: a thread that reads the URL at the byte rate.
     */
    private static class Playback implements Runnable {
        private final String url;
        private final long byteRate = Long.getLong("connectsdk.byteRate", 1000000L);
        private PlayStateStatus state = PlayStateStatus.Buffering;
        private boolean paused;
        private long offset;
        private long length;
        private long seekOffset = -1;

        Playback(String url) {
            this.url = url;
        }

        synchronized PlayStateStatus state() {
            return state;
        }

        /**
         * Position is the bytes read so far divided by the byte rate, so 2,500,000 bytes at the
         * default rate reads as 2500 ms, whereas a real ConnectSDK service reports the playing
         * time the device gives.
         */
        synchronized long position() {
            return offset * 1000 / byteRate;
        }

        /**
         * Duration is the media's byte length at the byte rate, not the playing time a real device
         * reports. The length comes from Content-Length or from the total after the slash in
         * Content-Range. It reads 0 until the first response arrives.
         */
        synchronized long duration() {
            return length * 1000 / byteRate;
        }

        synchronized void setPaused(boolean paused) {
            this.paused = paused;
            if (state == PlayStateStatus.Playing || state == PlayStateStatus.Paused) {
                state = paused ? PlayStateStatus.Paused : PlayStateStatus.Playing;
            }
            notifyAll();
        }

        synchronized void seekTo(long positionMs) {
            seekOffset = positionMs * byteRate / 1000;
            notifyAll();
        }

        synchronized void end(PlayStateStatus endState) {
            if (!ended()) {
                state = endState;
            }
            notifyAll();
        }

        private synchronized boolean ended() {
            return state == PlayStateStatus.Idle || state == PlayStateStatus.Finished
                    || state == PlayStateStatus.Unknown;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[(int) Math.max(1, byteRate * TICK_MS / 1000)];
            try {
                while (!ended()) {
                    HttpURLConnection connection = open();
                    try (InputStream in = connection.getInputStream()) {
                        if (playUntilEnd(in, buffer)) {
                            end(PlayStateStatus.Finished);
                        }
                    } finally {
                        connection.disconnect();
                    }
                }
            } catch (IOException | InterruptedException e) {
                end(PlayStateStatus.Unknown);
            }
        }

        /**
         * Requests the media from the current offset; a Range request past the start.
         */
        private HttpURLConnection open() throws IOException {
            long from;
            synchronized (this) {
                from = offset;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (from > 0) {
                connection.setRequestProperty("Range", "bytes=" + from + "-");
            }
            int code = connection.getResponseCode();
            if (code != (from > 0 ? HttpURLConnection.HTTP_PARTIAL : HttpURLConnection.HTTP_OK)) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + url);
            }
            synchronized (this) {
                String range = connection.getHeaderField("Content-Range");
                length = range != null ? Long.parseLong(range.substring(range.indexOf('/') + 1).trim())
                        : connection.getContentLengthLong();
                if (state == PlayStateStatus.Buffering) {
                    state = paused ? PlayStateStatus.Paused : PlayStateStatus.Playing;
                }
            }
            return connection;
        }

        /**
         * Plays the stream; true when it ran out (or a seek went to its end), false
         * when a seek or an end stopped it.
         */
        private boolean playUntilEnd(InputStream in, byte[] buffer) throws IOException, InterruptedException {
            while (true) {
                synchronized (this) {
                    while (paused && seekOffset < 0 && !ended()) {
                        wait();
                    }
                    if (ended()) {
                        return false;
                    }
                    if (seekOffset >= 0) {
                        offset = Math.min(seekOffset, length);
                        seekOffset = -1;
                        return offset == length;
                    }
                }
                int read = in.read(buffer);
                if (read < 0) {
                    return true;
                }
                synchronized (this) {
                    offset += read;
                }
                Thread.sleep(TICK_MS);
            }
        }
    }
}
