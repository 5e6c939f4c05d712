/*
 * Combines the sub-results of one core measurement into a single row of values. putContentValues
 * writes the name column and then lets each sub-result add its own columns to the same
 * ContentValues. The two static methods describe those columns: getSaveableFieldNames gives one
 * column-definition string for the name and 27 field groups. getSaveableFieldNamesRange gathers
 * DbUtils.alterTableStatements output for the same 27 groups without the name. Both cover the same
 * groups in different orders, so a new sub-result's fields belong in both.
 */
package com.raltatia.datacollection.measurements;

import android.content.ContentValues;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.annotations.Expose;
import com.raltatia.datacollection.measurements.base.AppDataUsageMeasurementResult;
import com.raltatia.datacollection.measurements.base.ApplicationStatusMeasurementResult;
import com.raltatia.datacollection.measurements.base.BatteryMeasurementResult;
import com.raltatia.datacollection.measurements.base.CellInfoMeasurementResult;
import com.raltatia.datacollection.measurements.base.CurrentWifiMeasurementResult;
import com.raltatia.datacollection.measurements.base.DataUsageMeasurementResult;
import com.raltatia.datacollection.measurements.base.EsimMeasurementResult;
import com.raltatia.datacollection.measurements.base.FiveGMeasurementResult;
import com.raltatia.datacollection.measurements.base.HumidityMeasurementResult;
import com.raltatia.datacollection.measurements.base.LightMeasurementResult;
import com.raltatia.datacollection.measurements.base.LocationMeasurementResult;
import com.raltatia.datacollection.measurements.base.NetworkCapabilitiesMeasurementResult;
import com.raltatia.datacollection.measurements.base.OrientationMeasurementResult;
import com.raltatia.datacollection.measurements.base.PermissionMeasurementResult;
import com.raltatia.datacollection.measurements.base.PressureMeasurementResult;
import com.raltatia.datacollection.measurements.base.ProximityMeasurementResult;
import com.raltatia.datacollection.measurements.base.ScreenMeasurementResult;
import com.raltatia.datacollection.measurements.base.ServiceStateMeasurementResult;
import com.raltatia.datacollection.measurements.base.SignalStrengthMeasurementResult;
import com.raltatia.datacollection.measurements.base.SignificantMotionMeasurementResult;
import com.raltatia.datacollection.measurements.base.StepOccurredMeasurementResult;
import com.raltatia.datacollection.measurements.base.SubscriptionMeasurementResult;
import com.raltatia.datacollection.measurements.base.SystemStatusMeasurementResult;
import com.raltatia.datacollection.measurements.base.TemperatureMeasurementResult;
import com.raltatia.datacollection.measurements.base.TimeMeasurementResult;
import com.raltatia.datacollection.measurements.base.WifiConnectedMeasurementResult;
import com.raltatia.datacollection.measurements.base.WifiOnOffMeasurementResult;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;

import java.util.List;

/**
 * A class which contains the results from all SDK measurements
 */
@Expose
public class CoreMeasurementResult extends GenericMeasurementResult implements Saveable {

    /**
     * Returns EMPTY for every instance, independent of the sub-results it holds.
     */
    @NonNull
    @Override
    public ScheduleManager.Event getScheduleEvent() {
        return ScheduleManager.Event.EMPTY;
    }

