/*
 * Same pattern as WifiOffReceiver for the on case. dispatchWifiOn marks Wi-Fi as on in the shared
 * result and then sends WIFI_ON, while start and stop go to the shared WifiChangeReceiver.
 */
package com.raltatia.datacollection.schedules.monitors;

import com.raltatia.datacollection.measurements.base.WifiOnOffMeasurementResult;
import com.raltatia.datacollection.routines.RoutineService;
import com.raltatia.datacollection.schedules.EventMonitor;
import com.raltatia.datacollection.schedules.ScheduleManager;

public class WifiOnReceiver implements EventMonitor {

    public static final class InstanceHolder {
        public static final WifiOnReceiver instance =
                new WifiOnReceiver();
    }

    public WifiOnReceiver() { }

    public static WifiOnReceiver getInstance() {
        return InstanceHolder.instance;
    }

    public void dispatchWifiOn() {
        // Set before the dispatch, so the stored state is already on when WIFI_ON is handed on.
        WifiOnOffMeasurementResult.getInstance().setWifiOn(true);
        RoutineService.dispatchEvent(ScheduleManager.Event.WIFI_ON);
    }

    @Override
    public void startMonitoring() {
        WifiChangeReceiver.getInstance().startMonitoring();
    }

    @Override
    public void stopMonitoring() {
        WifiChangeReceiver.getInstance().stopMonitoring();
    }
}
