/*
 * Runs a CoreMeasurement and, once it finishes, stores that measurement's saveable together with
 * this object's result as one row of the reports table, optionally sending the table straight
 * away. perform gives the inner measurement a disabled copy of the instruction, but reads the
 * caller's own enabled flag to decide whether to save. Every completion ends in notifyFinished.
 * Table access goes through the CoreReportDatabase singleton. The measurement id and saveable come
 * from the inner measurement, so those getters need perform to have run first.
 */
package com.raltatia.datacollection.measurements;

import android.database.Cursor;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.annotations.Expose;
import com.raltatia.datacollection.configurations.Config;
import com.raltatia.datacollection.configurations.ConfigManager;
import com.raltatia.datacollection.exceptions.Exceptions;
import com.raltatia.datacollection.measurements.base.ReportMeasurementResult;
import com.raltatia.datacollection.measurements.continuous.ContinuousMonitor;
import com.raltatia.datacollection.measurements.templates.HasDbTable;
import com.raltatia.datacollection.measurements.templates.HasRequiredListeners;
import com.raltatia.datacollection.measurements.templates.MeasurementDb;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;
import com.raltatia.datacollection.sending.SendSingleDatabase;
import com.raltatia.datacollection.sending.SendingConfig;
import com.raltatia.datacollection.utils.Database;
import com.raltatia.datacollection.utils.DbUtils;
import com.raltatia.datacollection.utils.PreferenceManager;

import java.util.Set;

public class CoreReportMeasurement
        extends AbstractFinishListenable
        implements SingleMeasurement, HasRequiredListeners, HasDbTable {


    public ReportMeasurementResult result;
    public CoreMeasurement measurement;

    @Override
    public int getMeasurementId() {
        // measurement is null until perform runs, so calling this earlier throws
        // NullPointerException.
        return measurement.getMeasurementId();
    }

    @Override
    public void deleteRange(int startId, int endId) {

        // Both bounds are inclusive: startId 5 and endId 7 delete rows 5, 6 and 7.
        DbUtils.executeSql(CoreReportDatabase.getInstance().getDatabase(),
                "delete from " + getTableName()
                        + " where _id>=" + startId
                        + " AND _id<=" + endId);
    }

    @Override
    public Saveable getSaveable() {
        return measurement.getSaveable();
    }

    @Override
    public Database getDatabase() {
        return CoreReportDatabase.getInstance();
    }

    @NonNull
    @Override
    public Set<ContinuousMonitor> getRequiredListeners() {

        // A throwaway CoreMeasurement is built only to ask which listeners it needs, so this works
        // before perform has been called.
        CoreMeasurement measurement = new CoreMeasurement();
        return measurement.getRequiredListeners();
    }

    @Override
    public Cursor getRecentRows() {
        // Returns at most the 1000 newest rows, newest first by descending _id.
        return CoreReportDatabase.getInstance().getDatabase()
                .rawQuery("select * from reports order by _id desc limit 1000", null);
    }

    @NonNull
    @Override
    public String getTableName() {
        return "reports";
    }

    @NonNull
    @Override
    public MeasurementManager.MeasurementClass getType() {
        return MeasurementManager.MeasurementClass.CORE_X_REPORT;
    }

    @Override
    @Expose
    public void perform(@NonNull final MeasurementInstruction instruction) {
        MeasurementInstruction instructionClone = new MeasurementInstruction(instruction);
        // Only the copy is disabled; the caller's instruction keeps its flag, which onFinish
        // checks before saving.
        instructionClone.setEnabled(false);

        measurement = new CoreMeasurement();
        measurement.perform(instructionClone);

        // Stores the current wall-clock time in milliseconds on the caller's instruction.
        instruction.setDurationMs(System.currentTimeMillis());

        measurement.addOnFinishListener(new OnFinishListener() {
            @Override
            public void onFinish() {

                if (instruction.isEnabled()) {

                    CoreReportMeasurementResult.Builder builder = new CoreReportMeasurementResult.Builder();

                    // The builder keys saveables by class, so if result and the inner saveable
                    // share a class, the second one added replaces the first.
                    CoreReportMeasurementResult speedMeasurementResult = builder
                            .addSaveable(result)
                            .addSaveable(measurement.getSaveable())
                            .build();

                    CoreReportDatabase.getInstance().saveResult(speedMeasurementResult);

                    Config config = ConfigManager.getInstance().getConfig();

                    // The table is sent immediately only when the sending config marks
                    // CORE_X_REPORT as a core-x measurement; otherwise the row stays stored.
                    if (SendingConfig.getInstance(config).isCoreXMeasurement(getType())) {
                        SendSingleDatabase.withExceptionsHandler(
                                Exceptions.fromPreferences(PreferenceManager.InstanceHolder.instance))
                                .sendTable(getType(), CoreReportMeasurement.this, (MeasurementDb) getDatabase(),
                                        SendSingleDatabase.SendSchedule.IMMEDIATE, config);
                    }
                }
                // Runs whether or not a row was saved, so finish listeners are told even for
                // disabled instructions.
                notifyFinished();
            }
        });
    }
}
