/*
 * On the system shutdown broadcast, stores a device-shutting-down flag and dispatches
 * DEVICE_SHUTDOWN. It registers itself at runtime for ACTION_SHUTDOWN through
 * BroadcastReceiverUtils.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.routines.RoutineService;
import com.raltatia.datacollection.schedules.EventMonitor;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.BroadcastReceiverUtils;
import com.raltatia.datacollection.utils.PreferenceManager;

public class ShutdownReceiver extends SdkBroadcastReceiver implements EventMonitor {

    public static final class InstanceHolder {
        public static final ShutdownReceiver instance =
                new ShutdownReceiver();
    }

    public ShutdownReceiver() {}

    public static ShutdownReceiver getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public String getName() {
        return "ShutdownReceiver";
    }

    @Override
    public void handleIntent(final Intent intent) {
        // The flag is written only when the SDK holds an application context. Without one the
        // write is skipped, but the event below is still dispatched.
        if (RaltaTiaNdcSdk.appContext != null) {
            PreferenceManager.InstanceHolder.instance.setDeviceShuttingDown(true);
        }

        // Dispatched in every case and after the flag, so the flag is already stored when the
        // event is handed on.
        RoutineService.dispatchEvent(ScheduleManager.Event.DEVICE_SHUTDOWN);
    }

    @Override
    public void register() {
        BroadcastReceiverUtils.register(this, Intent.ACTION_SHUTDOWN);
    }

    @Override
    public void unregister() {
        BroadcastReceiverUtils.unregister(this);
    }

}
