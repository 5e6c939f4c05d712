/*
 * Ambient temperature measurement: it hands SensorMeasurement a TemperatureMeasurementResult to
 * fill and names the sensor type. getDelay returns 1000.
 */
package com.raltatia.datacollection.measurements.base;

import android.annotation.TargetApi;
import android.hardware.Sensor;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.measurements.MeasurementManager;

public class TemperatureMeasurement extends SensorMeasurement {

    public TemperatureMeasurement() {
        super(new TemperatureMeasurementResult());
    }

    @Override
    public int getDelay() {
        return 1000;
    }

    @NonNull
    @Override
    public MeasurementManager.MeasurementClass getType() {
        return MeasurementManager.MeasurementClass.TEMPERATURE;
    }

    /**
     * TYPE_AMBIENT_TEMPERATURE exists from API 14, hence the annotation.
     */
    @TargetApi(14)
    @Override
    public int getSensorType() {
        return Sensor.TYPE_AMBIENT_TEMPERATURE;
    }
}
