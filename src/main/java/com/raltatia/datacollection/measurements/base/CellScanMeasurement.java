/*
 * Scans visible cells through `getAllCellInfo`. Each cell is wrapped with the instruction and an
 * operator code into a `SingleCellScanMeasurementResult`, and the wrapped cells are collected in a
 * static list. That list is given to every registered listener, and stored in the measurement
 * database when the instruction is enabled. All state is static and shared by every instance.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.Context;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.annotations.Expose;
import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementDatabase;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.OnMeasurementListener;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.ScanMeasurement;
import com.raltatia.datacollection.permissions.PermissionsManager;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class CellScanMeasurement
        extends AbstractFinishListenable
        implements ScanMeasurement {

    /**
     * Static, and replaced on each `perform` by the system telephony service.
     */
    @Nullable
    public static TelephonyManager telephonyManager;

    /**
     * Copy-on-write, so listeners can be added or removed while `perform` iterates without a
     * concurrent modification error.
     */
    @NonNull
    public static final Set<OnMeasurementListener> measurementListeners = new CopyOnWriteArraySet<>();

    /**
     * Null until the first `perform`; each run assigns a new list.
     */
    public static List<Saveable> cells;

    @Expose
    public static void addListener(final OnMeasurementListener l) {
        measurementListeners.add(l);
    }

    @Expose
    public static void removeListener(final OnMeasurementListener l) {
        measurementListeners.remove(l);
    }

    @Override
    public int getVersion() {
        return 0;
    }

    @NonNull
    @Override
    public MeasurementManager.MeasurementClass getType() {
        return MeasurementManager.MeasurementClass.CELL_SCAN;
    }

    /**
     * Reading the cells signals finish. `perform` calls this before inserting, so enabled runs
     * finish through this path.
     */
    public List<Saveable> getCells() {
        notifyFinished();
        return cells;
    }

    @Override
    public void perform(@NonNull final MeasurementInstruction instruction) {
        telephonyManager = (TelephonyManager)
                RaltaTiaNdcSdk.context.getSystemService(Context.TELEPHONY_SERVICE);
        final String networkOperator = telephonyManager.getNetworkOperator();
        final String simOperator = telephonyManager.getSimOperator();
        // A network operator shorter than 4 characters, for example an empty one, is replaced by
        // the SIM operator.
        final String operator = networkOperator.length() < 4
                ? simOperator : networkOperator;
        // A new list per run, so a list that a listener kept from an earlier run is not changed.
        cells = new CopyOnWriteArrayList<>();
        if (PermissionsManager.SingletonHolder.instance.canAccessCellInfo()) {
            try {
                // Cells are read only on API 17 or later, with both the cell info and the scan
                // permissions granted, and with a manager present.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                        && PermissionsManager.SingletonHolder.instance.canScanCells()
                        && telephonyManager != null) {
                    final List<CellInfo> allCellInfo = telephonyManager.getAllCellInfo();
                    if (allCellInfo != null) {
                        for (final CellInfo cell : allCellInfo) {
                            final SingleCellScanMeasurementResult scan =
                                    new SingleCellScanMeasurementResult(
                                            instruction,
                                            cell, operator);
                            cells.add(scan);
                        }
                    }
                }
            } catch (final SecurityException ignored) {
                // Access denied: no cells are added
            }
        }
        // Listeners are called on every run, even with an empty list when permission was denied.
        for (final OnMeasurementListener l : measurementListeners) {
            l.onMeasurement(cells);
        }
        // Database storage depends on the instruction. Listeners get the cells either way.
        if (instruction.isEnabled()) {
            MeasurementDatabase.getInstance().insertCellScans(getCells());
        }
    }
}
