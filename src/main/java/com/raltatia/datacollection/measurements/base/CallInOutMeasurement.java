/*
 * Records whether a call is active, both for each SIM and for the default telephony manager.
 * `perform` refills `result` and the per-SIM map from the current call states. `getSaveable`
 * returns `result`, or the map entry of the default manager when `result` is null, and signals
 * finish. `getSaveablesBySim` hands out the live map and does not signal finish.
 */
package com.raltatia.datacollection.measurements.base;

import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.MultiSimMeasurement;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;
import com.raltatia.datacollection.utils.TelephonyUtils;
import com.raltatia.datacollection.utils.TelephonyUtilsFactory;

import java.util.HashMap;
import java.util.Map;

public class CallInOutMeasurement extends AbstractFinishListenable
        implements SingleMeasurement, MultiSimMeasurement {

    public CallInOutMeasurementResult result;
    @NonNull
    public final Map<TelephonyManager, Saveable> simResults = new HashMap<>();
    /**
     * Transient, so Java serialization skips it; it starts as the shared factory instance.
     */
    public transient TelephonyUtils telephonyUtils = TelephonyUtilsFactory.InstanceHolder.instance;

    @Override
    public int getVersion() {
        return 0;
    }

    @Override
    public Saveable getSaveable() {
        // `result` is null only before `perform` runs or if it was cleared from outside. In that
        // case the entry keyed by the default manager is used, which is null if that manager is
        // not a key.
        if (result == null && !simResults.isEmpty()) {
            result = (CallInOutMeasurementResult) simResults
                    .get(telephonyUtils.getTelephonyManager(RaltaTiaNdcSdk.context));
        }
        // Listeners are told the measurement is finished before the value is handed back, even
        // when it is null.
        notifyFinished();
        return result;
    }

    @NonNull
    @Override
    public Map<TelephonyManager, Saveable> getSaveablesBySim() {
        return simResults;
    }

    @NonNull
    @Override
    public MeasurementManager.MeasurementClass getType() {
        return MeasurementManager.MeasurementClass.CALL_IN_OUT;
    }

    @Override
    public void perform(MeasurementInstruction instruction) {
        // A new result is made on each run. If the default manager turns out null, `callActive`
        // stays null and the event becomes EMPTY.
        result = new CallInOutMeasurementResult();
        // Clearing first stops managers from a previous run from staying in the map.
        simResults.clear();
        for (TelephonyManager telephonyManager : telephonyUtils.getTelephonyManagers(RaltaTiaNdcSdk.context)) {
            // Each SIM gets its own call-state result.
            CallInOutMeasurementResult simResult = new CallInOutMeasurementResult();
            simResult.setCallState(telephonyManager.getCallState());
            simResults.put(telephonyManager, simResult);
        }
        TelephonyManager telephonyManager = telephonyUtils.getTelephonyManager(RaltaTiaNdcSdk.context);
        if (telephonyManager != null) {
            result.setCallState(telephonyManager.getCallState());
        }
    }
}
