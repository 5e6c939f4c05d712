/*
 * Takes a single reading from one Android sensor chosen by the subclass. perform registers this
 * object as a listener at the fastest rate, the first onSensorChanged stores accuracy and the
 * first value into the result and unregisters, and getSaveable unregisters too before returning
 * the result. The registered flag ties these together so only one registration is active per
 * instance and repeated perform calls while waiting are ignored.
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

public abstract class SensorMeasurement extends AbstractFinishListenable implements SingleMeasurement, SensorEventListener {

    @Nullable public SensorManager sensorManager;
    public SensorMeasurementResult result;
    /**
     * True while a listener registration is held; flipped with compareAndSet so concurrent perform
     * and stopListening calls each act only once.
     */
    @NonNull public final AtomicBoolean registered = new AtomicBoolean(false);

    public SensorMeasurement(SensorMeasurementResult result) {
        this.result = result;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(@NonNull SensorEvent event) {
        result.setAccuracy(event.accuracy);
        // Only the first element of values is kept; an event with an empty values array stores 0.
        result.setValue(event.values.length > 0 ? event.values[0] : 0);
        stopListening();
    }

    @Override
    public void perform(MeasurementInstruction type) {
        if (registered.compareAndSet(false, true)) {

            sensorManager = (SensorManager) RaltaTiaNdcSdk.appContext.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
            boolean isSensorRegistered = false;
            Sensor sensor;
            if (sensorManager != null && (sensor = sensorManager.getDefaultSensor(getSensorType())) != null) {
                isSensorRegistered = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
            }

            // Any failure here (no service, no default sensor, or registerListener returning
            // false) clears the flag so a later perform can try again.
            if (!isSensorRegistered) {
                registered.set(false);
            }
        }
    }

    public final void stopListening() {
        if (registered.compareAndSet(true, false)) {
            if (sensorManager == null) {
                sensorManager = (SensorManager) RaltaTiaNdcSdk.appContext.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
            }

            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
            } else {
                // With no manager to unregister from, the flag is restored so the registration is
                // still counted as active.
                registered.set(true);
            }
        }
    }

    /**
     * A Sensor.TYPE_* constant that perform passes to getDefaultSensor.
     */
    public abstract int getSensorType();

    @Override
    @Nullable
    public MeasurementManager.MeasurementClass getType() {
        return null;
    }

    @Override
    @NonNull
    public Saveable getSaveable() {
        // If no event has arrived yet, the result keeps its earlier values, which start at 0 for a
        // freshly built result.
        stopListening();
        notifyFinished();
        return result;
    }
}
