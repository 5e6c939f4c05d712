/*
 * Takes one device orientation reading from the accelerometer and magnetometer. perform creates an
 * empty result and registers this object for both sensors. onSensorChanged keeps the latest vector
 * from each sensor, and on the first successful rotation matrix it stores azimuth, pitch and roll
 * in the result, then unregisters. getSaveable unregisters if no reading has arrived, signals that
 * the measurement has finished and returns the result.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;

import java.util.concurrent.atomic.AtomicBoolean;

public class OrientationMeasurement extends AbstractFinishListenable
        implements SingleMeasurement, SensorEventListener {

    public OrientationMeasurementResult result;

    @NonNull
    public final AtomicBoolean listening = new AtomicBoolean(false);

    /**
     * Both arrays start zero-filled rather than null, so the null check in onSensorChanged passes
     * before both sensors have reported; getRotationMatrix decides whether the pair of vectors is
     * usable.
     */
    public float[] accelerometerValues = new float[3];

    public float[] magnetometerValues = new float[3];

    @Nullable
    public SensorManager sensorManager;

    @Override
    public void perform(MeasurementInstruction measurementInstruction) {
        // Creates a fresh result on each perform, so readings from an earlier run are discarded.
        result = new OrientationMeasurementResult();

        // Skips registration while an earlier perform is still listening, so the listeners are not
        // registered twice. The next reading then goes into this new result.
        if (!listening.get()) {
            sensorManager = (SensorManager) RaltaTiaNdcSdk.context
                    .getSystemService(Context.SENSOR_SERVICE);

            if (sensorManager != null) {

                Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);

                Sensor magneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                sensorManager.registerListener(this, magneticField, SensorManager.SENSOR_DELAY_UI);

                listening.set(true);
            }
        }
    }

    @Override
    public Saveable getSaveable() {

        // Unregisters the sensors if no reading has arrived yet, in which case the angles stay
        // null. If perform was never called, result is null.
        if (listening.getAndSet(false)) {
            sensorManager.unregisterListener(this);
        }

        notifyFinished();
        return result;
    }

    @Override
    @NonNull
    public MeasurementManager.MeasurementClass getType() {
        return MeasurementManager.MeasurementClass.SCREEN_ON_OFF;
    }

    @Override
    public int getPriority() {
        return 1000;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(@NonNull SensorEvent sensorEvent) {

        int type = sensorEvent.sensor.getType();

        if (type == Sensor.TYPE_ACCELEROMETER) {
            accelerometerValues = sensorEvent.values;
        }
        if (type == Sensor.TYPE_MAGNETIC_FIELD) {
            magnetometerValues = sensorEvent.values;
        }
        if (accelerometerValues != null && magnetometerValues != null) {
            float[] rotationMatrix = new float[9];
            // Angles are stored only when getRotationMatrix reports success. On false the listener
            // stays registered and waits for the next event.
            if (SensorManager.getRotationMatrix(rotationMatrix, new float[9],
                    accelerometerValues, magnetometerValues)) {
                float[] orientations = new float[3];
                SensorManager.getOrientation(rotationMatrix, orientations);
                result.setAngles(orientations);

                // One orientation reading is enough; stop listening
                if (listening.getAndSet(false)) {
                    sensorManager.unregisterListener(this);
                }
            }
        }

    }
}
