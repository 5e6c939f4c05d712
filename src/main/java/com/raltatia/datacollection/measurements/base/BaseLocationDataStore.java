/*
 * Shared base for location stores. It builds LocationRequest objects from Config, keeps the last
 * known location (loaded from PreferenceManager and saved back to it), passes that location to
 * registered listeners, and owns an optional handler thread named for location callbacks. Request
 * priority depends on LocationSettings: high accuracy needs location permission with balanced
 * power turned off.
 */
package com.raltatia.datacollection.measurements.base;

import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.raltatia.datacollection.configurations.Config;
import com.raltatia.datacollection.permissions.PermissionsManager;
import com.raltatia.datacollection.utils.PreferenceManager;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BaseLocationDataStore implements LocationDataStore {

    public LocationSettings locationSettings;

    public Config config;
    public TimeFixedLocation lastLocation;
    /**
     * Copy-on-write lets notifyListeners iterate while listeners are added or removed on another
     * thread.
     */
    public CopyOnWriteArrayList<LocationDataStoreListener> listeners;
    public HandlerThread handlerThread;
    public PreferenceManager preferenceManager;

    /**
     * Wall-clock ms of the last save in refreshLocation; it starts at 0, so the first refresh that
     * has a location counts as stale.
     */
    public long lastRequestTime;

    public BaseLocationDataStore(@NonNull Config config, PreferenceManager preferenceManager) {
        this.config = config;
        this.preferenceManager = preferenceManager;
        this.locationSettings = new LocationSettings();
        this.listeners = new CopyOnWriteArrayList<>();
        // preferenceManager must be non-null here; the saved location is loaded so refreshLocation
        // and notifyListeners have a value before any new fix arrives.
        this.lastLocation = this.preferenceManager.getSavedLocation();
    }

    @NonNull
    public final LocationRequest createRequest(int priority) {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(config.getLocationRequestInterval());
        locationRequest.setFastestInterval(config.getLocationRequestFastestInterval());

        long timeoutDuration = config.getLocationRequestExpirationDuration();
        // A zero or negative duration leaves the request's default; the update count below follows
        // the same rule.
        if (timeoutDuration > 0) {
            locationRequest.setExpirationDuration(timeoutDuration);
        }

        int maxAttempts = config.getLocationRequestNumUpdates();
        if (maxAttempts > 0) {
            locationRequest.setNumUpdates(maxAttempts);
        }

        locationRequest.setPriority(priority);

        return locationRequest;
    }

    @NonNull
    public LocationRequest getRequest(PermissionsManager permissionsManager) {
        boolean hasPermission = this.locationSettings.hasPermission(permissionsManager);
        boolean requestLowAccuracy = this.locationSettings.getBalancePowerEnabled();

        // Balanced power is used both without permission and when the balanced-power setting is
        // on.
        return hasPermission && !requestLowAccuracy
                ? getHighAccuracyRequest()
                : getBalancedRequest();
    }

    @NonNull
    public LocationSettingsRequest buildSettingsRequest(PermissionsManager permissionsManager) {
        // The settings check covers balanced, low-power and no-power requests in every case, and
        // adds high accuracy only when permission is held.
        LocationSettingsRequest.Builder builder =
                new LocationSettingsRequest.Builder()
                        .addLocationRequest(getBalancedRequest())
                        .addLocationRequest(createRequest(LocationRequest.PRIORITY_LOW_POWER))
                        .addLocationRequest(createRequest(LocationRequest.PRIORITY_NO_POWER));

        if (this.locationSettings.hasPermission(permissionsManager)) {
            builder.addLocationRequest(getHighAccuracyRequest());
        }

        return builder.build();

    }

    public void notifyListeners() {
        for (LocationDataStoreListener listener : listeners) {
            // Each listener receives the current lastLocation, null included, in registration
            // order.
            listener.onLocationChanged(this.lastLocation);
        }
    }

    @NonNull
    @VisibleForTesting
    public LocationRequest getBalancedRequest() {
        return createRequest(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }

    @NonNull
    @VisibleForTesting
    public LocationRequest getHighAccuracyRequest() {
        return createRequest(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * A second call keeps the running thread; stopHandlerThread quits it and clears the field, so
     * a later start creates a new one.
     */
    public void startHandlerThread() {
        if (this.handlerThread == null) {
            this.handlerThread = new HandlerThread("LocationCallback");
            this.handlerThread.start();
        }
    }

    public void stopHandlerThread() {
        if (this.handlerThread != null) {
            this.handlerThread.quit();
            this.handlerThread = null;
        }
    }

    /**
     * Saves lastLocation at most once per 10 s: it returns without saving when there is no
     * location or the last save falls within that window.
     */
    public void refreshLocation() {

        if (this.lastLocation == null || !this.isStale()) {
            return;
        }

        this.lastRequestTime = System.currentTimeMillis();
        this.preferenceManager.saveLocation(lastLocation);
    }

    @VisibleForTesting
    public boolean isStale() {
        // Example: with lastRequestTime 1000000, a time of 1010001 gives true, while exactly
        // 1010000 still counts as fresh.
        return System.currentTimeMillis()
                >
                this.lastRequestTime + 10000L;
    }
}
