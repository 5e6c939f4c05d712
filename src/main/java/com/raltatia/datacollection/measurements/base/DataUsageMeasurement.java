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
    public void perform(MeasurementInstruction measurementInstruction) {
        this.result = new DataUsageMeasurementResult();
        this.result.readTotals();
        // A new Timer thread is started on every call; deltas are written on that thread while
        // getSaveable may run on another.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                DataUsageMeasurement.this.result.readDeltas();
            }
        }, this.offset);
    }

    @Override
    public Saveable getSaveable() {
        // Finish is signalled when the result is taken, which may be before readDeltas has run if
        // taken within offset milliseconds.
        notifyFinished();
        return this.result;
    }
}
