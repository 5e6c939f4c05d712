package com.raltatia.datacollection.schedules.monitors;

import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.base.HasRecentLocationMeasurement;
import com.raltatia.datacollection.routines.RoutineService;
import com.raltatia.datacollection.schedules.EventMonitor;
import com.raltatia.datacollection.schedules.ScheduleManager;

/**
 * Checks whether a recent location is known and fires the matching event.
 * By default, this class is inactive and needs to be started via {@link #startMonitoring}
 */
public class CheckHasLocationMonitor implements EventMonitor {

    public static boolean monitoring;

    public static final class InstanceHolder {
        public static final CheckHasLocationMonitor instance =
                new CheckHasLocationMonitor();
    }

    public CheckHasLocationMonitor() { }

    /**
     * Runs only while monitoring is set, and performs a fresh HasRecentLocationMeasurement each
     * call, so callers decide how often the location is checked.
     */
    public void checkHasLocation() {
        if (monitoring) {
            HasRecentLocationMeasurement locationMeasurement =
                    new HasRecentLocationMeasurement();
            locationMeasurement.perform(MeasurementInstruction.getEmpty());

            ScheduleManager.Event event = locationMeasurement.getSaveable().getEvent();
            // HAS_RECENT_LOCATION depends on HasLocationMonitor state; LACKS_RECENT_LOCATION
            // depends only on the LacksLocationMonitor flag and can fire on every call while that
            // flag stays true.
            if (event == ScheduleManager.Event.HAS_RECENT_LOCATION) {
                // HAS_RECENT_LOCATION is fired only once while HasLocationMonitor is started
                if (!HasLocationMonitor.fired && HasLocationMonitor.started) {
                    HasLocationMonitor.fired = true;
                    RoutineService.dispatchEvent(ScheduleManager.Event.HAS_RECENT_LOCATION);
                }
            } else if (LacksLocationMonitor.lacksLocation.get()) {
                //dispatch a new event in to the RoutineService.
                RoutineService.dispatchEvent(ScheduleManager.Event.LACKS_RECENT_LOCATION);
            }
        }
    }

    @Override
    public void startMonitoring() {
        monitoring = true;
    }

    @Override
    public void stopMonitoring() {
        monitoring = false;
    }
}
