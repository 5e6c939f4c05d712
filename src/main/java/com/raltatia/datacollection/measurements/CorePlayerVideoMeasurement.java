/*
 * Runs a video playback test through an ExoPlayer-backed VideoTest. The constructor builds the
 * test. perform then labels it with the test and API names, registers this object as its listener,
 * and passes a VideoResource built from the config's video id to playResource. A shared running
 * flag on CoreVideoMeasurement keeps a second run from starting while one is marked active.
 */
package com.raltatia.datacollection.measurements;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.configurations.VideoTestConfig;
import com.raltatia.datacollection.measurements.videotest.ExoPlayerVideoTest;
import com.raltatia.datacollection.measurements.videotest.VideoResource;
import com.raltatia.datacollection.measurements.videotest.VideoTest;

/**
 * Video measurement that plays back a video using an ExoPlayerVideoTest
 */
public abstract class CorePlayerVideoMeasurement extends CoreVideoTestMeasurement {

    public CorePlayerVideoMeasurement() {

        // createVideoTest is called from the constructor, so a subclass override runs before that
        // subclass's own field initialisers.
        videoTest = createVideoTest();
    }

    public void playResource(@NonNull final VideoResource resource, @NonNull String videoUrl) {

        videoTest.play(resource);
    }

    public VideoTest createVideoTest() {

        return new ExoPlayerVideoTest();
    }

    public abstract String getTestName();

    public String getApiName() {

        return "EXO-PLAYER-API";
    }

    @Override
    public void perform(MeasurementInstruction instruction) {

        super.perform(instruction);

        // When another video measurement has already set the shared flag, this returns after
        // super.perform without starting playback.
        if (CoreVideoMeasurement.running.get()) {
            return;
        }

        CoreVideoMeasurement.running.set(true);

        videoTest.setTestName(getTestName());
        videoTest.setApiName(getApiName());
        videoTest.setListener(this);

        VideoTestConfig config = videoTest.getConfig();
        // A null config gives an empty id and URL instead of failing.
        String videoId = config == null ? "" : config.getVideoId();
        String videoUrl = config == null ? "" : config.getVideoUrl();
        playResource(new VideoResource(videoId), videoUrl);
    }
}
