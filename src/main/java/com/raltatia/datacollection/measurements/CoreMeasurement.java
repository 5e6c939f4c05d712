/*
 * Runs a fixed set of sub-measurements as one unit and turns their outputs into a combined result
 * per SIM. perform stores the instruction and starts each sub-measurement. A one-shot Timer then
 * waits for the longest sub-measurement delay and calls measure once per TelephonyManager. Each
 * combined result is stored when the instruction is enabled, and the first SIM's result is
 * reported to the static measurement listeners and then to the finish listeners. measure reads the
 * instruction, so it works only after perform has set it, and the static last timestamp and label,
 * shared by all instances, suppress a repeated run.
 */
package com.raltatia.datacollection.measurements;

import android.content.Context;
import android.database.Cursor;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.annotations.Expose;
import com.raltatia.datacollection.configurations.ConfigManager;
import com.raltatia.datacollection.measurements.base.AppDataUsageMeasurement;
import com.raltatia.datacollection.measurements.base.ApplicationStatusMeasurement;
import com.raltatia.datacollection.measurements.base.BatteryMeasurement;
import com.raltatia.datacollection.measurements.base.CellInfoMeasurement;
import com.raltatia.datacollection.measurements.base.CurrentWifiMeasurement;
import com.raltatia.datacollection.measurements.base.DataUsageMeasurement;
import com.raltatia.datacollection.measurements.base.EsimMeasurement;
import com.raltatia.datacollection.measurements.base.FiveGMeasurement;
import com.raltatia.datacollection.measurements.base.HumidityMeasurement;
import com.raltatia.datacollection.measurements.base.LightMeasurement;
import com.raltatia.datacollection.measurements.base.LocationMeasurement;
import com.raltatia.datacollection.measurements.base.NetworkCapabilitiesMeasurement;
import com.raltatia.datacollection.measurements.base.OrientationMeasurement;
import com.raltatia.datacollection.measurements.base.PermissionMeasurement;
import com.raltatia.datacollection.measurements.base.PressureMeasurement;
import com.raltatia.datacollection.measurements.base.ProximityMeasurement;
import com.raltatia.datacollection.measurements.base.ScreenMeasurement;
import com.raltatia.datacollection.measurements.base.ServiceStateMeasurement;
import com.raltatia.datacollection.measurements.base.SignalStrengthMeasurement;
import com.raltatia.datacollection.measurements.base.SignificantMotionMeasurementStrategy;
import com.raltatia.datacollection.measurements.base.StepOccurredMeasurementStrat;
import com.raltatia.datacollection.measurements.base.SubscriptionMeasurement;
import com.raltatia.datacollection.measurements.base.SystemStatusMeasurement;
import com.raltatia.datacollection.measurements.base.TemperatureMeasurement;
import com.raltatia.datacollection.measurements.base.TimeMeasurement;
import com.raltatia.datacollection.measurements.base.TimeMeasurementResult;
import com.raltatia.datacollection.measurements.base.WifiConnectedMeasurement;
import com.raltatia.datacollection.measurements.base.WifiOnOffMeasurement;
import com.raltatia.datacollection.measurements.continuous.ContinuousMonitor;
import com.raltatia.datacollection.measurements.templates.HasDbTable;
import com.raltatia.datacollection.measurements.templates.HasRequiredListeners;
import com.raltatia.datacollection.measurements.templates.Measurement;
import com.raltatia.datacollection.measurements.templates.MultiSimMeasurement;
import com.raltatia.datacollection.measurements.templates.OnMeasurementListener;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;
import com.raltatia.datacollection.utils.Database;
import com.raltatia.datacollection.utils.DbUtils;
import com.raltatia.datacollection.utils.TelephonyUtilsFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;

@Expose
public class CoreMeasurement extends AbstractFinishListenable implements SingleMeasurement, MultiSimMeasurement, HasRequiredListeners, HasDbTable {

    /**
     * Timestamp and instruction label of the last handled measurement; a run with the same
     * values is skipped so that no duplicate entries are stored.
     */
    public static long lastTimestamp = 0;

    /**
     * Static like lastTimestamp, so a run is compared against the last accepted run of any
     * instance in the process, not only this one.
     */
    public static String lastInstructionId = "";

    /**
     * Built once in the constructor; it selects the newest 1000 rows of the table, highest _id
     * first, and is read by getRecentRows.
     */
    @NonNull
    public final String recentQuery;

    /**
     * Null until perform is first called; measure and the timer task both read its label.
     */
    public MeasurementInstruction instruction;
    /**
     * CopyOnWriteArraySet iterates in insertion order and ignores an element equal to one already
     * present. The constructor's order is therefore the order in which perform starts
     * sub-measurements and measure adds their sub-results.
     */
    public final Set<SingleMeasurement> measurements = new CopyOnWriteArraySet<>();

    /**
     * List of registered measurement listeners
     */
    @NonNull public static final Set<OnMeasurementListener> measurementListeners = new CopyOnWriteArraySet<>();

