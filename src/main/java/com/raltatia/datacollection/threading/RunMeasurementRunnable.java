/*
 * Runs one measurement described by a MeasurementInstruction, on whatever thread executes it. The
 * run method adds a one-time finish listener to the instruction's Measurement, which must also
 * implement FinishListenable. It then calls perform with the instruction, and the listener removes
 * itself when the measurement reports that it has finished.
 */
package com.raltatia.datacollection.threading;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.measurements.FinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.OnFinishListener;
import com.raltatia.datacollection.measurements.templates.Measurement;

public class RunMeasurementRunnable implements Runnable {

    //========================================================================================================================================
    // INSTANCE VARIABLES
    //========================================================================================================================================

    @NonNull
    public final MeasurementInstruction instruction;

    //========================================================================================================================================
    // CONSTRUCTORS
    //========================================================================================================================================

    public RunMeasurementRunnable(@NonNull MeasurementInstruction instruction) {
        this.instruction = instruction;
    }

    //========================================================================================================================================
    // [================================================== INTERFACE IMPLEMENTATION ==================================================]
    //========================================================================================================================================

    //========================================================================================================================================
    // RUNNABLE
    //========================================================================================================================================

    @Override
    public void run() {

        final MeasurementInstruction instruction = this.instruction;

        final Measurement measurement = this.instruction.getMeasurement();

        // A measurement that does not implement FinishListenable fails here with
        // ClassCastException, before perform is ever called.
        FinishListenable finishListenable = (FinishListenable) measurement;
        // The listener is registered before perform, so a finish reported during perform still
        // reaches it.
        finishListenable.addOnFinishListener(new OnFinishListener() {
            @Override
            public void onFinish() {
                FinishListenable finishListenable = (FinishListenable) measurement;
                // The anonymous listener detaches on its first call, so repeated runs of the same
                // Measurement do not accumulate listeners.
                finishListenable.removeOnFinishListener(this);
            }
        });

        measurement.perform(instruction);
    }
}
