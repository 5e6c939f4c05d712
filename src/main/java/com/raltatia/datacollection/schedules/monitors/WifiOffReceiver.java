/*
 * Holds no receiver of its own. Start and stop go to the shared WifiChangeReceiver, and
 * dispatchWifiOff records Wi-Fi as off on the shared result before sending WIFI_OFF to
 * RoutineService.
 */
package com.raltatia.datacollection.schedules.monitors;

import com.raltatia.datacollection.measurements.base.WifiOnOffMeasurementResult;
import com.raltatia.datacollection.routines.RoutineService;
import com.raltatia.datacollection.schedules.EventMonitor;
import com.raltatia.datacollection.schedules.HasManifestReceiver;
import com.raltatia.datacollection.schedules.ScheduleManager;

public class WifiOffReceiver implements EventMonitor, HasManifestReceiver {

    public static final class InstanceHolder {
        public static final WifiOffReceiver instance =
                new WifiOffReceiver();
    }

    public WifiOffReceiver() { }

    public static WifiOffReceiver getInstance() {
        return InstanceHolder.instance;
    }

    public void dispatchWifiOff() {
        // Stored first, so the Wi-Fi state already reads off when the event is dispatched.
        WifiOnOffMeasurementResult.getInstance().setWifiOn(false);
        RoutineService.dispatchEvent(ScheduleManager.Event.WIFI_OFF);
    }

    @Override
    public void startMonitoring() {
        WifiChangeReceiver.getInstance().startMonitoring();
    }

    @Override
    public void stopMonitoring() {
        // Acts on the same WifiChangeReceiver instance that WifiOnReceiver and
        // WifiConnectedReceiver use.
        WifiChangeReceiver.getInstance().stopMonitoring();
    }
}
