/*
 * Records a single time value. perform stores either a positive duration taken from the
 * instruction or the current wall-clock time, and getSaveable notifies finish listeners and
 * returns that result.
 */
package com.raltatia.datacollection.measurements.base;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;

public class TimeMeasurement extends AbstractFinishListenable implements SingleMeasurement {

    public TimeMeasurementResult result;

    @Override
    public int getDelay() {
        return 0;
    }

    @Override
    @NonNull
    public MeasurementManager.MeasurementClass getType() {
        return MeasurementManager.MeasurementClass.TIME;
    }

    @Override
    public void perform(MeasurementInstruction instruction) {
        result = new TimeMeasurementResult();
        // A null instruction or a duration of 0 or less falls back to System.currentTimeMillis();
        // a duration of 1500 is stored as 1500.
        boolean isPredefinedTimer = instruction != null && instruction.getDurationMs() > 0;
        result.setTimeMillis(isPredefinedTimer ? instruction.getDurationMs() :
                System.currentTimeMillis());
    }

    @Override
    public Saveable getSaveable() {
        // Returns null if perform was never called.
        notifyFinished();
        return result;
    }
}
