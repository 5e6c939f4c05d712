/*
 * Handles the system screen-off broadcast by recording the screen as off on the shared screen
 * measurement result and then dispatching SCREEN_OFF. It registers itself at runtime for
 * ACTION_SCREEN_OFF through BroadcastReceiverUtils.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;

import com.raltatia.datacollection.measurements.base.ScreenMeasurementResult;
import com.raltatia.datacollection.routines.RoutineService;
import com.raltatia.datacollection.schedules.EventMonitor;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.BroadcastReceiverUtils;

public class ScreenOffReceiver extends SdkBroadcastReceiver implements EventMonitor {

    public static final class InstanceHolder {
        public static final ScreenOffReceiver instance =
                new ScreenOffReceiver();
    }

    public ScreenOffReceiver() {}

    public static ScreenOffReceiver getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public String getName() {
        return "ScreenOffReceiver";
    }

    @Override
    public void handleIntent(final Intent intent) {
        // Recorded first, so the stored screen state already reads off when the event is
        // dispatched.
        ScreenMeasurementResult.getInstance().setScreenOn(false);
        RoutineService.dispatchEvent(ScheduleManager.Event.SCREEN_OFF);
    }

    @Override
    public void register() {
        // Screen-off broadcasts reach only receivers registered at runtime, so registration
        // happens in code rather than in the manifest.
        BroadcastReceiverUtils.register(this, Intent.ACTION_SCREEN_OFF);
    }

    @Override
    public void unregister() {
        BroadcastReceiverUtils.unregister(this);
    }
}
