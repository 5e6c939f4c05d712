/*
 * Keeps the device's latest location for a set of listeners, using a GoogleApiClient with the
 * fused location and settings APIs. Adding a listener cancels any pending disconnect, then either
 * notifies listeners from a recent cached fix or creates and connects the client. Once connected,
 * onConnected records whether location is enabled and checks settings, then uses a recent
 * last-known fix or requests updates; each fix becomes lastLocation and is pushed to listeners.
 * Removing the last listener posts a disconnect 5000 ms later on the handler thread, which stops
 * updates, disconnects, stops the thread and clears the client so the next listener builds a fresh
 * one.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.SettingsApi;
import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.annotations.Expose;
import com.raltatia.datacollection.configurations.Config;
import com.raltatia.datacollection.configurations.ConfigManager;
import com.raltatia.datacollection.permissions.PermissionsManager;
import com.raltatia.datacollection.utils.PreferenceManager;

import java.util.concurrent.atomic.AtomicBoolean;

public class GoogleApiLocationDataStore extends BaseLocationDataStore
    implements GoogleApiClient.ConnectionCallbacks
    , GoogleApiClient.OnConnectionFailedListener
    , com.google.android.gms.location.LocationListener
{
    
    /**
     * Null until a context and location permission let createClient build it, and set back to null
     * by disconnectTask.
     */
    public GoogleApiClient googleApiClient;
    public PermissionsManager permissionsManager;
    public Context context;
    public FusedLocationProviderApi fusedLocationApi;
    public SettingsApi settingsApi;
    public GoogleApiClient.Builder clientBuilder;
    /**
     * True from scheduleDisconnect until disconnectTask runs or cancelScheduledDisconnect clears
     * it; while true, further scheduleDisconnect calls post nothing.
     */
    public AtomicBoolean removalPending = new AtomicBoolean(false);
    /**
     * The handler the pending disconnect was posted with; only it can remove that post.
     */
    public Handler disconnectHandler;
    
    public LocationDeviceSettings deviceSettings;
    public static GoogleApiLocationDataStore getInstance() {
        return GoogleApiLocationDataStore.InstanceHolder.instance;
    }
    public static final class InstanceHolder {
        public static final GoogleApiLocationDataStore instance;
        
        static {
            // Built on first use of the holder from RaltaTiaNdcSdk.context; if that context is
            // null then, createClient returns null and notifyOrConnect builds the client later.
            instance = new GoogleApiLocationDataStore(RaltaTiaNdcSdk.context,
            PreferenceManager.InstanceHolder.instance,
            ConfigManager.getInstance().getConfig(),
            new GoogleApiClient.Builder(RaltaTiaNdcSdk.context),
            new LocationDeviceSettings(RaltaTiaNdcSdk.context),
            PermissionsManager.SingletonHolder.instance,
            LocationServices.FusedLocationApi,
            LocationServices.SettingsApi);
        }
    }
    /**
     * Builds the client at once, so with no context or no location permission the client stays
     * null until notifyOrConnect() retries.
     */
    public GoogleApiLocationDataStore(Context context,
    PreferenceManager prefs,
    Config config,
    GoogleApiClient.Builder clientBuilder,
    LocationDeviceSettings deviceSettings,
    PermissionsManager permissionsManager,
    FusedLocationProviderApi fusedLocationProviderApi,
    SettingsApi settingsApi) {
        super(config, prefs);
        this.context = context;
        this.clientBuilder = clientBuilder;
        this.deviceSettings = deviceSettings;
        this.permissionsManager = permissionsManager;
        this.fusedLocationApi = fusedLocationProviderApi;
        this.settingsApi = settingsApi;
        googleApiClient = createClient();
        if (googleApiClient != null) {
            connectClient(googleApiClient);
        }
    }
    /**
     * If already connected, reruns the settings check and location fetch; if connecting, does
     * nothing because onConnected will run them; otherwise starts the connection.
     */
    public final void connectClient(@NonNull GoogleApiClient googleApiClient) {
        if (googleApiClient.isConnected()) {
            updateBalancedPowerLocationEnabled();
        } else if (!googleApiClient.isConnecting()) {
            googleApiClient.connect();
        }
    }
    
    /**
     * @param locationDataStoreListener: a listener that is interested in receiving updates
     * from this location data store.
     */
    @Override
    public synchronized void addListener(@NonNull LocationDataStoreListener locationDataStoreListener) {
        // Cancelled first so a disconnect posted by an earlier removal cannot tear down the client
        // this listener is about to use.
        cancelScheduledDisconnect();
        // Duplicates are kept out, so one removeListener call fully unregisters a listener.
        if (!listeners.contains(locationDataStoreListener)) {
            listeners.add(locationDataStoreListener);
        }
        notifyOrConnect();
    }
    
    /**
     * @param locationDataStoreListener: a listener that no longer needs to be notified about
     * location changes.
     */
    @Override
    public synchronized void removeListener(@NonNull LocationDataStoreListener locationDataStoreListener) {
        listeners.remove(locationDataStoreListener);
        // Only the last listener leaving schedules a disconnect; the delay lets a listener added
        // soon after reuse the live connection.
        if (listeners.isEmpty()) {
            scheduleDisconnect();
        }
        
    }
    
    @Override
    @Expose
    public TimeFixedLocation getLocation() {
        // May be null or older than the max age; callers test it with
        // LocationUtils.isRecentLocation.
        return lastLocation;
    }
    
    /**
     * Creates the GoogleApiClient.
     *
     * @return the GoogleApiClient, or null without a context or location permission.
     */
    @VisibleForTesting
    public GoogleApiClient createClient() {
        if (context == null) {
            return null;
        }
        if (!permissionsManager.hasLocationPermission()) {
            return null;
        }
        
        // The handler thread must run before the builder below asks for its looper.
        startHandlerThread();
        cancelScheduledDisconnect();
        
        return clientBuilder
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .setHandler(new Handler(handlerThread
                                        .getLooper()))
            .build();
    }
    
    public Runnable disconnectTask = new Runnable() {
        @Override
        public void run() {
            // Cleared first so a later removal can schedule another disconnect.
            removalPending.set(false);
            // Rechecked because the task runs 5000 ms after posting and listeners can change
            // meanwhile.
            if (listeners.isEmpty()) {
                if (googleApiClient != null
                    && (googleApiClient.isConnected() || googleApiClient.isConnecting())) {
                    // Updates are removed before disconnecting, while the client can still carry
                    // the request.
                    fusedLocationApi.removeLocationUpdates(googleApiClient, GoogleApiLocationDataStore.this);
                    googleApiClient.disconnect();
                }
                // The handler thread is stopped only when no listener is left. The client's
                // callbacks ran on it, so the next listener builds a new client.
                stopHandlerThread();
                googleApiClient = null;
            }
        }
    };
    
    
    @VisibleForTesting
    public void cancelScheduledDisconnect() {
        // Cleared even when no handler exists, so the next scheduleDisconnect is free to post.
        removalPending.set(false);
        if (disconnectHandler != null) {
            // removeCallbacks only removes posts made through this handler, which is why
            // scheduleDisconnect stores the handler it posts with.
            disconnectHandler.removeCallbacks(disconnectTask);
        }
    }
    
    @VisibleForTesting
    public void updateBalancedPowerLocationEnabled() {
        if (!permissionsManager.hasLocationPermission()) {
            return;
        }
        // The settings status is stored in locationSettings before any location is used, so
        // isAvailable reflects the latest check.
        settingsApi.checkLocationSettings(googleApiClient, buildSettingsRequest(permissionsManager))
            .setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
                    Status status = locationSettingsResult.getStatus();
                    locationSettings.setStatus(status);
                    // Permission is checked again because it can be revoked while the settings
                    // check is pending.
                    if (permissionsManager.hasLocationPermission()) {
                        // Use a recent last known location if there is one, otherwise request updates.
                        Location lastKnownLocation = fusedLocationApi.getLastLocation(googleApiClient);
                        TimeFixedLocation location = null;
                        if (lastKnownLocation != null) {
                            TimeFixedLocation candidate = new TimeFixedLocation(lastKnownLocation);
                            // A last-known fix older than config.getLocationMaxAge() is dropped,
                            // leaving location null so updates are requested instead.
                            if (LocationUtils.isRecentLocation(candidate, config.getLocationMaxAge())) {
                                location = candidate;
                            }
                        }
                        if (location != null) {
                            onLocationUpdate(location);
                        } else if (permissionsManager.hasLocationPermission()) {
                            // The client can be cleared by disconnectTask or lose its connection
                            // while the check is pending; then nothing is requested and the next
                            // addListener reconnects.
                            if (googleApiClient == null || !googleApiClient.isConnected()) {
                                // No client to request updates from.
                            } else {
                                fusedLocationApi.requestLocationUpdates(googleApiClient,
                                    buildLocationRequest(permissionsManager), GoogleApiLocationDataStore.this);
                            }
                        }
                    }
                }
            });
    }
    
    /**
     * Notifies the listeners if a recent location is cached, otherwise
     * connects the GoogleApiClient, creating it first if needed.
     */
    @VisibleForTesting
    public void notifyOrConnect() {
        // A recent cached fix serves listeners without touching the client.
        if (LocationUtils.isRecentLocation(lastLocation, config.getLocationMaxAge())) {
            notifyListeners();
        } else {
            if (googleApiClient == null) {
                googleApiClient = createClient();
                if (googleApiClient == null) {
                    // With no context or permission the listener stays registered and the next
                    // addListener call retries building the client.
                    return;
                }
            }
            connectClient(googleApiClient);
        }
    }
    
    @VisibleForTesting
    public void scheduleDisconnect() {
        // The flag is set on every call, so only the first call while a disconnect is pending
        // posts the task.
        boolean alreadyPending = removalPending.getAndSet(true);
        if (handlerThread != null && handlerThread.getLooper() != null && !alreadyPending) {
            disconnectHandler = new Handler(handlerThread.getLooper());
            disconnectHandler.postDelayed(disconnectTask, 5000L);
        }
    }
    
    @VisibleForTesting
    public void updateLocationEnabledState() {
        // Mirrors the device-wide location switch into locationSettings.
        locationSettings.setLocationEnabled(deviceSettings.isLocationEnabled());
    }
    
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Runs on the handler thread once connect() succeeds; the enabled state is recorded before
        // the settings check.
        updateLocationEnabledState();
        updateBalancedPowerLocationEnabled();
    }
    
    @Override
    public void onConnectionSuspended(int i) {
    }
    
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }
    
    @Override
    public void onLocationChanged(Location location) {
        // Null fixes are ignored so lastLocation is never cleared by a callback.
        if (location == null) {
            return;
        }
        
        TimeFixedLocation timeFixedLocation = new TimeFixedLocation(location);
        onLocationUpdate(timeFixedLocation);
    }
    
    @VisibleForTesting
    public void onLocationUpdate(TimeFixedLocation location) {
        // Stored before notifying, so listeners that call getLocation see the new fix.
        lastLocation = location;
        refreshLocation();
        notifyListeners();
    }
    
    @Override
    public boolean isAvailable() {
        return locationSettings.isLocationAvailable();
    }
}
