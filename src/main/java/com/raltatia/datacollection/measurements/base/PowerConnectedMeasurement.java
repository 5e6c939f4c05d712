/*
 * Records the device's power connection state from the latest battery status broadcast. perform
 * must run before getSaveable. perform builds a fresh result and fills it from the battery intent.
 * getSaveable signals listeners that the measurement finished and returns that result, which is
 * null if perform never ran.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;

public class PowerConnectedMeasurement extends AbstractFinishListenable implements SingleMeasurement {

    /**
     * A new instance replaces this result on each perform call, so an earlier result is never
     * refilled.
     */
    public PowerConnectedMeasurementResult result;

    @Override
    @NonNull
    public MeasurementManager.MeasurementClass getType() {
        return MeasurementManager.MeasurementClass.POWER_ON_OFF;
    }

    @Override
    public int getInterval() {
        return 0;
    }

    @Override
    public void perform(MeasurementInstruction instruction) {
        result = new PowerConnectedMeasurementResult();

        // Sticky broadcast: a null receiver returns the last battery status intent
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = RaltaTiaNdcSdk.context.registerReceiver(null, ifilter);
        result.parseIntent(batteryStatus);
    }

    @Override
    public Saveable getSaveable() {
        // Listeners are notified before the return on every call, so calling this twice notifies
        // them twice.
        notifyFinished();
        return result;
    }
}
