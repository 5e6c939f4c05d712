package com.raltatia.datacollection.routines;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.configurations.ConfigManager;
import com.raltatia.datacollection.configurations.VideoTestConfig;
import com.raltatia.datacollection.interrupters.Session;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.VideoMeasurementInstruction;
import com.raltatia.datacollection.measurements.invariable.Installation;
import com.raltatia.datacollection.measurements.templates.HasRequiredListeners;
import com.raltatia.datacollection.schedules.MonitorInstruction;
import com.raltatia.datacollection.schedules.OneShotMonitorInstruction;
import com.raltatia.datacollection.schedules.PeriodicMonitorInstruction;
import com.raltatia.datacollection.schedules.Schedule;
import com.raltatia.datacollection.schedules.ScheduleByEvent;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.schedules.ScheduleOneShot;
import com.raltatia.datacollection.schedules.SchedulePeriodic;
import com.raltatia.datacollection.schedules.TimeBasedSchedule;
import com.raltatia.datacollection.schedules.timebased.AlarmDatabase;
import com.raltatia.datacollection.utils.Database;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Manages SQLite interactions for routines.
 */
public class RoutineDatabase implements Database {
    @Nullable
    public static DatabaseHelper helper;
    public static volatile SQLiteDatabase database;
    public static volatile RoutineDatabase instance;
    /**
     * Measurement classes for which getPeriodicMeasurements builds a VideoMeasurementInstruction
     * carrying the VideoTestConfig from ConfigManager, instead of a plain MeasurementInstruction.
     */
    public static EnumSet<MeasurementManager.MeasurementClass> videoClasses = EnumSet.of(
            MeasurementManager.MeasurementClass.CORE_X_YOUTUBE_EXOPLAYER_VIDEOTEST,
            MeasurementManager.MeasurementClass.CORE_X_RALTATIA_EXOPLAYER_VIDEOTEST,
            MeasurementManager.MeasurementClass.CORE_X_FACEBOOK_EXOPLAYER_VIDEOTEST,
            MeasurementManager.MeasurementClass.CORE_X_NETFLIX_EXOPLAYER_VIDEOTEST);

    /**
     * Rebuilds LAST_RUN from the alarm times already scheduled, so that a routine keeps its timing
     * across the upgrade to a schema that has a LAST_RUN column. Example: next alarm at 10,000,000
     * ms with a period of 3,600,000 ms gives a LAST_RUN of 6,400,000 ms.
     */
    public final void updateLastRunTimes(@NonNull SQLiteDatabase db) {

        Map<String, Long> routineNameToLastRunMap = AlarmDatabase.getInstance().getScheduledAlarmTimes();

        // Routines that have an alarm but no positive-period row in the table are skipped, so
        // one-shot and event routines keep a null LAST_RUN.
        for (String routineName : routineNameToLastRunMap.keySet()) {
            long nextScheduledRun = routineNameToLastRunMap.get(routineName);

            Long period = null;

            try {
                SQLiteStatement statement = db.compileStatement("select " + Field.PDC_PERIOD.name() + " "
                        + "from routines "
                        + "where " + Field.NAME.name() + "=? "
                        + "AND" + " " + Field.PDC_PERIOD + ">0");
                statement.bindString(1, routineName);

                // simpleQueryForLong throws when no row matches, so period stays null and the
                // routine is skipped. Only SQLiteException is caught here.
                period = statement.simpleQueryForLong();
            } catch (SQLiteException e) {
                // No such routine in db
            }

            if (period == null) {
                continue;
            }

            ContentValues args = new ContentValues(1);
            // The derived value is written to every row of the routine, not only the row that
            // holds the period.
            args.put(Field.LAST_RUN.name(), nextScheduledRun - period);
            db.update("routines", args, Field.NAME + " = ?", new String[]{routineName});
        }
    }

    /**
     * Called from onUpgrade with the database being upgraded, because the static database field
     * may still be unset while the helper is opening.
     */
    public static void migrateLastRun(RoutineDatabase instance, SQLiteDatabase database) {
        instance.updateLastRunTimes(database);
    }

    /**
     * The _id column is created here, and every other column comes from Field, so adding a column
     * means adding a Field entry with its sinceVersion.
     */
    public static String createTableSql() {
        String command = "create table routines ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + DbUtils.buildColumnDefinitions(Field.values())
                + " )";
        return command;
    }

    /**
     * Each construction replaces the shared static helper. getInstance reads that helper right
     * after it creates the instance, so the instance must be created first.
     */
    public RoutineDatabase() {
        helper = new DatabaseHelper(RaltaTiaNdcSdk.context);
    }

