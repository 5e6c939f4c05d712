/*
 * Implements TestProgressListener with no behavior. Every callback, including the three extra
 * hooks for public IP, location and core measurement results, has an empty body, so it can be
 * passed wherever a listener is required and every event is ignored.
 */
package com.raltatia.datacollection.measurements;

import com.raltatia.datacollection.measurements.base.LocationMeasurement;
import com.raltatia.datacollection.measurements.base.PublicIpMeasurement;
import com.raltatia.datacollection.measurements.speedtest.SpeedMeasurementResult;
import com.raltatia.datacollection.measurements.speedtest.SpeedTestState;
import com.raltatia.datacollection.measurements.speedtest.TestProgressListener;

public class SpeedTestProgressListener implements TestProgressListener {

    public void onPublicIpMeasurement(PublicIpMeasurement publicIpMeasurement) {

    }

    public void onLocationMeasurement(LocationMeasurement locationMeasurement) {

    }

    public void onCoreMeasurement(CoreMeasurement coreMeasurement) {

    }

    @Override
    public void onSpeedProgress(SpeedMeasurementResult measurementResult, SpeedTestState status) {
        // This callback has no observable effect.
    }
}
