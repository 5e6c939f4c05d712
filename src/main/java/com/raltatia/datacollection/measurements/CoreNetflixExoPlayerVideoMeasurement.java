/*
 * Video measurement subclass of CorePlayerVideoMeasurement that overrides only getType and
 * getTestName, returning its own type constant and a fixed test name.
 */
package com.raltatia.datacollection.measurements;

public class CoreNetflixExoPlayerVideoMeasurement extends CorePlayerVideoMeasurement {

    @Override
    public MeasurementManager.MeasurementClass getType() {
        return MeasurementManager.MeasurementClass.CORE_X_NETFLIX_EXOPLAYER_VIDEOTEST;
    }

    @Override
    public String getTestName() {
        return "NETFLIX";
    }
}
