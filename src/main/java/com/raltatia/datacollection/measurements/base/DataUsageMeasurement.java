package com.raltatia.datacollection.measurements.base;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Records totals at once, then deltas after a delay equal to offset in milliseconds.
 */
public class DataUsageMeasurement extends AbstractFinishListenable implements SingleMeasurement {
    public int offset;
    public DataUsageMeasurementResult result;

    public DataUsageMeasurement() {
        this.offset = 0;
    }

    public DataUsageMeasurement(int offset) {
        this.offset = offset;
    }

    @Override
    @NonNull
    public MeasurementManager.MeasurementClass getType() {
        return MeasurementManager.MeasurementClass.DATA_USAGE;
    }

    @Override
    public int getPriority() {
        // A larger offset yields a larger priority value, e.g. offset 500 gives 600.
        return 100 + this.offset;
    }

    @Override
    public int getDelay() {
        // The 100 ms beyond the offset leaves room for the timer task to run readDeltas before the
        // result is read.
        return 100 + this.offset;
    }

    @Override
    public void perform(MeasurementInstruction measurementInstruction) {
        this.result = new DataUsageMeasurementResult();
        this.result.readTotals();
        // A new Timer thread is started on every call and ends with its task; deltas are written
        // on that thread while getSaveable may run on another.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                DataUsageMeasurement.this.result.readDeltas();
            }
        }, this.offset);
    }

    @Override
    public Saveable getSaveable() {
        // Finish is signalled when the result is taken; callers wait getDelay() first, so that
        // readDeltas has run.
        notifyFinished();
        return this.result;
    }
}
