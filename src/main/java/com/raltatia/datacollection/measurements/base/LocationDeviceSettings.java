/*
 * Reports whether location is switched on in the device settings, reading the secure setting that
 * fits the API level and treating a null context or an unreadable setting as off.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

public class LocationDeviceSettings {
    
    public Context context;
    
    public LocationDeviceSettings(Context context) {
        this.context = context;
    }
    
    public boolean isLocationEnabled() {
        
        if (context == null) {
            return false;
        }
        
        // From KitKat on, any LOCATION_MODE other than LOCATION_MODE_OFF counts as enabled,
        // whatever accuracy mode is chosen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                int locationMode = Settings.Secure.getInt(context.getContentResolver(),
                                                          Settings.Secure.LOCATION_MODE);
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                // A missing setting is reported as disabled rather than thrown.
                return false;
            }
        }
        try {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(),
                                                                 Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // Before KitKat, location counts as enabled when the allowed-providers string is
            // non-null and non-empty.
            return !TextUtils.isEmpty(locationProviders);
        } catch (Exception e) {
            return false;
        }
    }
}
