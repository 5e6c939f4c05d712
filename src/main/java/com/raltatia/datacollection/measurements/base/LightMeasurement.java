/*
 * Ambient-light sensor measurement: it hands SensorMeasurement a LightMeasurementResult and
 * supplies the light sensor type, a delay of 1000 and the LIGHT class.
 */
package com.raltatia.datacollection.measurements.base;

import android.hardware.Sensor;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.measurements.MeasurementManager;

public class LightMeasurement extends SensorMeasurement {
    public LightMeasurement() {
        super(new LightMeasurementResult());
    }
    @Override
    public int getDelay() {
        return 1000;
    }
    @Override
    public int getSensorType() {
        return Sensor.TYPE_LIGHT;
    }
    @Override
    @NonNull
    public MeasurementManager.MeasurementClass getType() {
        return MeasurementManager.MeasurementClass.LIGHT;
    }
}
