/*
 * Holds two location flags in AtomicBoolean fields that can be read and written across threads.
 * The first records whether a balanced-power settings check passed and the second whether location
 * is enabled. applyStatus derives the first from a Play services settings status, while the second
 * is only set by callers.
 */
package com.raltatia.datacollection.measurements.base;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.raltatia.datacollection.permissions.PermissionsManager;

import java.util.concurrent.atomic.AtomicBoolean;

public class LocationSettings {

    public AtomicBoolean balancePowerEnabled = new AtomicBoolean(false);

    public AtomicBoolean locationEnabled = new AtomicBoolean(false);


    public void applyStatus(Status locationSettingsStatus) {
        // Any status code other than SUCCESS clears the flag, and only SUCCESS sets it.
        if (locationSettingsStatus.getStatusCode() != LocationSettingsStatusCodes.SUCCESS) {
            setBalancePowerEnabled(false);
        } else {
            setBalancePowerEnabled(true);
        }
    }

    public void setBalancePowerEnabled(boolean enabled) {
        this.balancePowerEnabled.set(enabled);
    }

    public boolean getBalancePowerEnabled() {
        return balancePowerEnabled.get();
    }

    public boolean hasPermission(PermissionsManager permissionsManager) {
        return permissionsManager.hasLocationPermission();
    }

    public void setLocationEnabled(boolean enabled) {
        this.locationEnabled.set(enabled);
    }

    public boolean getLocationEnabled() {
        return locationEnabled.get();
    }

    @Override
    public String toString() {
        // AtomicBoolean.toString prints the plain value, giving for example
        // mBalancePowerEnabled=true.
        return "LocationSettings{" +
            "mBalancePowerEnabled=" + balancePowerEnabled +
            ", " + "mLocationEnabled=" + locationEnabled +
            '}';
    }

}
