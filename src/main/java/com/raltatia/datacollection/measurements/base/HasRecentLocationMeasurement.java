/*
 * Measurement that only triggers a recent-location check: perform creates an empty result, and the
 * decision is made when that result's getEvent is read.
 */
package com.raltatia.datacollection.measurements.base;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;

public class HasRecentLocationMeasurement extends AbstractFinishListenable
    implements SingleMeasurement {
    
    public HasRecentLocationMeasurementResult result;
    
    @Override
    @NonNull
    public MeasurementManager.MeasurementClass getType() {
        return MeasurementManager.MeasurementClass.CHECK_HAS_RECENT_LOCATION;
    }
    
    @Override
    public void perform(MeasurementInstruction instruction) {
        result = new HasRecentLocationMeasurementResult();
    }
    
    @Override
    public Saveable getSaveable() {
        // Finish listeners are notified on every call, before the result is returned; the result
        // is null if perform has not run.
        notifyFinished();
        return result;
    }
    
    @Override
    public int getDelay() {
        return 0;
    }
}
