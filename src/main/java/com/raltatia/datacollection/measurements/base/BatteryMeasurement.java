/*
 * Takes a one-off battery reading: perform reads the sticky battery-changed broadcast
 * synchronously and copies its extras into a new BatteryMeasurementResult. getSaveable then
 * signals finish and returns that result.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;

public class BatteryMeasurement extends AbstractFinishListenable implements SingleMeasurement {

    public BatteryMeasurementResult result;

    public BatteryMeasurement() {

    }

    @Override
    public int getTimeRequired() {
        // Zero, because perform finishes all its work before returning.
        return 0;
    }

    @Override
    public Saveable getSaveable() {
        // Returns null when perform has not run.
        notifyFinished();
        return result;
    }

    @NonNull
    @Override
    public MeasurementManager.MeasurementClass getType() {
        return MeasurementManager.MeasurementClass.BATTERY;
    }

    @Override
    public void perform(MeasurementInstruction instruction) {
        this.result = new BatteryMeasurementResult();

        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Context context = RaltaTiaNdcSdk.applicationContext;
        // With a null receiver nothing is registered; the call just returns the last sticky
        // battery broadcast, or null when there is none.
        Intent intent = context.registerReceiver(null, filter);

        this.result.populateFrom(intent);
    }
}