    /**
     * Result for the first TelephonyManager of the latest run that passed the duplicate check;
     * getSaveable returns it and listeners receive it.
     */
    public GenericMeasurementResult result;
    /**
     * Replaced by a new map at the start of each timer run; getSaveablesBySim fills it with a
     * single default entry if it is read while still null.
     */
    public Map<TelephonyManager, Saveable> resultsBySim;

    /**
     * Constructs a new instance of {@link CoreMeasurement} to perform all SDK measurements at once.
     * <p>
     * The {@link SingleMeasurement}s and {@link MultiSimMeasurement}s are specified here.
     */
    public CoreMeasurement() {
        // getTableName is called here, during construction, so the query embeds the table name it
        // returns at that moment.
        recentQuery = "select * from " + getTableName() + " order by _id desc limit " + 1000;
        measurements.add(new LocationMeasurement());
        measurements.add(new ScreenMeasurement());
        measurements.add(new TimeMeasurement());
        measurements.add(new SignalStrengthMeasurement());
        measurements.add(new PressureMeasurement());
        measurements.add(new LightMeasurement());
        measurements.add(new TemperatureMeasurement());
        measurements.add(new HumidityMeasurement());
        measurements.add(new CellInfoMeasurement());
        measurements.add(new CurrentWifiMeasurement());
        measurements.add(new WifiConnectedMeasurement());
        measurements.add(new ServiceStateMeasurement());
        measurements.add(new BatteryMeasurement());
        measurements.add(new OrientationMeasurement());
        measurements.add(new SignificantMotionMeasurementStrategy());
        measurements.add(new StepOccurredMeasurementStrat());
        measurements.add(new SubscriptionMeasurement());
        measurements.add(new WifiOnOffMeasurement());
        // Both data-usage measurements receive their config from ConfigManager when this object is
        // built.
        measurements.add(new DataUsageMeasurement(ConfigManager.getInstance().getConfig().getDataUsageConfig()));
        measurements.add(new PermissionMeasurement());
        measurements.add(new ProximityMeasurement());
        measurements.add(new AppDataUsageMeasurement(ConfigManager.InstanceHolder.instance.getConfig().getDataUsageConfig()));
        measurements.add(new SystemStatusMeasurement());
        measurements.add(new ApplicationStatusMeasurement());
        measurements.add(new EsimMeasurement());
        measurements.add(new NetworkCapabilitiesMeasurement());
        measurements.add(new FiveGMeasurement());
    }

    /**
     * Registers a new {@link OnMeasurementListener} which is to be notified for measurements
     */
    @Expose
    public static void addListener(OnMeasurementListener listener) {
        // A second add of an equal listener is ignored, so each listener is notified once per run.
        if (!measurementListeners.contains(listener)) {
            measurementListeners.add(listener);
        }
    }

    /**
     * Unregister an {@link OnMeasurementListener}
     */
    @Expose
    public static void removeListener(OnMeasurementListener listener) {
        measurementListeners.remove(listener);
    }

    /**
     * Returns the delay after the measure will be scheduled, when perform() is called.
     *
     * @return the maximum of the largest delay of all {@link SingleMeasurement}
     */
    @Override
    public int getDelay() {
        // Starts at -1, which is what comes back when there are no sub-measurements; e.g. delays
        // of 0, 2000 and 500 give 2000 ms.
        int maxDelay = -1;
        for (Measurement measurement : measurements) {
            maxDelay = Math.max(maxDelay, measurement.getDelay());
        }
        return maxDelay;
    }

    /**
     * Performs the SDK measurement, based on the instruction provided to {@link #perform(MeasurementInstruction)}.
     *
     * @return {@link GenericMeasurementResult} that contains results from all {@link SingleMeasurement}s and {@link MultiSimMeasurement}s
     */
    public final GenericMeasurementResult measure(@NonNull TelephonyManager tm) {
        GenericMeasurementResult.Builder builder = new GenericMeasurementResult.Builder();
        // Throws NullPointerException if perform has not yet set instruction.
        builder.setName(instruction.getLabel());

        for (SingleMeasurement measurement : measurements) {

            // A MultiSimMeasurement contributes the saveable it keeps for this tm, while any other
            // sub-measurement contributes its single saveable whatever tm is passed. With two
            // SIMs, a per-SIM one can give each call a different sub-result, and a single one
            // gives its saveable to both.
            Saveable subResult = MultiSimMeasurement.class.isAssignableFrom(measurement.getClass())
                    ? ((MultiSimMeasurement) measurement).getSaveablesBySim().get(tm)
                    : measurement.getSaveable();

            // A sub-measurement with no result for this call, such as one with no map entry for
            // tm, is left out rather than added as null.
            if (subResult != null) {
                builder.addSubResult(subResult);
            }
        }

        return builder.build();
    }

