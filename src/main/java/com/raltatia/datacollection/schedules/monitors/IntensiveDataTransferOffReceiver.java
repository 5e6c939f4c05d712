/*
 * Starts and stops the shared IntensiveDataTransferReceiver and, through
 * dispatchIntensiveDataTransferOff, forwards an INTENSIVE_DATA_TRANSFER_OFF event to
 * RoutineService. That method only dispatches; it reads no state and raises the event only when it
 * is invoked.
 */
package com.raltatia.datacollection.schedules.monitors;

import com.raltatia.datacollection.routines.RoutineService;
import com.raltatia.datacollection.schedules.EventMonitor;
import com.raltatia.datacollection.schedules.ScheduleManager;

public class IntensiveDataTransferOffReceiver implements EventMonitor {

    /**
     * Single instance, created lazily the first time InstanceHolder is touched.
     */
    public static final class InstanceHolder {
        public static final IntensiveDataTransferOffReceiver instance =
                new IntensiveDataTransferOffReceiver();
    }

    public IntensiveDataTransferOffReceiver() { }

    public void dispatchIntensiveDataTransferOff() {
        RoutineService.dispatchEvent(ScheduleManager.Event.INTENSIVE_DATA_TRANSFER_OFF);
    }

    @Override
    public void startMonitoring() {
        IntensiveDataTransferReceiver.getInstance().startMonitoring();
    }

    @Override
    public void stopMonitoring() {
        // Stops the same receiver instance that IntensiveDataTransferOnReceiver starts and stops.
        IntensiveDataTransferReceiver.getInstance().stopMonitoring();
    }
}
