/*
 * Runs the proximity sensor through the SensorMeasurement base, which is given a new
 * ProximityMeasurementResult to fill. The readings are tagged with the PROXIMITY class, and the
 * interval value reported is 1000.
 */
package com.raltatia.datacollection.measurements.base;

import android.hardware.Sensor;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.measurements.MeasurementManager;

public class ProximityMeasurement extends SensorMeasurement {
    public ProximityMeasurement() {
        super(new ProximityMeasurementResult());
    }

    @Override
    public int getInterval() {
        return 1000;
    }

    @NonNull
    @Override
    public MeasurementManager.MeasurementClass getType() {
        return MeasurementManager.MeasurementClass.PROXIMITY;
    }

    @Override
    public int getSensorType() {
        return Sensor.TYPE_PROXIMITY;
    }
}