    /**
     * The aggregate databases are updated for startId..endId before the delete runs, while those
     * rows are still in the table.
     */
    @Override
    public void deleteRange(int startId, int endId) {
        (MeasurementDatabase.getInstance()).updateAggregateDbs(
                MeasurementDatabase.getInstance().getDatabase(), startId, endId);

        // Both bounds are inclusive: startId 5 and endId 9 remove _id 5, 6, 7, 8 and 9.
        String sql = "delete from " + getTableName() + " where " +
                "_id" + "<=" + endId + " and "
                + "_id" + ">=" + startId;
        DbUtils.executeSql(MeasurementDatabase.getInstance().getDatabase(), sql);
    }

    @Override
    public Saveable getSaveable() {
        return result;
    }

    @Override
    public Map<TelephonyManager, Saveable> getSaveablesBySim() {
        // If no timer run has happened yet, the map is built once with the default
        // TelephonyManager mapped to result, which may still be null.
        if (resultsBySim == null) {
            resultsBySim = new HashMap<>();
            TelephonyManager tm = (TelephonyManager) RaltaTiaNdcSdk.appContext.getSystemService(Context.TELEPHONY_SERVICE);
            resultsBySim.put(tm, result);
        }
        return resultsBySim;
    }

    /**
     * Gets the {@link MeasurementDatabase} which will be used.
     *
     */
    @Override
    public Database getDatabase() {
        return MeasurementDatabase.getInstance();
    }

    @Override
    @NonNull
    public Set<ContinuousMonitor> getRequiredListeners() {
        // Union of the monitors asked for by every sub-measurement that implements
        // HasRequiredListeners. A monitor requested by two of them appears once, as decided by its
        // equals.
        Set<ContinuousMonitor> requiredListeners = new HashSet<>();

        for (Measurement measurement : measurements) {
            if (measurement instanceof HasRequiredListeners) {
                requiredListeners.addAll(((HasRequiredListeners)measurement).getRequiredListeners());
            }
        }

        return requiredListeners;
    }

    @Override
    public Cursor getRecentRows() {
        // The returned Cursor stays open; the caller must close it.
        return MeasurementDatabase.getInstance().getDatabase().rawQuery(recentQuery, null);
    }

    @Override
    public String getTableName() {
        return "composite_measurements";
    }

    @NonNull
    @Override
    public MeasurementManager.MeasurementClass getType() {
        return MeasurementManager.MeasurementClass.CORE;
    }

    /**
     * Starts all sub-measurements and, after the largest of their delays, collects, stores and
     * reports one result per SIM.
     */
    @Override
    public void perform(MeasurementInstruction measurementInstruction) {
        // Stored before any sub-measurement starts, because each of them receives it and the timer
        // task reads it later.
        instruction = measurementInstruction;

        for (SingleMeasurement measurement : measurements) {
            measurement.perform(instruction);
        }

        // Waits for the slowest sub-measurement, then gathers results on the timer thread, which
        // ends with this one task.
        final Timer timer = new Timer();
        // The task runs once, getDelay() milliseconds after this call, on the Timer's own
        // background thread, so everything below runs off the calling thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling from inside the task lets this run finish and then ends the timer's
                // thread, since no other task is on this timer.
                timer.cancel();
                if (instruction == null) {
                    throw new IllegalStateException("Was perform not called?");
                }

                resultsBySim = new HashMap<>();

                Context context = RaltaTiaNdcSdk.appContext;
                List<TelephonyManager> tms = TelephonyUtilsFactory.InstanceHolder.instance.getTelephonyManagers(context);
                // The time sub-result of the first SIM's measurement serves as the run's
                // timestamp, or 0 when no TelephonyManager is found. The cast expects measure to
                // have included a TimeMeasurementResult.
                long timestamp = tms.isEmpty() ? 0 : ((TimeMeasurementResult) measure(tms.get(0)).getSubResult(TimeMeasurementResult.class)).getTimeMillis();

                String instructionId = instruction.getLabel();

                // A run with the same timestamp and label as the last accepted one returns here.
                // Nothing is stored, result keeps its old value, and neither measurement nor
                // finish listeners are notified.
                if (timestamp == lastTimestamp && instructionId.equals(lastInstructionId)) return;

                lastTimestamp = timestamp;
                lastInstructionId = instructionId;

                // The first TelephonyManager in the list is treated as the primary SIM.
                boolean primarySim = true;

                for (TelephonyManager tm : tms) {
                    GenericMeasurementResult result = measure(tm);
                    resultsBySim.put(tm, result);

                    // Only storage depends on isEnabled; the result is kept and reported either
                    // way.
                    if (instruction.isEnabled())
                        MeasurementDatabase.getInstance().insertMeasurement(result);

                    if (primarySim) CoreMeasurement.this.result = result;
                    primarySim = false;
                }

                // report the result for Primary sim
                for (OnMeasurementListener listener : measurementListeners) {
                    // Every listener gets the primary SIM's result. With no TelephonyManager
                    // found, the loop above sets nothing and listeners get the value result
                    // already held.
                    listener.onMeasurement(CoreMeasurement.this.result);
                }

                // Finish listeners are called last, after every measurement listener has returned.
                notifyFinished();
            }
        }, getDelay());
    }

}
