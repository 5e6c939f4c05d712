package com.raltatia.datacollection.schedules.monitors;

import com.raltatia.datacollection.schedules.EventMonitor;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Marks that the device lacks a recent location and enables the checks
 * of {@link CheckHasLocationMonitor}.
 *
 * This class can be started and stopped multiple times.
 */
public class LacksLocationMonitor implements EventMonitor {

    /**
     * Only if this is true, {@link CheckHasLocationMonitor} fires LACKS_RECENT_LOCATION.
     * Defaults to <code>false</code>
     */
    public static AtomicBoolean lacksLocation = new AtomicBoolean(false);

    /**
     * The static block only reads lacksLocation, so loading this holder forces
     * LacksLocationMonitor to initialise.
     */
    public static final class InstanceHolder {
        public static final LacksLocationMonitor instance = new LacksLocationMonitor();

        static {
            Object state = LacksLocationMonitor.lacksLocation;
        }
    }

    @Override
    public void startMonitoring() {
        // compareAndSet makes repeated starts no-ops, so the checker is started only on the false
        // to true change.
        if (lacksLocation.compareAndSet(false, true)) {
            CheckHasLocationMonitor.InstanceHolder.instance.startMonitoring();
        }
    }

    @Override
    public void stopMonitoring() {
        // Only a real true to false change stops the checker, and only while HasLocationMonitor
        // does not need its checks.
        if (lacksLocation.compareAndSet(true, false) && !HasLocationMonitor.started) {
            CheckHasLocationMonitor.InstanceHolder.instance.stopMonitoring();
        }
    }
}