    /**
     * Joins the column definitions DbUtils builds for each field enum, starting with the single
     * name field. The order of the groups here is the order of their definitions in the returned
     * string.
     */
    public static String getSaveableFieldNames() {
        // Only the separator after the name definition carries a space; every later group is
        // joined to the previous one with a bare comma.
        return DbUtils.buildColumnDefinitions(new DbField[]{GeneralDbFields.SaveableField.NAME}) + ", " +
                DbUtils.buildColumnDefinitions(TimeMeasurementResult.SaveableField.values()) + "," +
                DbUtils.buildColumnDefinitions(LocationMeasurementResult.SaveableField.values()) + "," +
                DbUtils.buildColumnDefinitions(ScreenMeasurementResult.SaveableField.values()) +"," +
                DbUtils.buildColumnDefinitions(SignalStrengthMeasurementResult.SaveableField.values()) +"," +
                DbUtils.buildColumnDefinitions(ServiceStateMeasurementResult.SaveableField.values()) +"," +
                DbUtils.buildColumnDefinitions(CellInfoMeasurementResult.SaveableField.values()) +"," +
                DbUtils.buildColumnDefinitions(SubscriptionMeasurementResult.SaveableField.values()) +"," +
                DbUtils.buildColumnDefinitions(CurrentWifiMeasurementResult.SaveableField.values()) +"," +
                DbUtils.buildColumnDefinitions(WifiConnectedMeasurementResult.SaveableField.values()) +"," +
                DbUtils.buildColumnDefinitions(WifiOnOffMeasurementResult.SaveableField.values()) + "," +
                DbUtils.buildColumnDefinitions(PressureMeasurementResult.PressureDbField.values()) + "," +
                DbUtils.buildColumnDefinitions(LightMeasurementResult.LightSaveableField.values()) + "," +
                DbUtils.buildColumnDefinitions(HumidityMeasurementResult.HumidityDbField.values()) + "," +
                DbUtils.buildColumnDefinitions(TemperatureMeasurementResult.TemperatureDbField.values()) + "," +
                DbUtils.buildColumnDefinitions(BatteryMeasurementResult.SaveableField.values()) + "," +
                DbUtils.buildColumnDefinitions(SignificantMotionMeasurementResult.SaveableField.values()) + "," +
                DbUtils.buildColumnDefinitions(StepOccurredMeasurementResult.SaveableField.values()) + "," +
                DbUtils.buildColumnDefinitions(OrientationMeasurementResult.SaveableField.values()) + "," +
                DbUtils.buildColumnDefinitions(DataUsageMeasurementResult.SaveableField.values()) + "," +
                DbUtils.buildColumnDefinitions(PermissionMeasurementResult.SaveableField.values()) + "," +
                DbUtils.buildColumnDefinitions(AppDataUsageMeasurementResult.SaveableField.values()) + "," +
                DbUtils.buildColumnDefinitions(ProximityMeasurementResult.ProximityDbField.values()) + "," +
                DbUtils.buildColumnDefinitions(SystemStatusMeasurementResult.SaveableField.values()) + "," +
                DbUtils.buildColumnDefinitions(ApplicationStatusMeasurementResult.SaveableField.values()) + "," +
                DbUtils.buildColumnDefinitions(EsimMeasurementResult.SaveableField.values()) + "," +
                DbUtils.buildColumnDefinitions(NetworkCapabilitiesMeasurementResult.SaveableField.values()) + "," +
                DbUtils.buildColumnDefinitions(FiveGMeasurementResult.SaveableField.values());
    }

