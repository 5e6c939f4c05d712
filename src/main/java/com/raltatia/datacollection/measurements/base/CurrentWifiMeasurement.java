/*
 * Reads the BSSID of the connected Wi-Fi and keeps the last-connection preference in step with it.
 * A valid BSSID that differs from the stored one is saved, and an invalid one clears the stored
 * value. Then a result is built from the Wi-Fi manager. Without Wi-Fi info permission nothing
 * runs, and `result` keeps its previous value or null.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;
import com.raltatia.datacollection.permissions.PermissionsManager;
import com.raltatia.datacollection.utils.PreferenceManager;

public class CurrentWifiMeasurement
        extends AbstractFinishListenable
        implements SingleMeasurement {

    @Nullable
    public CurrentWifiMeasurementResult result;

    @Override
    public int getVersion() {
        return 0;
    }

    @Nullable
    @Override
    public Saveable getSaveable() {
        notifyFinished();
        return result;
    }

    @NonNull
    @Override
    public MeasurementManager.MeasurementClass getType() {
        return MeasurementManager.MeasurementClass.CURRENT_WIFI;
    }

    @Override
    public void perform(final MeasurementInstruction instruction) {
        if (PermissionsManager.SingletonHolder.instance.canAccessWifiInfo()) {
            // The Wi-Fi service is taken from the application context rather than the stored
            // context.
            final WifiManager wifiManager = (WifiManager) RaltaTiaNdcSdk.context
                    .getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            WifiInfo info = null;
            if (wifiManager != null) {
                info = wifiManager.getConnectionInfo();
            }
            final String connectedWifiBssid = info == null ? null : info.getBSSID();
            // A valid BSSID has 17 characters, which is six hex pairs with colons, and is neither
            // the all-zero nor the all-FF address.
            final boolean lastWifiValidityFlag = connectedWifiBssid != null
                    && connectedWifiBssid.length() == 17
                    && !connectedWifiBssid.equals("00:00:00:00:00:00")
                    && !connectedWifiBssid.equals("FF:FF:FF:FF:FF:FF");
            // A valid BSSID is written only when it differs from the stored one. Seeing the same
            // network again causes no write.
            if (lastWifiValidityFlag
                    && !connectedWifiBssid.equals(
                    PreferenceManager.InstanceHolder.instance.getLastWifiConnection())) {
                PreferenceManager.InstanceHolder.instance.setLastWifiConnection(connectedWifiBssid);
            } else if (!lastWifiValidityFlag) {
                // An invalid or missing BSSID resets the stored connection to an empty string.
                PreferenceManager.InstanceHolder.instance.setLastWifiConnection("");
            }
            // The result is built even when the Wi-Fi manager is null.
            result = new CurrentWifiMeasurementResult(wifiManager);
        }
    }
}
