package com.raltatia.datacollection.schedules.monitors;

import com.raltatia.datacollection.schedules.EventMonitor;

/**
 * Fires HAS_RECENT_LOCATION at most once per start; the actual check and dispatch happen in
 * CheckHasLocationMonitor.
 */
public class HasLocationMonitor implements EventMonitor {

    public static boolean fired;
    public static boolean started;

    public static final class InstanceHolder {
        public static final HasLocationMonitor instance =
                new HasLocationMonitor();
    }

    public HasLocationMonitor() { }

    @Override
    public void startMonitoring() {
        started = true;

        // start checking for a recent location
        CheckHasLocationMonitor.InstanceHolder.instance.startMonitoring();
    }

    @Override
    public void stopMonitoring() {
        started = false;
        fired = false;

        // stop checking for a recent location, unless LacksLocationMonitor still needs the checks
        if (!LacksLocationMonitor.lacksLocation.get()) {
            CheckHasLocationMonitor.InstanceHolder.instance.stopMonitoring();
        }
    }

}
