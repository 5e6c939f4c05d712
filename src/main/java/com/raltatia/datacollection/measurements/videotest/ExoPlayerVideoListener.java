/*
 * Passes ExoPlayer video callbacks straight to the test on the calling thread: the first rendered
 * frame becomes onFirstFrameRendered, and size changes forward only width and height, dropping
 * rotation and pixel ratio.
 */
package com.raltatia.datacollection.measurements.videotest;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.video.VideoListener;

public class ExoPlayerVideoListener implements VideoListener {

    public ExoPlayerVideoTest test;

    public ExoPlayerVideoListener(@NonNull ExoPlayerVideoTest test) {
        this.test = test;
    }

    @Override
    public void onRenderedFirstFrame() {
        test.onFirstFrameRendered();
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        test.setVideoSize(width, height);
    }
}