    /**
     * Return the grand instance of RoutineDatabase for this process.
     *
     * @return The RoutineDatabase instance for this Process.
     */
    public static RoutineDatabase getInstance() {
        // Double-checked lazy init of both the instance and the open database. The outer check
        // runs without the lock, so callers can get an instance before another thread has finished
        // setting database.
        if (database == null || instance == null) {
            synchronized (RoutineDatabase.class) {
                if (instance == null) {
                    instance = new RoutineDatabase();
                }
                if (database == null) {
                    database = helper.getWritableDatabase();
                }
            }
        }
        return instance;
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * These base values, a name and a save flag, are copied into every row the routine writes. A
     * routine is therefore a group of rows that share NAME.
     */
    @NonNull
    public final ContentValues routineToValues(@NonNull Routine routine) {
        ContentValues values = new ContentValues();
        values.put(Field.NAME.name(), routine.getName());
        values.put(Field.SAVE.name(), routine.isSave());
        return values;
    }

    /**
     * Writes the row that carries the schedule, then any waiting pre-trigger rows, then the
     * measurement row keyed by ONE_SHOT or PERIODIC. Any TimeBasedSchedule that is not a
     * ScheduleOneShot is cast to SchedulePeriodic, so a third subtype would fail here.
     */
    @VisibleForTesting
    public void insertTimeSchedule(@NonNull Routine routine,
                                   @NonNull TimeBasedSchedule schedule,
                                   ContentValues values) {
        ContentValues scheduleValues = new ContentValues(values);
        scheduleValues.put(Field.EVENT.name(), schedule.getStartEvent().name());
        scheduleValues.put(Field.PDC_DELAY.name(), schedule.getDelay());

        String eventName = schedule instanceof ScheduleOneShot
                ? ScheduleManager.Event.ONE_SHOT.name()
                : ScheduleManager.Event.PERIODIC.name();

        scheduleValues.put(Field.SCHEDULE.name(), eventName);
        if (!(schedule instanceof ScheduleOneShot)) {
            scheduleValues.put(Field.PDC_PERIOD.name(), ((SchedulePeriodic) schedule).getPeriod());
        }
        database.insert("routines", null, scheduleValues);
        // The pre-trigger rows are built from the base values, not from scheduleValues, so they carry
        // no period or delay.
        insertWaitingEvents(schedule.getSecondaryPreTriggers(), values);

        insertRoutineEvent(routine, values, eventName);
    }

    /**
     * Each start event gets two rows. One tells REFRESH_BASE_ROUTINES to re-schedule on that
     * event; the other is the measurement row fired by that event.
     */
    @VisibleForTesting
    public void insertEventSchedule(@NonNull Routine routine,
                                    @NonNull ScheduleByEvent schedule,
                                    ContentValues values) {
        for (ScheduleManager.Event start : schedule.getEvents()) {
            // Event scheduling routine
            {
                ContentValues routineValues = new ContentValues(values);
                routineValues.put(Field.EVENT.name(), ScheduleManager.Event.REFRESH_BASE_ROUTINES.name());
                routineValues.put(Field.SCHEDULE.name(), start.name());
                database.insert("routines", null, routineValues);
            }

            // Event-based measurement.
            {
                insertRoutineEvent(routine, values, start.name());
            }
        }
    }

    /**
     * Waiting rows start with IS_WAITING at 0. Rows that never had IS_WAITING set stay null, which
     * keeps them out of the queries that filter on IS_WAITING >= 0.
     */
    public final void insertWaitingEvents(@NonNull List<ScheduleManager.Event> secondaryPreTriggers, @NonNull ContentValues values) {
        for (ScheduleManager.Event preTrigger : secondaryPreTriggers) {
            ContentValues routineValues = new ContentValues(values);
            routineValues.put(Field.EVENT.name(), preTrigger.name());
            routineValues.put(Field.IS_WAITING.name(), 0);
            database.insert("routines", null, routineValues);
        }
    }

    public final void insertRoutineEvent(@NonNull Routine routine, ContentValues values, String eventName) {
        ContentValues eventValues = new ContentValues(values);
        eventValues.put(Field.EVENT.name(), eventName);
        eventValues.put(Field.MEASUREMENT.name(), routine.getMeasurement().getType().name());
        // LISTENER_REQD is 1 only for measurements that implement HasRequiredListeners.
        // getListenerMeasurements selects on this value.
        eventValues.put(Field.LISTENER_REQD.name(), routine.getMeasurement() instanceof HasRequiredListeners ? 1 : 0);
        database.insert("routines", null, eventValues);
    }

    /**
     * Mark the routines interrupted or resumed by the given event.
     *
     * @param event The event that is being interrupted/ Cancelled.
     * @return How the interrupted rows changed as a result of this method call.
     */
    @NonNull
    public InterruptedChanges interruptEvent(@NonNull ScheduleManager.Event event) {
        return setInterrupted(event.name());
    }

    /**
     * Delete routine from the database.
     *
     * @param routineName The name of the routine to remove.
     * @return This same RoutineDatabase for chained builder pattern calls.
     */
    @NonNull
    public RoutineDatabase deleteRoutine(String routineName) {
        database.delete("routines", Field.NAME + "=?", new String[]{routineName});
        return this;
    }

    /**
     * Replaces all rows for the routine in one transaction, so readers see either the old row set
     * or the new one. A routine that is neither event- nor time-based keeps only its interrupter
     * rows.
     */
    @VisibleForTesting
    public void replaceRoutine(@NonNull Routine routine) {
        // endTransaction is not in a finally block, so an exception in the inserts leaves the
        // transaction open on the shared connection.
        database.beginTransaction();

        database.delete("routines", Field.NAME + " = ?", new String[]{routine.getName()});
        ContentValues values = routineToValues(routine);
        Schedule schedule = routine.getSchedule();

        if (routine.isScheduleByEvent()) {
            ScheduleByEvent scheduleByEvent = (ScheduleByEvent) schedule;
            insertEventSchedule(routine, scheduleByEvent, values);
        } else {
            if (routine.isTimeBased()) {
                TimeBasedSchedule timeBasedSchedule = (TimeBasedSchedule) schedule;
                insertTimeSchedule(routine, timeBasedSchedule, values);
            }
        }

        // Each interrupter adds rows of several kinds. The start event gets a row with
        // INTERRUPTER=1 and a REFRESH_BASE_ROUTINES hook. Each end event gets a waiting-schedule
        // row, a row with INTERRUPTER=0 and a refresh hook. setInterrupted and hasInterrupter
        // depend on these 1 and 0 markers.
        for (Session interrupter : routine.getInterrupters()) {
            // Insert the starting interrupt.
            {
                ContentValues interruptValues = new ContentValues(values);
                interruptValues.put(Field.EVENT.name(), interrupter.getStart().name());
                interruptValues.put(Field.INTERRUPTER.name(), true);
                database.insert("routines", null, interruptValues);
            }
            // Hook onto starting interrupt.
            {
                ContentValues routineValues = new ContentValues(values);
                routineValues.put(Field.EVENT.name(), ScheduleManager.Event.REFRESH_BASE_ROUTINES.name());
                routineValues.put(Field.SCHEDULE.name(), interrupter.getStart().name());
                database.insert("routines", null, routineValues);
            }
            // Rows for each event that ends the interrupt.
            for (ScheduleManager.Event end : interrupter.getEnds()) {
                // Waiting event schedule to unroll interrupt
                {
                    ContentValues waitingValues = new ContentValues(values);
                    waitingValues.put(Field.EVENT.name(), end.name());
                    waitingValues.put(Field.SCHEDULE.name(), interrupter.getStart().name());
                    database.insert("routines", null, waitingValues);
                }
                // The interrupt is finished, so mark it as such.
                {
                    ContentValues interruptValues = new ContentValues(values);
                    interruptValues.put(Field.EVENT.name(), end.name());
                    interruptValues.put(Field.INTERRUPTER.name(), false);
                    database.insert("routines", null, interruptValues);
                }
                // Refresh the base routines when the interrupt ends.
                {
                    ContentValues routineValues = new ContentValues(values);
                    routineValues.put(Field.EVENT.name(), ScheduleManager.Event.REFRESH_BASE_ROUTINES.name());
                    routineValues.put(Field.SCHEDULE.name(), end.name());
                    database.insert("routines", null, routineValues);
                }
            }
        }

        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * The result of one setInterrupted call. Each flag is true when at least one row changed in
     * that direction.
     */
    public class InterruptedChanges {
        public final boolean interrupted;
        public final boolean uninterrupted;

        public InterruptedChanges(boolean interrupted, boolean uninterrupted) {
            this.interrupted = interrupted;
            this.uninterrupted = uninterrupted;
        }

        public boolean getInterrupted() {
            return interrupted;
        }

        public boolean getUninterrupted() {
            return uninterrupted;
        }
    }

    /**
     * The event is first treated as an interrupter start: every row of the routines that have an
     * INTERRUPTER=1 row for it is marked interrupted. Rows with INTERRUPTER=0 are left alone, so
     * the end markers stay un-interrupted. The event is then treated as an interrupter end:
     * routines with an INTERRUPTER=0 row for it get all their rows cleared. One event can do both.
     */
    @NonNull
    public InterruptedChanges setInterrupted(String event) {
        // Set all associated measurements of the interrupter to interrupted
        ContentValues interrupt = new ContentValues();
        interrupt.put(Field.INTERRUPTED.name(), 1);
        // Interrupt any scheduled routines starting with the event.
        int interrupted = database.update("routines", interrupt, Field.NAME.name()
                +
                " in (" +
                "select " + Field.NAME.name()
                + " from " + "routines" + " where " + Field.EVENT.name() + " = ? AND " + Field.INTERRUPTER.name() + " = 1" + ") "
                + "AND " +
                "(" + Field.INTERRUPTER.name() + " <> 0 or " + Field.INTERRUPTER.name() + " is null)", new String[]{event});

        // Set all associated measurements of the interrupter to not-interrupted
        ContentValues uninterrupt = new ContentValues();
        uninterrupt.put(Field.INTERRUPTED.name(), 0);
        // Remove interrupt from all routines scheduled to the interrupter.
        int uninterrupted = database.update(
                "routines", uninterrupt, Field.NAME.name()
                        +
                        " in (" +
                        "select " + Field.NAME.name()
                        + " from " + "routines" + " where " + Field.EVENT.name() + " = ? AND " + Field.INTERRUPTER.name() + " = 0" + ") "
                , new String[]{event});

        // Each count is tested with > 0, so touching a single row counts as a change.
        return new InterruptedChanges(interrupted > 0, uninterrupted > 0);
    }

    /**
     * VACUUM cannot run inside a transaction, so this must not be called while replaceRoutine
     * holds one.
     */
    public void clearRoutines() {
        DbUtils.executeSql(database, "delete from routines");
        DbUtils.vacuum(database);
    }

    /**
     * Return all the names of what routines need to be run on an event.
     *
     * @param event to fetch routine names for.
     * @return List of concurrent routine names that need to be run for this event.
     */
    @NonNull
    public List<String> getRoutineNamesForEvent(ScheduleManager.Event event) {
        List<String> events = new ArrayList<>();
        // PERIODIC never maps to waiting routines, so it returns an empty list without a query.
        if (event == ScheduleManager.Event.PERIODIC) {
            return events;
        }

        // Only rows whose waiting flag is currently 1 match. group by 1 removes duplicate names.
        Cursor cursor = database.rawQuery("select " + Field.NAME + " from routines "
                + "where " + Field.EVENT + " = '" + event + "'"
                + " and " + Field.IS_WAITING + " = 1 "
                + " group by 1;", null);
        if (cursor.moveToFirst()) {
            do {
                events.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return events;
    }

    @NonNull
    public List<String> getRoutineNamesForEventName(String event) {
        List<String> events = new ArrayList<>();
        Cursor cursor = database.rawQuery("select " + Field.NAME
                + " from " + "routines"
                + " where " + Field.EVENT + " is not null "
                + " AND " + Field.EVENT + "=?"
                + " group by 1;", new String[]{event});
        if (cursor.moveToFirst()) {
            do {
                events.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return events;
    }

    /**
     * Return the events of a routine that are not excluded from waiting.
     *
     * @param routineName the name of the routine.
     * @return the events stored for the routine.
     */
    @NonNull
    @VisibleForTesting
    public List<ScheduleManager.Event> getRoutineEvents(String routineName) {
        List<ScheduleManager.Event> events = new ArrayList<>();
        Cursor cursor = database.rawQuery("select " + Field.EVENT
                + " from " + "routines"
                + " where " + Field.NAME + "=?"
                + " and " + Field.IS_WAITING + ">=0", new String[]{routineName});
        if (cursor.moveToFirst()) {
            do {
                // valueOf throws on a stored event name that the enum no longer has.
                events.add(ScheduleManager.Event.valueOf(cursor.getString(0)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return events;
    }

    /**
     * Stores the time a routine was last run.
     *
     * @param routineName the name of the routine.
     * @param lastRun     the time of the last run.
     */
    public void setLastRun(String routineName, long lastRun) {
        ContentValues args = new ContentValues();
        args.put(Field.LAST_RUN.name(), lastRun);
        database.update("routines", args, Field.NAME + " = ?", new String[]{routineName});
    }

    /**
     * Sets a routine to be waiting or not waiting depending on the input.
     *
     * @param routineName the human readable name of the routine to set waiting to true/false.
     * @param event       the event that contains the routine to set waiting to true/false.
     * @param isWaiting   True if waiting is to be enabled.
     */
    public void setWaiting(String routineName, ScheduleManager.Event event, boolean isWaiting) {
        // Rows with a null IS_WAITING are never touched. Setting true affects only the row for the
        // given event. Setting false resets every waiting row of the routine, and the event is
        // ignored.
        ContentValues args = new ContentValues();
        args.put(Field.IS_WAITING.name(), isWaiting ? 1 : 0);
        database.update("routines", args,
                Field.NAME.name() + "=? AND " + Field.IS_WAITING + ">=0 "
                        + (isWaiting ? "AND " + Field.EVENT + "='" + event + "'" : ""), new String[]{routineName});
    }

    /**
     * Whether the event starts or ends an interrupter.
     *
     * @param event the event to check.
     * @return true if the event has an interrupter row.
     */
    public boolean hasInterrupter(ScheduleManager.Event event) {
        // max() returns null when the event has no interrupter rows at all. A routine with both
        // start and end rows for the event yields "1".
        String maxInterrupter = database.compileStatement("select max(interrupter) from routines where event ='" + event + "'")
                .simpleQueryForString();
        if (maxInterrupter == null) {
            return false;
        }
        return maxInterrupter.equals("1") || maxInterrupter.equals("0");
    }

    /**
     * Whether any routine row for the event has a waiting state.
     *
     * @param event the event to check.
     * @return true if such a row exists.
     */
    public boolean hasWaitingRoutines(ScheduleManager.Event event) {
        // Counts rows whose IS_WAITING is set to either 0 or 1. Any row for the event that takes
        // part in waiting is enough.
        return database.compileStatement("select count(*)>0 from routines where " + Field.IS_WAITING
                + " is not null AND " + Field.IS_WAITING + "<>'' AND " + Field.EVENT
                + "='" + event + "'").simpleQueryForLong() == 1L;
    }

    /**
     * Return all events that routines are waiting for.
     *
     * @return A list of all events that are waited on.
     */
    @NonNull
    public List<ScheduleManager.Event> getWaitingEvents() {
        List<ScheduleManager.Event> events = new ArrayList<>();
        Cursor cursor = database.rawQuery("select " + Field.EVENT
                + " from " + "routines"
                + " where " + Field.IS_WAITING + "=1", null);
        if (cursor.moveToFirst()) {
            do {
                events.add(ScheduleManager.Event.valueOf(cursor.getString(0)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return events;
    }

    /**
     * Get all measurements known to need to run immediately on the event.
     *
     * @param event for which the measurements should run
     * @return a list of all the measurement classes that should be run on event occurrence.
     */
    @NonNull
    public List<MeasurementInstruction> getMeasurementsForEvent(ScheduleManager.Event event) {
        List<MeasurementInstruction> measurements = new ArrayList<>();
        Cursor cursor = database.rawQuery("select "
                + Field.NAME
                + ", " + Field.MEASUREMENT
                + ", " + Field.SAVE
                + " from " + "routines"
                + " where " + Field.EVENT + " = '" + event + "'"
                + " and " + Field.MEASUREMENT + " is not null "
                + " and (" + Field.INTERRUPTED + " <> 1 or " + Field.INTERRUPTED + " is null " + ");", null);

        if (cursor.moveToFirst()) {
            do {
                String measurementName = cursor.getString(cursor.getColumnIndex(Field.MEASUREMENT.getColumnName()));
                // Rows naming a measurement class that no longer exists are dropped silently.
                MeasurementManager.MeasurementClass measurementClass = parseMeasurementClass(measurementName);
                if (measurementClass != null) {
                    measurements.add(new MeasurementInstruction(cursor.getString(cursor.getColumnIndex(Field.NAME.getColumnName())), measurementClass, cursor.getInt(cursor.getColumnIndex(Field.SAVE.getColumnName())) == 1));
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return measurements;
    }

    @Nullable
    public final MeasurementManager.MeasurementClass parseMeasurementClass(String measurementName) {
        MeasurementManager.MeasurementClass measurementClass;
        try {
            measurementClass = MeasurementManager.MeasurementClass.valueOf(measurementName);
        } catch (IllegalArgumentException e) {
            measurementClass = null;
        }
        return measurementClass;
    }

    /**
     * INTERRUPTED keeps a measurement only when every one of its rows is interrupted.
     * NOT_INTERRUPTED keeps it when none is, or when all are null. A measurement with mixed rows
     * appears in neither list.
     */
    @NonNull
    public List<MeasurementInstruction> getRoutinesByInterruptStatus(RoutineDatabase.Status isInterrupting) {
        return getListenerMeasurements(
                isInterrupting == RoutineDatabase.Status.INTERRUPTED
                        ?
                        " having (min(" + Field.INTERRUPTED + ")=1 and min(" + Field.INTERRUPTED + ") is not null) "
                        :
                        " having (max(" + Field.INTERRUPTED + ")=0 or max(" + Field.INTERRUPTED + ") is  null) "
        );
    }

    public enum Status {
        INTERRUPTED, NOT_INTERRUPTED
    }

    @NonNull
    public List<String> getInterrupterEvents() {
        List<String> events = new ArrayList<>();
        Cursor cursor = database.rawQuery("select " + Field.EVENT
                + " from " + "routines"
                + " where "
                + "" + Field.INTERRUPTER + " is not null "
                + " and " + Field.INTERRUPTER
                + " = 1"
                + "  group by 1 ;", null);

        if (cursor.moveToFirst()) {
            do {
                events.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return events;
    }

    /**
     * Get all measurements known to need to run immediately after device boot
     * because we believe we are or will be "out of schedule".
     *
     * @return a list of all the measurement classes which need to run at this time.
     */
    @NonNull
    public List<MeasurementInstruction> getDeviceBootMeasurements() {
        // Boot catch-up covers only periodic routines that have a DEVICE_BOOT row, a period of at
        // least 60,000 ms (one minute), and no routine row waiting (a null waiting maximum counts
        // as not waiting). The joined maxima give the row the routine's measurement and save
        // flag, which sit on other rows.
        List<MeasurementInstruction> measurements = new ArrayList<>();
        Cursor cursor = database.rawQuery("select " +
                "aaa." + Field.NAME.name() +
                ", " + Field.PDC_DELAY.name() +
                ", " + Field.PDC_PERIOD.name() +
                ", " + Field.LAST_RUN.name() +
                ", " + "periodic_measurement" +
                ", " + "should_save" +
                " from " + "routines" + " aaa " +
                " inner join " +
                "   " + "(" + "select " +
                Field.NAME.name() +
                "    , max(" + Field.IS_WAITING.name() + ") as " + "waiting" +
                "    , max(" + Field.MEASUREMENT.name() + ") as " + "periodic_measurement" +
                "    , max(" + Field.SAVE.name() + ") as " + "should_save" +
                "     from " + "routines" +
                " group by 1) bbb " +
                " on bbb." + Field.NAME.name() + " = aaa." + Field.NAME.name() +
                "  where " + Field.EVENT + "= '" + ScheduleManager.Event.DEVICE_BOOT + "'"
                + " AND " + Field.PDC_PERIOD + " >= " + (60 * 1000)
                + " AND " + "ifnull(waiting, 0)" + " != 1"
                + ";", null);

        if (cursor.moveToFirst()) {
            do {
                long lastRun = cursor.getLong(cursor.getColumnIndex(Field.LAST_RUN.name()));
                long period = cursor.getLong(cursor.getColumnIndex(Field.PDC_PERIOD.name()));
                long delay = cursor.getLong(cursor.getColumnIndex(Field.PDC_DELAY.name()));
                String measurementName = cursor.getString(cursor.getColumnIndex("periodic_measurement"));
                String routineName = cursor.getString(cursor.getColumnIndex(Field.NAME.name()));
                boolean shouldSave = cursor.getInt(cursor.getColumnIndex("should_save")) == 1;
                MeasurementManager.MeasurementClass measurementClass = parseMeasurementClass(measurementName);
                // A run counts as missed after 1.5 times the expected gap. With no LAST_RUN the
                // gap is the delay measured from install time. Example: a 3,600,000 ms period is
                // missed once more than 5,400,000 ms have passed since the last run.
                boolean isMissed = lastRun == 0
                        ? System.currentTimeMillis() - Installation.getInstance().getInstallationTime() > delay * 1.5f
                        : System.currentTimeMillis() - lastRun > period * 1.5f;
                if (isMissed && measurementClass != null) {
                    measurements.add(new MeasurementInstruction(routineName, measurementClass, shouldSave));
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return measurements;
    }

    /**
     * Return all measurements known to need to run on a periodic time basis.
     *
     * @param periodicNamePattern The name of the routines to return a measurement list for.
     * @return a list of all the measurement classes that should be run on a periodic basis.
     */
    @NonNull
    public List<MeasurementInstruction> getPeriodicMeasurements(String periodicNamePattern) {
        List<MeasurementInstruction> measurements = new ArrayList<>();
        Cursor cursor = database.rawQuery("select "
                + Field.NAME
                + ", " + Field.MEASUREMENT
                + ", " + Field.SAVE
                + " from " + "routines"
                + " where "
                + "(" + Field.EVENT + " = '" + ScheduleManager.Event.PERIODIC + "'"
                + " or " + Field.EVENT + " = '" + ScheduleManager.Event.ONE_SHOT + "')"
                + " and " + Field.NAME + " = ? "
                + " and " + Field.MEASUREMENT + " is not null "
                + " and (" + Field.INTERRUPTED + " <> 1"
                + " or " + Field.INTERRUPTED + " is null "
                + ");", new String[]{periodicNamePattern});

        if (cursor.moveToFirst()) {
            do {
                MeasurementManager.MeasurementClass measurementClass = parseMeasurementClass(cursor.getString(1));
                boolean shouldSave = cursor.getInt(2) == 1;

                // Video measurements lose the routine name, which is passed as null. A null class
                // fails contains and falls through to the null check.
                if (videoClasses.contains(measurementClass)) {
                    VideoTestConfig videoTestConfig = ConfigManager.getInstance().getVideoTestConfig(measurementClass);
                    MeasurementInstruction videoInstruction = new VideoMeasurementInstruction(measurementClass.getMeasurement(), null, shouldSave, videoTestConfig);
                    measurements.add(videoInstruction);
                } else if (measurementClass != null) {
                    measurements.add(new MeasurementInstruction(cursor.getString(0), measurementClass, shouldSave));
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return measurements;
    }

    /**
     * Return all measurements known to need to run on a scheduled time basis.
     *
     * @param routineNamePattern The name of the routines to return a schedule list for.
     * @return a list of all the measurement classes that should be run on a scheduled basis.
     */
    @NonNull
    public List<MonitorInstruction> getScheduledMonitors(String routineNamePattern) {
        List<MonitorInstruction> measurements = new ArrayList<>();
        Cursor cursor = database.rawQuery("select "
                + Field.NAME
                + ", " + Field.PDC_DELAY
                + ", " + Field.PDC_PERIOD
                + "  from " + "routines"
                + " where "
                + Field.NAME + " = ?"
                + " and " + Field.SCHEDULE + " is not null "
                + " and (" + Field.SCHEDULE + " = '" + ScheduleManager.Event.PERIODIC + "' "
                + " or " + Field.SCHEDULE + " = '" + ScheduleManager.Event.ONE_SHOT + "')"
                + "  group by 1 ;", new String[]{routineNamePattern});
        // Only one row per routine name is kept because of group by 1.
        List<MonitorInstruction> result = addMonitorInstructions(measurements, cursor);
        cursor.close();
        return result;
    }

    /**
     * Return all measurements known to need scheduling.
     *
     * @param event the startup event
     * @return a list of all the measurement classes that should be scheduled.
     */
    @NonNull
    public List<MonitorInstruction> getMonitorInstructions(ScheduleManager.Event event) {
        List<MonitorInstruction> measurements = new ArrayList<>();
        // The first query collects event-triggered schedules as plain MonitorInstructions. The
        // second adds the time-based rows for this event, and addMonitorInstructions splits those
        // by period.
        Cursor cursor = database.rawQuery("select "
                + Field.SCHEDULE
                + " from " + "routines"
                + " where " + Field.EVENT + " = '" + event + "'"
                + " and " + Field.SCHEDULE + " is not null "
                + " and (" + Field.INTERRUPTED + " <> 1 or " + Field.INTERRUPTED + " is null )"
                + " and " + Field.SCHEDULE + " <> '" + ScheduleManager.Event.PERIODIC + "'"
                + " and " + Field.SCHEDULE + " <> '" + ScheduleManager.Event.ONE_SHOT + "'"
                + " group by 1 ;", null);

        if (cursor.moveToFirst()) {
            do {
                measurements.add(new MonitorInstruction(cursor.getString(0)));
            } while (cursor.moveToNext());
        }
        cursor.close();

        cursor = database.rawQuery("select "
                + Field.NAME
                + ", " + Field.PDC_DELAY
                + ", " + Field.PDC_PERIOD
                + "  from " + "routines"
                + " where " + Field.EVENT + " = '" + event + "'"
                + " and (" + Field.SCHEDULE + " = '" + ScheduleManager.Event.PERIODIC + "' "
                + "OR " + Field.SCHEDULE + " = '" + ScheduleManager.Event.ONE_SHOT + "'"
                + " ) "
                + " and (" + Field.INTERRUPTED + " <> 1 or " + Field.INTERRUPTED + " is null "
                + ");", null);

        List<MonitorInstruction> result = addMonitorInstructions(measurements, cursor);
        cursor.close();
        return result;
    }

    @NonNull
    public final List<MonitorInstruction> addMonitorInstructions(@NonNull List<MonitorInstruction> measurements, @NonNull Cursor cursor) {
        if (cursor.moveToFirst()) {
            do {
                long period = cursor.getLong(2);
                // A period that is null or 0 reads as 0 from getLong, so the row becomes a
                // one-shot with only the delay.
                if (period > 0) {
                    measurements.add(new PeriodicMonitorInstruction(cursor.getString(0), cursor.getLong(1), period));
                } else {
                    measurements.add(new OneShotMonitorInstruction(cursor.getString(0), cursor.getLong(1)));
                }
            } while (cursor.moveToNext());
        }
        return measurements;
    }

    /**
     * Return monitors for the events that end interrupters.
     *
     * @return a list of monitor instructions for those events.
     */
    @NonNull
    public List<MonitorInstruction> getNonInterrupterMonitors() {
        List<MonitorInstruction> measurements = new ArrayList<>();

        Cursor cursor = database.rawQuery("select "
                + Field.EVENT
                + " from " + "routines"
                + " where " + Field.INTERRUPTER + " = 0 "
                + " group by 1 ;", null);

        if (cursor.moveToFirst()) {
            do {
                measurements.add(new MonitorInstruction(cursor.getString(0)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return measurements;
    }

    /**
     * Return the schedules whose routines are interrupted.
     *
     * @return A list of scheduled routines in an interrupted state, so they can be resumed.
     */
    @NonNull
    public List<MonitorInstruction> getInterruptedScheduleMonitors() {
        List<MonitorInstruction> measurements = new ArrayList<>();

        // A schedule counts as interrupted only when all of its rows are interrupted, because
        // min(INTERRUPTED) must be 1. A null row makes min ignore it.
        Cursor cursor = database.rawQuery("select "
                + Field.SCHEDULE
                + " from " + "routines"
                + " where " + Field.SCHEDULE + " is not null "
                + " and " + Field.SCHEDULE + " <>'" + ScheduleManager.Event.PERIODIC.name() + "'"
                + " group by " + Field.SCHEDULE
                + " having min(" + Field.INTERRUPTED + ") = 1 ;", null);

        if (cursor.moveToFirst()) {
            do {
                measurements.add(new MonitorInstruction(cursor.getString(0)));
            } while (cursor.moveToNext());
        }
        cursor.close();

        cursor = database.rawQuery("select "
                + Field.NAME
                + ", " + Field.PDC_DELAY
                + ", " + Field.PDC_PERIOD
                + "  from " + "routines"
                + " where " + Field.SCHEDULE + " is not null "
                + " and " + Field.SCHEDULE + " ='" + ScheduleManager.Event.PERIODIC.name() + "'"
                + " and " + Field.INTERRUPTED + " = 1 ;", null);

        if (cursor.moveToFirst()) {
            do {
                measurements.add(new PeriodicMonitorInstruction(cursor.getString(0), cursor.getLong(1), cursor.getLong(2)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return measurements;
    }

    @NonNull
    public List<MeasurementInstruction> getAllMeasurements() {
        return getListenerMeasurements("");
    }

    /**
     * havingClause is appended after "group by 1" verbatim, so it must be empty or a full HAVING
     * clause. The routine name is dropped, which is why each instruction gets "" and save=false.
     */
    public final List<MeasurementInstruction> getListenerMeasurements(String havingClause) {
        List<MeasurementInstruction> measurements = new ArrayList<>();

        String sql = "select "
                + Field.MEASUREMENT
                + " from " + "routines"
                + " where "
                + "" + Field.MEASUREMENT + " is not null "
                + " and " + Field.LISTENER_REQD + " = 1 "
                + " and " + Field.LISTENER_REQD + " is not null "
                + " group by 1 "
                + havingClause
                + ";";

        Cursor cursor = database.rawQuery(sql, null);

        if (cursor.moveToFirst()) {
            do {
                MeasurementManager.MeasurementClass measurementClass = parseMeasurementClass(cursor.getString(0));
                if (measurementClass != null) {
                    measurements.add(new MeasurementInstruction("", measurementClass, false));
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return measurements;
    }

    /**
     * If the routine is time based and a routine with the same name is already in the database,
     * update it in place; otherwise replace all of its rows.
     *
     * @param routine to be saved.
     */
    public void saveRoutine(@NonNull Routine routine) {

        SQLiteStatement statement = database.compileStatement("select count(*)  from " + "routines"
                + " where " + Field.NAME.name() + " = ?;");
        statement.bindString(1, routine.getName());

        boolean doesRoutineAlreadyExist = (statement.simpleQueryForLong() > 0);

        if (doesRoutineAlreadyExist && routine.isTimeBased()) {
            updatePeriodicRoutine(routine);
        } else {
            replaceRoutine(routine);
        }
    }

    @VisibleForTesting
    public void updatePeriodicRoutine(@NonNull Routine routine) {
        // Only periodic schedules are handled, so an existing one-shot routine is left unchanged.
        // The delete removes just the waiting rows, whose IS_WAITING is 0 or 1, and they are then
        // re-inserted from the new pre-triggers.
        Schedule schedule = routine.getSchedule();
        if (schedule instanceof SchedulePeriodic) {
            SchedulePeriodic periodicSchedule = ((SchedulePeriodic) schedule);
            String deleteWhere = Field.NAME + " = ?"
                    + " AND " + Field.IS_WAITING + " >= 0 ";
            database.delete("routines", deleteWhere, new String[]{routine.getName()});

            ContentValues values = new ContentValues();
            values.put(Field.PDC_DELAY.name(), periodicSchedule.getDelay());
            values.put(Field.PDC_PERIOD.name(), periodicSchedule.getPeriod());

            // Only rows that already have a positive period take the new delay and period.
            database.update("routines", values, Field.NAME.name() + "=? AND " + Field.PDC_PERIOD + ">0", new String[]{routine.getName()});

            ContentValues routineValues = routineToValues(routine);
            insertWaitingEvents(periodicSchedule.getSecondaryPreTriggers(), routineValues);
        }
    }

    @NonNull
    public List<String> getPeriodicEvents() {
        List<String> events = new ArrayList<>();
        Cursor cursor = database.rawQuery("select "
                + Field.EVENT
                + " from " + "routines"
                + " where " + Field.PDC_DELAY + " is not null "
                + " group by 1 ;", null);

        if (cursor.moveToFirst()) {
            do {
                events.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return events;
    }

    /**
     * The name "routines" is both the file name and the table name. Version 4025 must be at least
     * the highest sinceVersion in Field.
     */
    public class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, "routines", null, 4025);
        }

        @Override
        public void onCreate(@NonNull SQLiteDatabase db) {
            DbUtils.executeSql(db, createTableSql());
        }

        @Override
        public void onDowngrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgrade(db, oldVersion, newVersion);
        }

        @Override
        public void onUpgrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion) {
            List<String> commands = DbUtils.alterTableStatements(newVersion, oldVersion, "routines", Field.values());
            for (String command : commands) {
                DbUtils.executeSql(db, command);
            }

            // LAST_RUN first exists at 4025. Older databases have it back-filled from scheduled
            // alarms once the column has been added just above.
            if (oldVersion < 4025) {
                migrateLastRun(RoutineDatabase.this, db);
            }
        }
    }

    /**
     * sinceVersion is the schema version in which each column was added. alterTableStatements uses
     * it to pick which columns to add when upgrading.
     */
    public enum Field implements DbField {
        NAME(String.class, 4000),
        VERSION(Integer.class, 4000),
        EVENT(String.class, 4000),
        PDC_DELAY(Integer.class, 4000),
        PDC_PERIOD(Integer.class, 4000),

        PDC_WAKE(Integer.class, 4000),

        /**
         * The event that initiates the measurement.
         */
        SCHEDULE(String.class, 4000),

        /**
         * For event and schedule-based routines, whether or not this event interrupts scheduled
         * routines.
         */
        INTERRUPTER(Integer.class, 4000),

        /**
         * Whether or not the event is waiting to be received.
         */
        IS_WAITING(Integer.class, 4024),

        MEASUREMENT(String.class, 4000),

        SAVE(Boolean.class, 4023),

        /**
         * Whether or not this measurement needs a listener.
         */
        LISTENER_REQD(Integer.class, 4002),

        /**
         * Whether the routine is currently interrupted.
         */
        INTERRUPTED(Integer.class, 4000),

        /**
         * The last time the measurement was run.
         */
        LAST_RUN(Integer.class, 4025);

        public final Class type;
        public final int sinceVersion;

        Field(Class type, int sinceVersion) {
            this.type = type;
            this.sinceVersion = sinceVersion;
        }

        @Override
        public int getSinceVersion() {
            return sinceVersion;
        }

        @Override
        public String getColumnName() {
            return name();
        }

        @Override
        public Class getType() {
            return type;
        }
    }
}