    /**
     * Gathers, for each of the 27 field groups, the statements DbUtils.alterTableStatements
     * returns, passing the same first, last and airbase_name to every call, into one list.
     */
    @NonNull
    public static List<String> getSaveableFieldNamesRange(int first, int last, String airbase_name) {
        // This call's list becomes the returned list and receives every later addAll, so it must
        // be a list that accepts additions.
        List<String> alterTableStatements = DbUtils.alterTableStatements(first, last, airbase_name, TimeMeasurementResult.SaveableField.values());

        // Covers the same groups as getSaveableFieldNames except the name field, but in another
        // order: pressure and light come before cell info here.
        alterTableStatements.addAll(DbUtils.alterTableStatements(first, last, airbase_name, LocationMeasurementResult.SaveableField.values()));
        alterTableStatements.addAll(DbUtils.alterTableStatements(first, last, airbase_name, ScreenMeasurementResult.SaveableField.values()));
        alterTableStatements.addAll(DbUtils.alterTableStatements(first, last, airbase_name, SignalStrengthMeasurementResult.SaveableField.values()));
        alterTableStatements.addAll(DbUtils.alterTableStatements(first, last, airbase_name, ServiceStateMeasurementResult.SaveableField.values()));

        alterTableStatements.addAll(DbUtils.alterTableStatements(first, last, airbase_name, PressureMeasurementResult.PressureDbField.values()));
        alterTableStatements.addAll(DbUtils.alterTableStatements(first, last, airbase_name, LightMeasurementResult.LightSaveableField.values()));
        alterTableStatements.addAll(DbUtils.alterTableStatements(first, last, airbase_name, CellInfoMeasurementResult.SaveableField.values()));
        alterTableStatements.addAll(DbUtils.alterTableStatements(first, last, airbase_name, SubscriptionMeasurementResult.SaveableField.values()));

        // The three Wi-Fi groups keep the same relative order as in getSaveableFieldNames, though
        // the groups placed around them differ.
        alterTableStatements.addAll(DbUtils.alterTableStatements(first, last, airbase_name, CurrentWifiMeasurementResult.SaveableField.values()));
        alterTableStatements.addAll(DbUtils.alterTableStatements(first, last, airbase_name, WifiConnectedMeasurementResult.SaveableField.values()));
        alterTableStatements.addAll(DbUtils.alterTableStatements(first, last, airbase_name, WifiOnOffMeasurementResult.SaveableField.values()));

        // Orientation comes before humidity here, while getSaveableFieldNames lists it after the
        // motion and step groups.
        alterTableStatements.addAll(DbUtils.alterTableStatements(first, last, airbase_name, OrientationMeasurementResult.SaveableField.values()));

        alterTableStatements.addAll(DbUtils.alterTableStatements(first, last, airbase_name, HumidityMeasurementResult.HumidityDbField.values()));
        // Battery sits between humidity and temperature here, whereas getSaveableFieldNames puts
        // it after temperature.
        alterTableStatements.addAll(DbUtils.alterTableStatements(first, last, airbase_name, BatteryMeasurementResult.SaveableField.values()));
        alterTableStatements.addAll(DbUtils.alterTableStatements(first, last, airbase_name, TemperatureMeasurementResult.TemperatureDbField.values()));

        // Step-occurred comes before significant motion here, the reverse of
        // getSaveableFieldNames.
        alterTableStatements.addAll(DbUtils.alterTableStatements(first, last, airbase_name, StepOccurredMeasurementResult.SaveableField.values()));
        alterTableStatements.addAll(DbUtils.alterTableStatements(first, last, airbase_name, SignificantMotionMeasurementResult.SaveableField.values()));
        // From data usage to the last group, the order matches getSaveableFieldNames.
        alterTableStatements.addAll(DbUtils.alterTableStatements(first, last, airbase_name, DataUsageMeasurementResult.SaveableField.values()));
        alterTableStatements.addAll(DbUtils.alterTableStatements(first, last, airbase_name, PermissionMeasurementResult.SaveableField.values()));
        alterTableStatements.addAll(DbUtils.alterTableStatements(first, last, airbase_name, AppDataUsageMeasurementResult.SaveableField.values()));

        alterTableStatements.addAll(DbUtils.alterTableStatements(first, last, airbase_name, ProximityMeasurementResult.ProximityDbField.values()));
        alterTableStatements.addAll(DbUtils.alterTableStatements(first, last, airbase_name, SystemStatusMeasurementResult.SaveableField.values()));
        alterTableStatements.addAll(DbUtils.alterTableStatements(first, last, airbase_name, ApplicationStatusMeasurementResult.SaveableField.values()));
        alterTableStatements.addAll(DbUtils.alterTableStatements(first, last, airbase_name, EsimMeasurementResult.SaveableField.values()));
        alterTableStatements.addAll(DbUtils.alterTableStatements(first, last, airbase_name, NetworkCapabilitiesMeasurementResult.SaveableField.values()));
        alterTableStatements.addAll(DbUtils.alterTableStatements(first, last, airbase_name, FiveGMeasurementResult.SaveableField.values()));

        // All statements from the time group come first, then each appended group in call order,
        // ending with the FiveGMeasurementResult group.
        return alterTableStatements;
    }

    /**
     * Fills the caller's ContentValues and returns that same object, so the argument can be used
     * directly after the call.
     */
    @Override
    @NonNull
    public ContentValues putContentValues(@NonNull ContentValues contentValues) {
        // The name column is written first, so a sub-result that puts a key called name overwrites
        // it, since ContentValues.put replaces an existing key.
        contentValues.put("name", name);
        // Each sub-result adds its own columns to the shared ContentValues; if two sub-results
        // write the same key, the iteration order of subResults decides which value stays.
        for (Saveable subResult : subResults.values()) subResult.putContentValues(contentValues);
        return contentValues;
    }
}
