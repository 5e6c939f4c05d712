/*
 * Forwards a call-started broadcast to RoutineService as CALL_STARTED and ignores the intent's
 * contents. Registering and unregistering are delegated to PhoneStateReceiver, the same receiver
 * PhoneCallEndedReceiver uses.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;

import com.raltatia.datacollection.routines.RoutineService;
import com.raltatia.datacollection.schedules.EventMonitor;
import com.raltatia.datacollection.schedules.HasManifestReceiver;
import com.raltatia.datacollection.schedules.ScheduleManager;

public class PhoneCallStartedReceiver extends SdkBroadcastReceiver
        implements EventMonitor, HasManifestReceiver {

    public static final class InstanceHolder {
        public static final PhoneCallStartedReceiver instance =
                new PhoneCallStartedReceiver();
    }

    public PhoneCallStartedReceiver() { }

    public static PhoneCallStartedReceiver getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public String getName() {
        return "PhoneCallStartedReceive";
    }

    @Override
    public void handleIntent(final Intent intent) {
        // The intent may be null here, since it is not read.
        RoutineService.dispatchEvent(ScheduleManager.Event.CALL_STARTED);
    }

    @Override
    public void register() {
        PhoneStateReceiver.getInstance().startMonitoring();
    }

    @Override
    public void unregister() {
        // Acts on the same PhoneStateReceiver instance that PhoneCallEndedReceiver starts and
        // stops.
        PhoneStateReceiver.getInstance().stopMonitoring();
    }
}
