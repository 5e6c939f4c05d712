/*
 * Relative-humidity sensor measurement: it hands SensorMeasurement a HumidityMeasurementResult to
 * fill and supplies the sensor type, a delay of 1000 and the HUMIDITY class.
 */
package com.raltatia.datacollection.measurements.base;

import android.hardware.Sensor;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.raltatia.datacollection.measurements.MeasurementManager;

public class HumidityMeasurement extends SensorMeasurement {
    public HumidityMeasurement() {
        super(new HumidityMeasurementResult());
    }
    @Override
    public int getDelay() {
        return 1000;
    }
    @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public int getSensorType() {
        return Sensor.TYPE_RELATIVE_HUMIDITY;
    }
    @Override
    @NonNull
    public MeasurementManager.MeasurementClass getType() {
        return MeasurementManager.MeasurementClass.HUMIDITY;
    }
}
