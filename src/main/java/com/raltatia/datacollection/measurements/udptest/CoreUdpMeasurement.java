/*
 * Runs a UDP test alongside a core measurement and a public IP lookup, then saves and sends one
 * combined row per SIM. perform first runs the core and public IP measurements with a disabled
 * copy of the instruction, then starts a new UdpTest. When the UdpMeasurement reports it has
 * finished, the listener builds a CoreUdpMeasurementResult for each non-null per-SIM core result,
 * saves it if the original instruction is enabled, and then starts sending. A static running flag
 * is set at the start of perform and cleared in that listener, so a perform call made while a test
 * is under way returns at once.
 */
package com.raltatia.datacollection.measurements.udptest;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.raltatia.datacollection.annotations.Expose;
import com.raltatia.datacollection.configurations.Config;
import com.raltatia.datacollection.configurations.ConfigManager;
import com.raltatia.datacollection.exceptions.Exceptions;
import com.raltatia.datacollection.measurements.CoreMeasurement;
import com.raltatia.datacollection.measurements.GenericMeasurementResult;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.OnFinishListener;
import com.raltatia.datacollection.measurements.base.PublicIpMeasurement;
import com.raltatia.datacollection.measurements.continuous.ContinuousMonitor;
import com.raltatia.datacollection.measurements.templates.HasDbTable;
import com.raltatia.datacollection.measurements.templates.HasRequiredListeners;
import com.raltatia.datacollection.measurements.templates.Measurement;
import com.raltatia.datacollection.measurements.templates.MeasurementDb;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;
import com.raltatia.datacollection.measurements.videotest.IntensiveDataOffTransferable;
import com.raltatia.datacollection.sending.SendSingleDatabase;
import com.raltatia.datacollection.sending.SendingConfig;
import com.raltatia.datacollection.utils.Database;
import com.raltatia.datacollection.utils.DbUtils;
import com.raltatia.datacollection.utils.PreferenceManager;

import java.util.Set;

/**
 * A UDP test that also performs the core measurement and the public IP measurement.
 */

@Expose
public class CoreUdpMeasurement extends IntensiveDataOffTransferable implements SingleMeasurement, HasRequiredListeners, HasDbTable {

    /**
     * Last combined result built by the finish listener; with two SIMs it holds the one for the
     * SIM iterated last. transient leaves it out of serialization.
     */
    public transient CoreUdpMeasurementResult result;
    /**
     * Null until perform creates a new UdpMeasurement for the run.
     */
    @Nullable
    public UdpMeasurement udpMeasurement;
    /**
     * Read once in the constructor; each run builds its UdpTest from this config.
     */
    public UdpConfig config;
    public CoreMeasurement coreMeasurement;
    /**
     * Static, so the one-test-at-a-time check covers every instance in the process.
     */
    public static boolean running;


    @Override
    public int getPriority() {
        // The higher of the two priorities wins; with UdpMeasurement fixed at -1 this is the core
        // priority unless that is lower. Before perform there is no UDP test, so the core priority
        // is used.
        return Math.max(getCoreMeasurement().getPriority(),
                udpMeasurement != null ? udpMeasurement.getPriority() : Integer.MIN_VALUE);
    }

    @Override
    public void deleteRange(int startId, int endId) {
        SQLiteDatabase database = getDatabase().getDatabase();
        // Both bounds are inclusive, so deleteRange(5, 8) removes ids 5, 6, 7 and 8. The VACUUM
        // afterwards rewrites the file to give the freed space back.
        DbUtils.executeSql(database, "delete from " + getTableName() + " where _id>=" + startId + " AND _id<=" + endId);
        DbUtils.vacuum(database);
    }

    public CoreUdpMeasurement() {
        super();
        this.config = ConfigManager.getInstance().getUdpConfig();
    }

    @Expose
    @Override
    public void perform(@NonNull final MeasurementInstruction instruction) {
        if (instruction == null) {
            return;
        }
        // Only one test runs at a time
        if(running){
            return;
        }
        setRunning(true);
        notifyStarted();

        // Core and public IP get a copy with enabled set to false, which leaves the caller's
        // instruction unchanged; only the original's flag decides, in the finish listener, whether
        // the combined row is saved.
        MeasurementInstruction instructionNotEdited = new MeasurementInstruction(instruction);
        instructionNotEdited.setEnabled(false);
        PublicIpMeasurement publicIpMeasurement = new PublicIpMeasurement();
        performAll(instructionNotEdited,
                getCoreMeasurement(),
                publicIpMeasurement
                );


        instruction.setDurationMs(System.currentTimeMillis());

        UdpTest udpTest = new UdpTest(config);
        // A new UdpMeasurement is made for each run, and this field is what getPriority reads from
        // then on.
        udpMeasurement = new UdpMeasurement(udpTest);

        startMeasurements(instruction,
                udpMeasurement,
                publicIpMeasurement,
                getCoreMeasurement()
        );
    }

