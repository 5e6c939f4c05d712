/*
 * Gathers cell info from the default telephony manager into `result`, and from every SIM's manager
 * into a static map keyed by manager. `perform` clears and refills that map, and each SIM gets a
 * result even when no cell info could be read. Both getters signal finish. `getSaveable` falls
 * back to the map entry of the default manager when `result` is null.
 */
package com.raltatia.datacollection.measurements.base;

import android.annotation.SuppressLint;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.MultiSimMeasurement;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;
import com.raltatia.datacollection.permissions.PermissionsManager;
import com.raltatia.datacollection.utils.TelephonyUtils;
import com.raltatia.datacollection.utils.TelephonyUtilsFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CellInfoMeasurement extends AbstractFinishListenable
        implements SingleMeasurement, MultiSimMeasurement {
    /**
     * Static, so every instance reads and clears the same map; a `perform` on one instance
     * replaces what another returned.
     */
    @NonNull
    public final static Map<TelephonyManager, Saveable> simResults = new HashMap<>();
    public transient TelephonyManager telephonyManager;
    @Nullable
    public transient CellInfoMeasurementResult result;

    @Override
    public int getVersion() {
        return 0;
    }

    @SuppressLint("MissingPermission")
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public final void loadCellInfo(final TelephonyManager telephonyManager,
            @NonNull final CellInfoMeasurementResult currentCellLocation) {
        // If the manager is null or permission is missing, the result is left without cell info.
        if (telephonyManager != null
                && PermissionsManager.SingletonHolder.instance.canAccessCellInfo()) {
            try {
                final List<CellInfo> cellInfos = telephonyManager.getAllCellInfo();
                // A null or empty list leaves any earlier cell info in the result untouched.
                if (cellInfos != null && !cellInfos.isEmpty()) {
                    currentCellLocation.setCellInfos(cellInfos);
                }
            } catch (final SecurityException ignored) {
                // Access denied: the result stays without cell info
            }
        }
    }

    @Nullable
    @Override
    public Saveable getSaveable() {
        // The fallback is used only when `result` is null and the map has entries. It yields null
        // if the default manager is not a key.
        if (result == null && !simResults.isEmpty()) {
            result = (CellInfoMeasurementResult) simResults
                    .get(TelephonyUtilsFactory.InstanceHolder.instance.getTelephonyManager(RaltaTiaNdcSdk.context));
        }
        notifyFinished();
        return result;
    }

    @NonNull
    @Override
    public Map<TelephonyManager, Saveable> getSaveablesBySim() {
        // Finish is signalled here as well, so reading the per-SIM map also completes the
        // measurement.
        notifyFinished();
        return simResults;
    }

    @NonNull
    @Override
    public MeasurementManager.MeasurementClass getType() {
        return MeasurementManager.MeasurementClass.CURRENT_CELL_LOC;
    }

    @Override
    public void perform(MeasurementInstruction instruction) {
        // The static map is cleared first, so managers from an earlier run do not remain.
        simResults.clear();
        final TelephonyUtils utils = TelephonyUtilsFactory.InstanceHolder.instance;
        telephonyManager = utils.getTelephonyManager(RaltaTiaNdcSdk.context);
        // The result is created even when the manager is null; it then simply carries no cell
        // info.
        result = new CellInfoMeasurementResult(telephonyManager);
        // `getAllCellInfo` needs API 17, which matches the annotation on `loadCellInfo`.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            loadCellInfo(telephonyManager, result);
        }
        // Iterating a synchronized wrapper needs a lock on the wrapper itself, which the block
        // below takes for the whole loop.
        final List<TelephonyManager> telephonyManagers =
                Collections.synchronizedList(utils.getTelephonyManagers(RaltaTiaNdcSdk.context));
        synchronized (telephonyManagers) {
            for (final TelephonyManager tm : telephonyManagers) {
                final CellInfoMeasurementResult currentCellLocation =
                        new CellInfoMeasurementResult(tm);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    loadCellInfo(tm, currentCellLocation);
                }
                simResults.put(tm, currentCellLocation);
            }
        }
    }
}
