/*
 * Extends a measurement instruction with the video test's configuration, a listener for test
 * events, a view listener and an array of track indices. All four are public fields read through
 * getters. Only the test listener also has a setter, so the others are assigned directly when
 * needed.
 */
package com.raltatia.datacollection.measurements;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.annotations.Expose;
import com.raltatia.datacollection.configurations.VideoTestConfig;
import com.raltatia.datacollection.measurements.templates.Measurement;
import com.raltatia.datacollection.measurements.videotest.VideoTestListener;
import com.raltatia.datacollection.measurements.videotest.VideoViewListener;

public class VideoMeasurementInstruction extends MeasurementInstruction {

    public VideoTestListener videoTestListener;
    public VideoTestConfig testConfig;
    public VideoViewListener viewListener;
    public int[] trackIndices;

    /**
     * Copies the base instruction only, so all four video fields start null and must be set
     * afterwards.
     */
    public VideoMeasurementInstruction(@NonNull MeasurementInstruction measurementInstruction) {
        super(measurementInstruction);
    }

    public VideoMeasurementInstruction(Measurement measurement, String uniqueId, boolean isPassive, @NonNull VideoTestConfig testConfig) {
        // The instruction's id comes from testConfig.getId(), so a null testConfig fails with a
        // NullPointerException before any field is assigned.
        super(testConfig.getId(), measurement, isPassive);

        this.testConfig = testConfig;

        viewListener = null;
        trackIndices = null;
    }

    public int[] getTrackIndices() {
        return trackIndices;
    }

    public VideoTestConfig getTestConfig() {
        return testConfig;
    }

    public VideoTestListener getVideoTestListener() {
        return videoTestListener;
    }

    public VideoViewListener getViewListener() {
        return viewListener;
    }

    @Expose
    public void setVideoTestListener(VideoTestListener videoTestListener) {
        this.videoTestListener = videoTestListener;
    }

}
