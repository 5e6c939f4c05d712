/*
 * Exposes signal strength results, one shared result plus one per TelephonyManager, as a
 * measurement that depends on the SignalStrengthMonitor. perform takes no reading; getSaveable and
 * getSaveablesBySim mark the measurement finished and return static state shared by every
 * instance. getResultForManager is the helper that finds or creates the per-manager entry in
 * resultsByManager.
 */
package com.raltatia.datacollection.measurements.base;

import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.continuous.ContinuousMonitor;
import com.raltatia.datacollection.measurements.continuous.SignalStrengthMonitor;
import com.raltatia.datacollection.measurements.templates.HasRequiredListeners;
import com.raltatia.datacollection.measurements.templates.MultiSimMeasurement;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SignalStrengthMeasurement extends AbstractFinishListenable implements SingleMeasurement, HasRequiredListeners, MultiSimMeasurement {
    public static SignalStrengthMeasurementResult result = new SignalStrengthMeasurementResult();
    /**
     * Keyed by TelephonyManager; values placed here must be SignalStrengthMeasurementResult, since
     * getResultForManager casts them.
     */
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
        // The live shared map is returned, not a copy.
        return resultsByManager;
    }

    /**
     * On the first call for a manager a new result is stored and returned; later calls return that
     * same object, so changes made to it show up in the map without another put.
     */
    @NonNull
    public static SignalStrengthMeasurementResult getResultForManager(TelephonyManager manager) {
        SignalStrengthMeasurementResult result;
        if (resultsByManager.containsKey(manager)) {
            result = (SignalStrengthMeasurementResult) resultsByManager.get(manager);
        } else {
            resultsByManager.put(manager, result = new SignalStrengthMeasurementResult());
        }
        return result;
    }

    @NonNull
    @Override
    public Set<ContinuousMonitor> getRequiredListeners() {
        Set<ContinuousMonitor> monitorSet = new HashSet<>();
        monitorSet.add(SignalStrengthMonitor.InstanceHolder.instance);
        return monitorSet;
    }

    @Override
    @NonNull
    public MeasurementManager.MeasurementClass getType() {
        return MeasurementManager.MeasurementClass.SIGNAL_STRENGTH;
    }

    @Override
    public int getIndex() {
        return 0;
    }
}
