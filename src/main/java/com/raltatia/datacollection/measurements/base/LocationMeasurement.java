package com.raltatia.datacollection.measurements.base;

import android.content.Context;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.configurations.Config;
import com.raltatia.datacollection.configurations.ConfigManager;
import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;
import com.raltatia.datacollection.permissions.PermissionsManager;
import com.raltatia.datacollection.schedules.monitors.CheckHasLocationMonitor;
import com.raltatia.datacollection.schedules.monitors.SignificantLocationAndTimeChangeReceiver;
import com.raltatia.datacollection.utils.PreferenceManager;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * LocationMeasurement listens for updates from the location data store
 * for a set amount of time, finishing early once a recent location arrives.
 */
public class LocationMeasurement extends AbstractFinishListenable
    implements SingleMeasurement, LocationDataStoreListener
{
    /**
     * Transient, so the timer is not serialised with the measurement.
     */
    public transient Timer timer;
    /**
     * Set by the first getSaveable of a run, so its finish listeners are notified once.
     */
    public final AtomicBoolean finished = new AtomicBoolean(false);
    public LocationMeasurementResult result = new LocationMeasurementResult();
    
    
    @Override
    public void perform(MeasurementInstruction instruction) {
        hashCode();
        finished.set(false);
        // Registering the listener may deliver a cached location at once, which can finish the
        // measurement before the timer is even created; the timer then finds it finished.
        getLocationDataStore().addListener(this);
        timer = new Timer();
        // Finishes the measurement after getDelay() ms, at 2000 ms, if no recent location has
        // arrived by then.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                getSaveable();
            }
        }, getDelay());
    }
    /**
     * Can run from the timer thread and from a location callback; only the first call of a run
     * finishes it and notifies the finish listeners.
     */
    @Override
    public Saveable getSaveable() {
        if (timer != null) {
            timer.cancel();
        }
        if (finished.getAndSet(true)) {
            return result;
        }
        // Removing this listener may schedule the store's disconnect when it was the last one.
        getLocationDataStore().removeListener(this);
        CheckHasLocationMonitor.InstanceHolder.instance
            .checkHasLocation();
        SignificantLocationAndTimeChangeReceiver
            .getInstance()
            .checkSignificantChange();
        notifyFinished();
        return result;
    }
    @Override
    public void onLocationChanged(TimeFixedLocation newLocation) {
        Config config = ConfigManager
            .getInstance()
            .getConfig();
        // Older fixes are ignored, so the measurement waits for the timer instead.
        boolean isNewLocationRecent = LocationUtils.isRecentLocation(newLocation, config.getLocationMaxAge());
        if (isNewLocationRecent) {
            getSaveable();
        }
    }
    @NonNull
    public final LocationDataStore getLocationDataStore() {
        Config config = ConfigManager
            .getInstance()
            .getConfig();
        LocationDataStore locationDataStore;
        // The config flag decides which store is used on each call, and the fused store is
        // initialised lazily if its config is null.
        if (config.useFusedLocationProvider()) {
            Context context = RaltaTiaNdcSdk.context;
            PreferenceManager preferenceManager = PreferenceManager.InstanceHolder.instance;
            PermissionsManager permissionsManager = PermissionsManager.SingletonHolder.instance;
            FusedLocationDataStore fusedLocationDataStore = FusedLocationDataStore.InstanceHolder.instance;
            locationDataStore = fusedLocationDataStore;
            if (fusedLocationDataStore.config == null) {
                fusedLocationDataStore.initialize(context, preferenceManager, config, permissionsManager);
            }
        } else {
            locationDataStore = GoogleApiLocationDataStore.getInstance();
        }
        return locationDataStore;
    }
    @Override
    public int getDelay() {
        return 2000;
    }
    @Override
    public MeasurementManager.MeasurementClass getType() {
        return MeasurementManager.MeasurementClass.LOCATION;
    }
    
}
