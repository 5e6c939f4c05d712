/*
 * Counterpart of ScreenOffReceiver. On ACTION_SCREEN_ON it marks the screen as on in the shared
 * screen measurement result and dispatches SCREEN_ON, registering itself at runtime through
 * BroadcastReceiverUtils.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;

import com.raltatia.datacollection.measurements.base.ScreenMeasurementResult;
import com.raltatia.datacollection.routines.RoutineService;
import com.raltatia.datacollection.schedules.EventMonitor;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.BroadcastReceiverUtils;

public class ScreenOnReceiver extends SdkBroadcastReceiver implements EventMonitor {

    public static ScreenOnReceiver instance;

    @Override
    public String getName() {
        return "ScreenOnReceiver";
    }

    @Override
    public void handleIntent(final Intent intent) {
        // Stored before the dispatch, so the screen state is already on when SCREEN_ON is handed
        // to RoutineService.
        ScreenMeasurementResult.getInstance().setScreenOn(true);
        RoutineService.dispatchEvent(ScheduleManager.Event.SCREEN_ON);
    }

    @Override
    public void register() {
        // Runs only when the base class's registered flag flips from false to true.
        BroadcastReceiverUtils.register(this, Intent.ACTION_SCREEN_ON);
    }

    @Override
    public void unregister() {
        BroadcastReceiverUtils.unregister(this);
    }
}
