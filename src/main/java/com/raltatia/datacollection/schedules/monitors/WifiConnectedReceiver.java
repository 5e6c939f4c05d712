/*
 * Turns a Wi-Fi connected notification into a WIFI_CONNECTED event and ignores the intent's
 * contents. Its register and unregister do not register this object. They start and stop
 * WifiChangeReceiver, which WifiOnReceiver and WifiOffReceiver also drive.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;

import com.raltatia.datacollection.routines.RoutineService;
import com.raltatia.datacollection.schedules.EventMonitor;
import com.raltatia.datacollection.schedules.HasManifestReceiver;
import com.raltatia.datacollection.schedules.ScheduleManager;

public class WifiConnectedReceiver extends SdkBroadcastReceiver
        implements EventMonitor, HasManifestReceiver {

    public static final class InstanceHolder {
        public static final WifiConnectedReceiver instance =
                new WifiConnectedReceiver();
    }

    public WifiConnectedReceiver() { }

    public static WifiConnectedReceiver getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public String getName() {
        return "WifiConnectedReceiver";
    }

    @Override
    public void handleIntent(final Intent intent) {
        RoutineService.dispatchEvent(ScheduleManager.Event.WIFI_CONNECTED);
    }

    @Override
    public void register() {
        // Reached at most once per start, because the base class's registered flag must change
        // from false to true first.
        WifiChangeReceiver.getInstance().startMonitoring();
    }

    @Override
    public void unregister() {
        WifiChangeReceiver.getInstance().stopMonitoring();
    }
}
