/*
 * Runs the pressure sensor through the shared SensorMeasurement base, which is given a new
 * PressureMeasurementResult to fill. The readings are tagged with the PRESSURE class, and the
 * interval value reported is 1000.
 */
package com.raltatia.datacollection.measurements.base;

import android.hardware.Sensor;

import com.raltatia.datacollection.measurements.MeasurementManager;

public class PressureMeasurement extends SensorMeasurement {
    public PressureMeasurement() {
        super(new PressureMeasurementResult());
    }

    @Override
    public int getInterval() {
        return 1000;
    }

    @Override
    public MeasurementManager.MeasurementClass getType() {
        return MeasurementManager.MeasurementClass.PRESSURE;
    }

    @Override
    public int getSensorType() {
        return Sensor.TYPE_PRESSURE;
    }
}
