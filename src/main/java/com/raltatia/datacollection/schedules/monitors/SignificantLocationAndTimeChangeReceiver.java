/*
 * Watches for the device having both moved and let time pass. While active, each call to
 * checkSignificantChange reads the current location, compares it with a reference point and time
 * kept in PreferenceManager, and fires SIGNIFICANT_LOCATION_AND_TIME_CHANGE when both have changed
 * enough. Start and stop only flip the active flag; the check runs only when
 * checkSignificantChange is called.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.Context;
import android.location.Location;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.configurations.Config;
import com.raltatia.datacollection.configurations.ConfigManager;
import com.raltatia.datacollection.measurements.base.FusedLocationDataStore;
import com.raltatia.datacollection.measurements.base.GoogleApiLocationDataStore;
import com.raltatia.datacollection.measurements.base.LatLng;
import com.raltatia.datacollection.measurements.base.LocationDataStore;
import com.raltatia.datacollection.measurements.base.TimeFixedLocation;
import com.raltatia.datacollection.permissions.PermissionsManager;
import com.raltatia.datacollection.routines.RoutineService;
import com.raltatia.datacollection.schedules.EventMonitor;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.PreferenceManager;

import java.util.concurrent.atomic.AtomicBoolean;

public class SignificantLocationAndTimeChangeReceiver implements EventMonitor {

    /**
     * Static and shared by all instances. checkSignificantChange does nothing while it is false.
     */
    public static AtomicBoolean active = new AtomicBoolean(false);

    public static final class InstanceHolder {
        public static final SignificantLocationAndTimeChangeReceiver instance =
                new SignificantLocationAndTimeChangeReceiver();
    }


    public SignificantLocationAndTimeChangeReceiver() {}

    public static SignificantLocationAndTimeChangeReceiver getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Reference time from PreferenceManager. This class updates it only when an event fires.
     */
    public static long getLastChangeTime() {
        return PreferenceManager.InstanceHolder.instance.getSignificantChangeLastTime();
    }

    public void checkSignificantChange() {
        if (active.get()) {
            LocationDataStore locationDataStore;
            Config config = ConfigManager.getInstance().getConfig();
            // Uses the fused store when config enables it, otherwise GoogleApiLocationDataStore.
            if (config.isFusedLocationEnabled()) {
                Context context = RaltaTiaNdcSdk.appContext;
                PreferenceManager preferenceManager = PreferenceManager.InstanceHolder.instance;
                PermissionsManager permissionsManager = PermissionsManager.SingletonHolder.instance;
                FusedLocationDataStore fusedLocationDataStore = FusedLocationDataStore.InstanceHolder.instance;
                locationDataStore = fusedLocationDataStore;
                // initialise the fused store on first use
                if (fusedLocationDataStore.context == null) {
                    fusedLocationDataStore.init(context,
                            preferenceManager,
                            config,
                            permissionsManager);
                }
            } else {
                locationDataStore = GoogleApiLocationDataStore.getInstance();
            }
            TimeFixedLocation currentLocation = locationDataStore.getLocation();

            // With no location, the check ends without touching the stored reference and without
            // firing.
            if (currentLocation == null) {
                return;
            }

            long currentTimeMillis = System.currentTimeMillis();
            LatLng timeFixedLatLng = new LatLng(currentLocation);
            LatLng recentLatLng = PreferenceManager.InstanceHolder.instance.getSignificantChangeLatLng();

            // distanceBetween writes the distance in metres into element 0 of this array.
            float[] distance = new float[1];
            Location.distanceBetween(timeFixedLatLng.getLatitude(), timeFixedLatLng.getLongitude(),
                    recentLatLng.getLatitude(), recentLatLng.getLongitude(), distance);

            // The move must be strictly more than 30 metres; exactly 30.0 does not count.
            boolean locationHasSignificantlyChanged = distance[0] > 30.0F;
            // Requires at least 1,500,000 ms (25 minutes) since the stored time, and a clock
            // earlier than that time fails. Example: stored 1,000,000 and now 2,600,000 gives
            // 1,600,000, which passes; now 900,000 fails.
            boolean timeHasSignificantlyChanged = currentTimeMillis >= getLastChangeTime() &&
                    currentTimeMillis - getLastChangeTime() >= 1500000L;
            if (locationHasSignificantlyChanged && timeHasSignificantlyChanged) {
                // Point and time are replaced only when both tests pass. A move made too soon
                // keeps the old reference, so later checks still measure from it.
                PreferenceManager.InstanceHolder.instance.saveSignificantChangeLatLng(timeFixedLatLng);

                PreferenceManager.InstanceHolder.instance.setSignificantChangeLastTime(currentTimeMillis);
                // Sent after saving, so the stored reference already holds this location and time.
                RoutineService.dispatchEvent(ScheduleManager.Event.SIGNIFICANT_LOCATION_AND_TIME_CHANGE);
            }
        }
    }

    @Override
    public void startMonitoring() {
        active.set(true);
    }

    @Override
    public void stopMonitoring() {
        active.set(false);
    }
}
