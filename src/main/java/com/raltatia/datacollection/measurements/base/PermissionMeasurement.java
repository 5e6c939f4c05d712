/*
 * Serves as a permission measurement that does no sensing: perform creates an empty
 * PermissionMeasurementResult, and getSaveable signals that the measurement has finished, then
 * returns that result.
 */
package com.raltatia.datacollection.measurements.base;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;

public class PermissionMeasurement extends AbstractFinishListenable implements SingleMeasurement {
    public PermissionMeasurementResult result;

    @Override
    public void perform(MeasurementInstruction measurementInstruction) {
        // getSaveable returns null if it is called before perform has run.
        result = new PermissionMeasurementResult();
    }

    @Override
    public Saveable getSaveable() {
        notifyFinished();
        return result;
    }

    @Override
    @NonNull
    public MeasurementManager.MeasurementClass getType() {
        return MeasurementManager.MeasurementClass.PERMISSION_MEASUREMENT;
    }

    @Override
    public int getPriority() {
        return 0;
    }

}
