/*
 * Finds which app moved the most network data over a short window. perform creates a result and
 * takes its start snapshot at once, then a one-shot Timer takes the end snapshot delay ms later.
 * getTimeRequired reports that delay plus 100 ms so a caller can wait long enough before calling
 * getSaveable, which signals finish and hands back the same result object.
 */
package com.raltatia.datacollection.measurements.base;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;

import java.util.Timer;
import java.util.TimerTask;

public class AppDataUsageMeasurement extends AbstractFinishListenable
        implements SingleMeasurement {

    /**
     * Milliseconds between the start and end snapshots; the no-arg constructor leaves it at 0, so
     * the end snapshot is scheduled to run right away.
     */
    public int delay = 0;
    public AppDataUsageMeasurementResult result;

    public AppDataUsageMeasurement() {

    }

    public AppDataUsageMeasurement(int delay) {
        super();
        this.delay = delay;
    }

    @Override
    public int getTimeRequired() {
        // For example, a delay of 5000 reports 5100.
        return 100 + delay;
    }

    @Override
    public Saveable getSaveable() {
        // Listeners are told before the return, even when result is still null because perform has
        // not run.
        notifyFinished();
        return result;
    }

    @NonNull
    @Override
    public MeasurementManager.MeasurementClass getType() {
        return MeasurementManager.MeasurementClass.DATA_USAGE;
    }

    @Override
    public void perform(MeasurementInstruction instruction) {
        this.result = new AppDataUsageMeasurementResult();
        this.result.captureStart();

        // captureEnd runs on the timer's thread, so reading result before delay ms have passed
        // gives a result with no end snapshot or stats. The timer's thread ends with this task.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                result.captureEnd();
            }
        }, delay);
    }
}
