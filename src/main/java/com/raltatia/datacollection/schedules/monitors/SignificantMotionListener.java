/*
 * Arms the platform's significant-motion trigger sensor and turns each trigger into a
 * SIGNIFICANT_MOTION event for RoutineService. The static active flag makes arming and disarming
 * happen only on a real change. The sensor manager and sensor found at start are kept for the
 * cancel in stopMonitoring.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.routines.RoutineService;
import com.raltatia.datacollection.schedules.EventMonitor;
import com.raltatia.datacollection.schedules.ScheduleManager;

import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SignificantMotionListener implements EventMonitor {

    /**
     * Static, so all instances share it. It goes back to false when the device has no
     * significant-motion sensor.
     */
    public static AtomicBoolean active = new AtomicBoolean(false);
    public Sensor motionSensor;
    public @Nullable SensorManager sensorManager;

    @NonNull
    public final TriggerEventListener triggerListener =
            new TriggerEventListener() {
        // The platform disarms a trigger sensor after it fires once, and active is not cleared
        // here. Arming again therefore takes a stopMonitoring followed by a startMonitoring.
        @Override
        public void onTrigger(TriggerEvent event) {
            RoutineService.dispatchEvent(ScheduleManager.Event.SIGNIFICANT_MOTION);
    }
};

    public static final class InstanceHolder {
        public static final SignificantMotionListener instance =
                new SignificantMotionListener();
    }


    public SignificantMotionListener() {}

    public static SignificantMotionListener getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public void startMonitoring() {
        if (active.compareAndSet(false, true)) {
            // Looked up once from the SDK's application context and reused on later starts.
            if (this.sensorManager == null) {
                this.sensorManager = (SensorManager)
                        RaltaTiaNdcSdk.appContext
                                .getSystemService(Context.SENSOR_SERVICE);
            }

            this.motionSensor = sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);

            // Without a sensor, active is reset to false, so a later start repeats the lookup.
            if (this.motionSensor != null) {
                sensorManager.requestTriggerSensor(triggerListener, motionSensor);
            } else {
                // Unable to register significant motion
                active.set(false);
            }
        }
    }

    @Override
    public void stopMonitoring() {
        if (active.compareAndSet(true, false)) {
            // Runs only after a start armed the sensor, so sensorManager and motionSensor are both
            // set here.
            this.sensorManager.cancelTriggerSensor(triggerListener, this.motionSensor);
        }
    }
}
