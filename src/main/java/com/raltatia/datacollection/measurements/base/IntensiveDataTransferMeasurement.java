/*
 * Measurement that only triggers an intensive-data-transfer check: perform creates an empty
 * result, whose getEvent reads the transfer state later.
 */
package com.raltatia.datacollection.measurements.base;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;

public class IntensiveDataTransferMeasurement extends AbstractFinishListenable
    implements SingleMeasurement {
    
    public IntensiveDataTransferMeasurementResult result;
    
    @Override
    @NonNull
    public MeasurementManager.MeasurementClass getType() {
        return MeasurementManager.MeasurementClass.CHECK_INTENSIVE_DATA_TRANSFER;
    }
    
    @Override
    public void perform(MeasurementInstruction instruction) {
        result = new IntensiveDataTransferMeasurementResult();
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
