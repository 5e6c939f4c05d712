/*
 * Routes SDK events to stored routines. onEvent first checks pending uploads, then, depending on
 * the event, does the following: it runs a routine by name, refreshes events bound to manifest
 * receivers, applies interrupter changes, runs the event's measurements and starts its monitors.
 * Routine state lives in RoutineDatabase, and seven synchronized maps cache its query results per
 * event or per routine name; adding or removing routines must drop the affected cache entries so
 * later lookups go back to the database. A routine whose event is not active is marked waiting and
 * that event is triggered; when the event later arrives, runWaitingRoutines clears the waiting
 * flags and runs the routines two seconds later on a separate thread.
 */
package com.raltatia.datacollection.routines;

import android.app.job.JobScheduler;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.configurations.Config;
import com.raltatia.datacollection.configurations.ConfigManager;
import com.raltatia.datacollection.exceptions.Exceptions;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.continuous.ContinuousMonitor;
import com.raltatia.datacollection.measurements.templates.HasRequiredListeners;
import com.raltatia.datacollection.schedules.HasManifestReceiver;
import com.raltatia.datacollection.schedules.MonitorInstruction;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.schedules.ScheduleManager.Event;
import com.raltatia.datacollection.schedules.timebased.AlarmDatabase;
import com.raltatia.datacollection.schedules.timebased.OneShotReceiver;
import com.raltatia.datacollection.schedules.timebased.PeriodicReceiver;
import com.raltatia.datacollection.sending.AllDataUploader;
import com.raltatia.datacollection.sending.DailyDataSender;
import com.raltatia.datacollection.sending.DailySendingConfig;
import com.raltatia.datacollection.sending.SendingConfig;
import com.raltatia.datacollection.utils.PreferenceManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class RoutineManager implements RoutineManagerInterface {

    /**
     * The shared instance is created when SingletonHolder is first used, through Java class
     * initialisation; the public constructor still allows other instances, each with its own
     * caches.
     */
    public static class SingletonHolder {
        public static final RoutineManager instance = new RoutineManager();
    }

    //Maps used as a cache of database queries, synchronized as waiting routines run on another
    //thread
    @NonNull
    public final Map<Event, List<MonitorInstruction>> monitorsByEvent = Collections.synchronizedMap(new HashMap<>());
    @NonNull
    public final Map<String, List<Event>> eventsByName = Collections.synchronizedMap(new HashMap<>());
    /**
     * Caches per event whether any routine has an interrupter for it, so handleInterruptChanges
     * skips the database for events that have none.
     */
    @NonNull
    public final Map<Event, Boolean> interruptedByEvent = Collections.synchronizedMap(new HashMap<>());
    @NonNull
    public final Map<Event, List<MeasurementInstruction>> measurementsByEvent = Collections.synchronizedMap(new HashMap<>());
    @NonNull
    public final Map<String, List<MeasurementInstruction>> measurementsByName = Collections.synchronizedMap(new HashMap<>());
    /**
     * Caches per event whether routines are waiting on it; runRoutine removes the entry whenever
     * it marks a routine waiting, so the next event re-reads the database.
     */
    @NonNull
    public final Map<Event, Boolean> startedByEvent = Collections.synchronizedMap(new HashMap<>());
    /**
     * Caches per routine name whether the alarm database holds it; clearCaches does not empty this
     * map, so these flags survive adding and removing routines.
     */
    @NonNull
    public final Map<String, Boolean> cacheFlagsByName = Collections.synchronizedMap(new HashMap<>());


    /**
     * rescheduleMeasurements reads RoutineDatabase.getInstance() directly, so replacing this field
     * does not change that method's query.
     */
    @VisibleForTesting
    public RoutineDatabase routineDatabase = RoutineDatabase.getInstance();
    @SuppressWarnings("FieldCanBeLocal")
    public AlarmDatabase alarmDatabase = AlarmDatabase.getInstance();
    public MeasurementManager measurementManager = new MeasurementManager();
    public ScheduleManager scheduleManager = new ScheduleManager();

    public RoutineManager() {
    }

    @Override
    public void deleteAll() {
        // Continuous listeners are stopped while the routines are still stored, before
        // deleteAllRoutines runs; the cast means a stored measurement that does not implement
        // HasRequiredListeners throws ClassCastException here.
        for (MeasurementInstruction measurementInstruction : routineDatabase.getAllMeasurements()) {
            for (ContinuousMonitor continuousMonitor : ((HasRequiredListeners) measurementInstruction.getMeasurement()).getRequiredListeners()) {
                continuousMonitor.stop();
            }
        }
        routineDatabase.deleteAllRoutines();
        clearCaches();
        cancelScheduledAlarms();
    }

    @Override
    public void initSdk(int sdkMethod) {
        CollectionRoutineProcessor.InstanceHolder.instance.process(sdkMethod);
    }

    @Override
    public void addRoutine(@NonNull Routine routine) {
        // Every cache is cleared, not just this routine's entries, because the new routine can add
        // entries to the cached lists of any event.
        routineDatabase.saveRoutine(routine);
        clearCaches();
    }

    @VisibleForTesting
    public void startStopContinuousMonitors(@NonNull RoutineDatabase routineDatabase, RoutineDatabase.Status status) {
        // NOT_INTERRUPTED starts and INTERRUPTED stops the listeners of routines in that state;
        // any other status throws, but only once a matching routine has at least one listener.
        for (MeasurementInstruction measurementInstruction : routineDatabase.getRoutinesByInterruptStatus(status)) {
            for (ContinuousMonitor continuousMonitor : ((HasRequiredListeners) measurementInstruction.getMeasurement()).getRequiredListeners()) {
                if (status == RoutineDatabase.Status.NOT_INTERRUPTED) {
                    continuousMonitor.start();
                } else if (status == RoutineDatabase.Status.INTERRUPTED) {
                    continuousMonitor.stop();
                } else {
                    throw new IllegalStateException("Status must be NOT_INTERRUPTED or INTERRUPTED for starting/stopping ContinuousMonitors");
                }
            }
        }
    }

    @VisibleForTesting
    public void runWaitingRoutines(Event event) {
        // A null entry means the database has not been asked since the caches were last cleared;
        // false is cached too, so an event with nothing waiting costs one query.
        Boolean hasWaitingEvents = startedByEvent.get(event);
        if (hasWaitingEvents == null) {
            hasWaitingEvents = routineDatabase.hasWaitingRoutines(event);
            startedByEvent.put(event, hasWaitingEvents);
        }

        // Waiting flags are cleared at once, before the delayed run, so a repeat event does not
        // queue the same routines again. The cached flag is dropped with them, so the next event
        // asks the database again.
        if (hasWaitingEvents) {
            final List<String> names = routineDatabase.getRoutineNamesForEvent(event);
            for (String name : names) {
                routineDatabase.setWaiting(name, event, false);
            }
            startedByEvent.remove(event);
            // The waiting routines are run two seconds later on a separate thread
            Runnable delayedExecution = new Runnable() {
                @Override
                public void run() {
                    for (String name : names) {
                        // runRoutine may mark a routine waiting again if one of its events is
                        // still inactive at this point.
                        runRoutine(name);
                    }
                }
            };
            // Each call creates a new single-thread executor, which ends once the delayed run is done.
            ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
            executor.schedule(delayedExecution, 2, TimeUnit.SECONDS);
            // shutdown does not cancel the delayed task, because tasks already scheduled on a
            // ScheduledThreadPoolExecutor still run after shutdown by default; no further tasks
            // can be added.
            executor.shutdown();
        }
    }

    /**
     * Pending uploads are checked on every event, EMPTY included. For REFRESH_BASE_ROUTINES the
     * order is as follows: active interrupters are marked first, manifest events are refreshed and
     * waiting events triggered, interrupt changes are applied, pending periodic events and boot
     * measurements run, and monitors start last. A routine-specific event runs only the named
     * routine, and all other events run their event's measurements.
     */
    @Override
    public void onEvent(@NonNull Event event, String routineName) {
        uploadPendingData();
        if (event == Event.EMPTY) {
            return;
        }

        if (event.isRoutineSpecific()) {
            runRoutine(routineName);
        }
        if (event == Event.REFRESH_BASE_ROUTINES) {
            removeStaleRoutines();

            Set<Event> manifestEvents = new HashSet<>();
            for (Event e : Event.values()) {
                Class boundClass = e.receiverClass;
                // An event counts as manifest-bound when its receiverClass is set and is
                // HasManifestReceiver or a subtype of it.
                boolean isManifestEvent = boundClass != null && (HasManifestReceiver.class.isAssignableFrom(boundClass));
                if (isManifestEvent) {
                    manifestEvents.add(e);
                }
            }

            for (Event e : manifestEvents) {
                refreshEvent(e);
            }
            triggerAllEvents();
        }
        handleInterruptChanges(event);
        if (event == Event.REFRESH_BASE_ROUTINES) {
            runPendingEvents();
            rescheduleMeasurements();
        }

        if (!event.isRoutineSpecific()) {
            runMeasurementsForEvent(event);
        }
        startMonitorsForEvent(event);
    }

    /**
     * Clears the caches that hold the deleted routine's measurements, monitors and events.
     */
    @Override
    public void removeRoutine(String actionName) {
        // Monitors are looked up and stopped while the routine is still stored. The per-event maps
        // are cleared whole because any event's list may hold this routine's entries;
        // interruptedByEvent and startedByEvent are left as they are.
        for (MonitorInstruction monitorInstruction : routineDatabase.getScheduledMonitors(actionName)) {
            scheduleManager.stopMonitor(monitorInstruction);
        }
        routineDatabase.deleteRoutine(actionName);
        measurementsByName.remove(actionName);
        monitorsByEvent.clear();
        measurementsByEvent.clear();
        eventsByName.remove(actionName);
    }

    @Override
    public void removeRoutines(List<String> routineNames) {
        // A null list throws NullPointerException before any routine is removed.
        for (String routineName : routineNames) {
            removeRoutine(routineName);
        }
    }

    @VisibleForTesting
    public List<Event> getEvents(String routineName) {
        // An empty event list is cached too, so a routine without events costs one query until the
        // caches are cleared.
        List<Event> events = eventsByName.get(routineName);
        if (events == null) {
            events = routineDatabase.getEventsForRoutine(routineName);
            eventsByName.put(routineName, events);
        }

        return events;
    }

    @Override
    public void cancelAllJobs() {
        // Below Android O (API 26) no jobs are cancelled, and any exception from cancelAll is
        // swallowed so this call does not fail.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        JobScheduler jobScheduler = RaltaTiaNdcSdk.context.getSystemService(JobScheduler.class);
        if (jobScheduler != null) {
            try {
                jobScheduler.cancelAll();
            } catch (Exception e) {
                // Ignored
            }
        }
    }

    @VisibleForTesting
    public void handleInterruptChanges(@NonNull Event event) {
        // A cached false means no routine has an interrupter for this event, and the method
        // returns without calling interruptEvent.
        Boolean hasInterrupterEvent = interruptedByEvent.get(event);
        if (hasInterrupterEvent == null) {
            hasInterrupterEvent = routineDatabase.hasInterrupterForEvent(event);
            interruptedByEvent.put(event, hasInterrupterEvent);
        }

        if (!hasInterrupterEvent) {
            return;
        }

        RoutineDatabase.InterruptedChanges interruptedChanges = routineDatabase.interruptEvent(event);
        // The two flags are handled independently, so a single event can both stop listeners of
        // newly interrupted routines and restart those of uninterrupted ones.
        boolean hasInterrupted = interruptedChanges.getInterrupted();
        boolean hasUninterrupted = interruptedChanges.getUninterrupted();
        if (hasInterrupted) {
            startStopContinuousMonitors(routineDatabase, RoutineDatabase.Status.INTERRUPTED);
            for (MonitorInstruction monitorInstruction : routineDatabase.getInterruptedScheduleMonitors()) {
                scheduleManager.stopMonitor(monitorInstruction);
            }
            for (MonitorInstruction monitorInstruction : routineDatabase.getNonInterrupterMonitors()) {
                scheduleManager.startMonitor(monitorInstruction);
            }
        }
        if (hasUninterrupted) {
            startStopContinuousMonitors(routineDatabase, RoutineDatabase.Status.NOT_INTERRUPTED);
        }
    }

    @Override
    public void cancelAllAlarms() {
        OneShotReceiver.getInstance().cancelAll();
        PeriodicReceiver.getInstance().cancelAll();
    }

    @VisibleForTesting
    public void runMeasurementsForEvent(Event event) {
        // Waiting routines only get scheduled here and run two seconds later on another thread, so
        // they can overlap the event's own measurements.
        runWaitingRoutines(event);
        List<MeasurementInstruction> measurementInstructions = measurementsByEvent.get(event);
        if (measurementInstructions == null) {
            measurementInstructions = routineDatabase.getMeasurementsForEvent(event);
            measurementsByEvent.put(event, measurementInstructions);
        }
        for (MeasurementInstruction measurementInstruction : measurementInstructions) {
            // The cached instruction objects are changed in place, so every later run from this
            // cache also has duration -1.
            measurementInstruction.setDurationMs(-1);
            measurementManager.runInstruction(measurementInstruction);
        }
    }

    public final boolean isAlarmRoutine(String routineName) {
        if (cacheFlagsByName != null && cacheFlagsByName.containsKey(routineName)) {
            return cacheFlagsByName.get(routineName);
        }

        // Both true and false are cached, so later calls for the same name skip the alarm
        // database.
        final boolean pk = alarmDatabase.containsRoutine(routineName);
        cacheFlagsByName.put(routineName, pk);
        return pk;
    }

    @VisibleForTesting
    public void runPendingEvents() {
        // The name of each active periodic event must match an Event constant, otherwise
        // Event.valueOf throws IllegalArgumentException and the remaining names are skipped.
        for (String periodicRoutineName : routineDatabase.getPeriodicEvents()) {
            if (scheduleManager.isEventNameActive(periodicRoutineName)) {
                routineDatabase.setInterrupted(periodicRoutineName);
                startMonitorsForEvent(Event.valueOf(periodicRoutineName));
            }
        }
    }

    @VisibleForTesting
    public void startMonitorsForEvent(Event event) {
        // On REFRESH_BASE_ROUTINES the continuous listeners of uninterrupted routines start before
        // the event's own monitors.
        if (event == Event.REFRESH_BASE_ROUTINES) {
            startStopContinuousMonitors(routineDatabase, RoutineDatabase.Status.NOT_INTERRUPTED);
        }

        List<MonitorInstruction> monitorInstructions = monitorsByEvent.get(event);
        if (monitorInstructions == null) {
            monitorInstructions = routineDatabase.getMonitorInstructions(event);
            monitorsByEvent.put(event, monitorInstructions);
        }

        for (MonitorInstruction monitorInstruction : monitorInstructions) {
            scheduleManager.startMonitor(monitorInstruction);
        }
    }

    /**
     * If any of the routine's events is inactive, the routine is marked waiting on the first such
     * event, that event's waiting flag is dropped from the cache, the event is triggered, and
     * nothing runs now. For example, with events A (active) and B (inactive), it waits on B only
     * and runs when B arrives through runWaitingRoutines.
     */
    @VisibleForTesting
    public void runRoutine(String routineName) {
        List<Event> events = getEvents(routineName);
        for (Event event : events) {
            if (!scheduleManager.isEventActive(event)) {
                routineDatabase.setWaiting(routineName, event, true);
                startedByEvent.remove(event);
                triggerEvent(event);
                return;
            }
        }

        List<MeasurementInstruction> measurementInstructions = measurementsByName.get(routineName);
        // Unlike the other caches, an empty cached list is read again from the database on each
        // call.
        if (measurementInstructions == null || measurementInstructions.isEmpty()) {
            measurementInstructions = routineDatabase.getPeriodicMeasurements(routineName);
            measurementsByName.put(routineName, measurementInstructions);
        }

        for (MeasurementInstruction measurementInstruction : measurementInstructions) {
            measurementManager.runInstruction(measurementInstruction);
            // Last-run times are stored per instruction label, and only for routines found in the
            // alarm database.
            if (isAlarmRoutine(routineName)) {
                routineDatabase.setLastRun(measurementInstruction.getLabel(), System.currentTimeMillis());
            }
        }
    }

    @VisibleForTesting
    public void cancelScheduledAlarms() {
        // Alarms are cancelled in two lookups, first by the names of routines on PERIODIC events
        // and then by those on ONE_SHOT events.
        List<String> eventNames = routineDatabase.getRoutineNamesForEventName(Event.PERIODIC.name());

        alarmDatabase.cancelAlarms(eventNames);

        eventNames = routineDatabase.getRoutineNamesForEventName(Event.ONE_SHOT.name());

        alarmDatabase.cancelAlarms(eventNames);
    }

    @VisibleForTesting
    public void triggerEvent(@NonNull Event globalSyncStopped) {
        globalSyncStopped.trigger();
    }

    @VisibleForTesting
    public void clearCaches() {
        // cacheFlagsByName is not cleared here, so alarm-routine flags stay cached.
        measurementsByName.clear();
        startedByEvent.clear();
        measurementsByEvent.clear();
        monitorsByEvent.clear();
        interruptedByEvent.clear();
        eventsByName.clear();
    }

    @VisibleForTesting
    public void refreshEvent(@NonNull Event globalSyncStopped) {
        globalSyncStopped.refresh();
    }

    @VisibleForTesting
    public void triggerAllEvents() {
        for (Event event : routineDatabase.getWaitingEvents()) {
            triggerEvent(event);
        }
    }

    @VisibleForTesting
    public void rescheduleMeasurements() {
        // Each boot measurement's label is passed to runRoutine as a routine name.
        RoutineDatabase routineDatabase = RoutineDatabase.getInstance();
        for (MeasurementInstruction instruction : routineDatabase
                .getDeviceBootMeasurements()) {
            runRoutine(instruction.getLabel());
        }
    }

    @VisibleForTesting
    public void uploadPendingData() {
        Config config = ConfigManager.getInstance().getConfig();
        if (SendingConfig.getInstance(config).shouldSendNow()) {
            if (!AllDataUploader.UploadTask.isRunning) {
                (new AllDataUploader.UploadTask()).start();
            }
        }
        // The daily sender is checked separately from the full upload, so both can start from the
        // same event.
        if (DailySendingConfig.shouldSend(config)) {
            new DailyDataSender(
                    Exceptions.fromPreferences(PreferenceManager.InstanceHolder.instance),
                    config).send();
        }
    }

    @VisibleForTesting
    public void removeStaleRoutines() {
        // Each interrupter event name that the schedule manager reports active is marked
        // interrupted before onEvent applies interrupt changes.
        for (String routineName : routineDatabase.getInterrupterEvents()) {
            if (scheduleManager.isEventNameActive(routineName)) {
                routineDatabase.setInterrupted(routineName);
            }
        }
    }
}
