/*
 * Turns ExoPlayer playback-state and error callbacks into calls on an ExoPlayerVideoTest, each
 * queued through the inner decorator instead of running on the player's callback thread. Of the
 * EventListener callbacks here, only state changes and errors do anything; the rest are empty. On
 * the first READY state the player's duration and a start signal are sent once, guarded by a flag,
 * and every READY and BUFFERING state is forwarded each time it occurs. The decorator holds the
 * test and wraps each call in a Runnable handed to AsyncTask.execute.
 */
package com.raltatia.datacollection.measurements.videotest;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public class ExoPlayerEventListener implements Player.EventListener {

    /**
     * Set on the first STATE_READY and never reset, so duration and start are reported at most
     * once per listener, even when the player goes from buffering back to ready.
     */
    public boolean durationReported = false;
    public ExoPlayerVideoTestDecorator decorator;
    /**
     * Read only to fetch the duration when playback first becomes ready.
     */
    public Player player;

    public ExoPlayerEventListener(@NonNull ExoPlayerVideoTest exoPlayerVideoTest, Player player) {
        this.decorator = new ExoPlayerVideoTestDecorator(exoPlayerVideoTest);
        this.player = player;
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Both tasks are queued in this order, the stall before the error.
        decorator.reportStalled();
        decorator.reportError();
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public void onSeekProcessed() {
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Only BUFFERING and READY are handled; IDLE, ENDED and changes to playWhenReady alone
        // fall through with no report.
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                decorator.reportBuffering();
                break;
            case Player.STATE_READY:
                if (!durationReported) {
                    durationReported = true;
                    // The duration is read on the callback thread and passed by value into the
                    // queued task, and start is queued next, so both are queued before the first
                    // ready report.
                    decorator.reportDuration(player.getDuration());
                    decorator.reportStarted();
                }
                decorator.reportReady();
                break;
        }
    }

    /**
     * Forwards player events to the test on a background thread.
     */
    public class ExoPlayerVideoTestDecorator {

        public ExoPlayerVideoTest test;

        public ExoPlayerVideoTestDecorator(ExoPlayerVideoTest test) {
            this.test = test;
        }

        public void reportError() {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    test.onError();
                }
            });
        }

        public void reportDuration(final long duration) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    test.setDuration(duration);
                }
            });
        }

        public void reportStalled() {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    test.onStalled();
                }
            });
        }

        public void reportBuffering() {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    test.onBuffering();
                }
            });
        }

        public void reportReady() {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    test.onReady();
                }
            });
        }

        public void reportStarted() {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    test.onStarted();
                }
            });
        }
    }
}
