/*
 * Provides the process-wide call parameter result as its saveable, and declares that the signal
 * strength monitor must be running for it. `perform` only fetches the shared instance and fills
 * none of its fields, so `result` is null until `perform` has run once.
 */
package com.raltatia.datacollection.measurements.base;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.continuous.ContinuousMonitor;
import com.raltatia.datacollection.measurements.continuous.SignalStrengthMonitor;
import com.raltatia.datacollection.measurements.templates.HasRequiredListeners;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;

import java.util.HashSet;
import java.util.Set;

public class CallParametersMeasurement extends AbstractFinishListenable
        implements SingleMeasurement, HasRequiredListeners {

    public CallParametersMeasurementResult result;

    @Override
    public int getVersion() {
        return 0;
    }

    @Override
    public Saveable getSaveable() {
        notifyFinished();
        return result;
    }

    @NonNull
    @Override
    public Set<ContinuousMonitor> getRequiredListeners() {
        // A new set is built on each call, so callers can change it without touching later calls.
        HashSet<ContinuousMonitor> listeners = new HashSet<>();
        listeners.add(SignalStrengthMonitor.InstanceHolder.instance);
        return listeners;
    }

    @NonNull
    @Override
    public MeasurementManager.MeasurementClass getType() {
        return MeasurementManager.MeasurementClass.CALL_PARAMETERS;
    }

    @Override
    public void perform(MeasurementInstruction instruction) {
        // Every run gets the same object back, so the direction and error values from earlier
        // calls remain until they are overwritten.
        result = CallParametersMeasurementResult.getInstance();
    }
}
