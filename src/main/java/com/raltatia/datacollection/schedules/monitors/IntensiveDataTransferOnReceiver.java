/*
 * Mirrors IntensiveDataTransferOffReceiver. Start and stop are handed to the shared
 * IntensiveDataTransferReceiver, and dispatchIntensiveDataTransferOn forwards
 * INTENSIVE_DATA_TRANSFER_ON to RoutineService only when it is invoked.
 */
package com.raltatia.datacollection.schedules.monitors;

import com.raltatia.datacollection.routines.RoutineService;
import com.raltatia.datacollection.schedules.EventMonitor;
import com.raltatia.datacollection.schedules.ScheduleManager;

public class IntensiveDataTransferOnReceiver implements EventMonitor {

    public static final class InstanceHolder {
        public static final IntensiveDataTransferOnReceiver instance =
                new IntensiveDataTransferOnReceiver();
    }

    public IntensiveDataTransferOnReceiver() { }

    public void dispatchIntensiveDataTransferOn() {
        RoutineService.dispatchEvent(ScheduleManager.Event.INTENSIVE_DATA_TRANSFER_ON);
    }

    @Override
    public void startMonitoring() {
        IntensiveDataTransferReceiver.getInstance().startMonitoring();
    }

    @Override
    public void stopMonitoring() {
        // Acts on the same receiver instance that IntensiveDataTransferOffReceiver starts and
        // stops.
        IntensiveDataTransferReceiver.getInstance().stopMonitoring();
    }
}