    /**
     * Returns the value it was given, so the call can be used inside an expression.
     */
    public static boolean setRunning(boolean running){
        CoreUdpMeasurement.running = running;
        return running;
    }

    @VisibleForTesting
    public void startMeasurements(@NonNull final MeasurementInstruction instruction,
                           final UdpMeasurement udpMeasurement,
                           final PublicIpMeasurement publicIpMeasurement,
                           final CoreMeasurement coreMeasurement) {

        // The listener has to be registered before performAll starts the test below; if it were
        // added later, a test that stopped straight away would finish with no listener in place
        // and running would stay true.
        udpMeasurement.addFinishListener(new OnFinishListener() {
            @Override
            public void onFinish() {
                setRunning(false);
                // One combined row per SIM with a core result: two SIMs give two rows that share
                // the same UDP and public IP results. Null entries are skipped.
                for (Saveable saveable : coreMeasurement.getSaveablesBySim().values()) {
                    if (saveable == null) {
                        continue;
                    }
                    // The cast requires every core saveable to be a GenericMeasurementResult.
                    // setName changes the core measurement's own result object.
                    GenericMeasurementResult coreResult = (GenericMeasurementResult) saveable;
                    coreResult.setName(instruction.getLabel());
                    // The builder keys results by class, so the three results take separate slots,
                    // and a null UDP or public IP saveable is simply left out.
                    result = new CoreUdpMeasurementResult.Builder()
                            .addResult(udpMeasurement.getSaveable())
                            .addResult(coreResult)
                            .addResult(publicIpMeasurement.getSaveable())
                            .build();

                    if (instruction.isEnabled()) {
                        saveResult(result);
                    }
                }
                // Runs once after the loop, even when no row was saved.
                sendResults();
                notifyFinished();
            }
        });

        // Only the UDP measurement starts here; perform has already run the core and public IP
        // measurements.
        performAll(instruction, udpMeasurement);
    }

    @VisibleForTesting
    public void performAll(MeasurementInstruction instruction, Measurement... measurements) {
        // Runs the measurements in argument order, all with the same instruction.
        for (Measurement measurement : measurements) {
            measurement.perform(instruction);
        }
    }

    @VisibleForTesting
    public void saveResult(CoreUdpMeasurementResult result) {
        ((CoreUdpDatabase) getDatabase()).insert(result);
    }

    @Override
    public Saveable getSaveable() {
        return result;
    }

    @Override
    @NonNull
    public Set<ContinuousMonitor> getRequiredListeners() {
        return getCoreMeasurement().getRequiredListeners();
    }

    @Override
    public Database getDatabase() {
        return CoreUdpDatabase.InstanceHolder.instance;
    }

    @Override
    public Cursor getRecentRows() {
        // Newest rows first, 1000 at most; the caller owns the returned Cursor and has to close
        // it.
        String query = "select * from udp order by _id desc limit 1000";
        SQLiteDatabase database = getDatabase().getDatabase();

        return database.rawQuery(query, null);
    }

    @NonNull
    @Override
    public String getTableName() {
        return "udp";
    }

    @NonNull
    @Override
    public MeasurementManager.MeasurementClass getType() {
        return MeasurementManager.MeasurementClass.CORE_X_UDP;
    }

    @VisibleForTesting
    @NonNull
    public CoreMeasurement getCoreMeasurement() {
        // Created lazily so that getPriority and getRequiredListeners work before perform has run.
        if(coreMeasurement == null){
            coreMeasurement = new CoreMeasurement();
        }
        return coreMeasurement;
    }

    @VisibleForTesting
    public void sendResults() {
        Config cnf = ConfigManager.getInstance().getConfig();
        // Sends only when the sending config marks CORE_X_UDP as a core-x measurement, and then
        // sends the table immediately instead of on a schedule.
        if (SendingConfig.getInstance(cnf).isCoreXMeasurement(getType())) {
            SendSingleDatabase.withExceptionsHandler(Exceptions.fromPreferences(PreferenceManager.InstanceHolder.instance))
                    .sendTable(getType(), this, (MeasurementDb) getDatabase(), SendSingleDatabase.SendSchedule.IMMEDIATE, cnf);
        }
    }
}
