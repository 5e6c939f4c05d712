/*
 * Exposes telephony service state as a saveable measurement that depends on the
 * ServiceStateMonitor. perform takes no reading; getSaveable and getSaveablesBySim mark the
 * measurement finished and return static state shared by every instance, so what they return is
 * whatever was last stored in result or resultsByManager.
 */
package com.raltatia.datacollection.measurements.base;

import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.continuous.ContinuousMonitor;
import com.raltatia.datacollection.measurements.continuous.ServiceStateMonitor;
import com.raltatia.datacollection.measurements.templates.HasRequiredListeners;
import com.raltatia.datacollection.measurements.templates.MultiSimMeasurement;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ServiceStateMeasurement extends AbstractFinishListenable implements SingleMeasurement,
        HasRequiredListeners,
        MultiSimMeasurement {

    /**
     * Static and not final, so all instances and callers share this one result and any of them may
     * replace it.
     */
    public static ServiceStateMeasurementResult result = new ServiceStateMeasurementResult();
    @NonNull public static final Map<TelephonyManager, Saveable> resultsByManager = new HashMap<>();

    @Override
    public void perform(MeasurementInstruction type) {
    }

    @Override
    public Saveable getSaveable() {
        notifyFinished();
        return result;
    }

    @Override
    @NonNull
    public Map<TelephonyManager, Saveable> getSaveablesBySim() {
        notifyFinished();
        // The live map is returned, not a copy, so callers see and can change the shared entries.
        return resultsByManager;
    }

    @NonNull
    @Override
    public Set<ContinuousMonitor> getRequiredListeners() {
        // A new set is built on each call, holding the single monitor instance.
        Set<ContinuousMonitor> monitorSet = new HashSet<>();
        monitorSet.add(ServiceStateMonitor.InstanceHolder.instance);
        return monitorSet;
    }

    @Override
    @NonNull
    public MeasurementManager.MeasurementClass getType() {
        return MeasurementManager.MeasurementClass.SERVICE_STATE;
    }

    @Override
    public int getIndex() {
        return 0;
    }
}
