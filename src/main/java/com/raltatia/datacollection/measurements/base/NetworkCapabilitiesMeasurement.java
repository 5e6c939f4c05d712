/*
 * Records, as one result object, which capabilities and transports the active network reports.
 * perform checks the API level, the ConnectivityManager, the network-state permission and the
 * active network in turn. Only when all of these pass does it replace result with the output of
 * convertCapabilities. getSaveable then notifies finish listeners and returns whatever result
 * holds at that moment. That is the initial empty object if perform never got that far. The
 * API-level checks are instance methods so tests can override them.
 */
package com.raltatia.datacollection.measurements.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;
import com.raltatia.datacollection.permissions.PermissionsManager;

public class NetworkCapabilitiesMeasurement extends AbstractFinishListenable implements SingleMeasurement {
    /**
     * Starts as an unpopulated result so getSaveable never returns null. perform replaces it only
     * once an active network is found, so a later run that stops earlier keeps the earlier data.
     */
    public NetworkCapabilitiesMeasurementResult result = new NetworkCapabilitiesMeasurementResult();

    @Override
    public int getMeasurementId() {
        return 0;
    }

    @VisibleForTesting
    public ConnectivityManager getConnectivityManager(@NonNull Context context) {
        return (ConnectivityManager) context.getSystemService(
            Context.CONNECTIVITY_SERVICE);
    }
    @SuppressLint("WrongConstant")
    @RequiresApi(api = Build.VERSION_CODES.M)
    @VisibleForTesting
    public NetworkCapabilitiesMeasurementResult convertCapabilities(NetworkCapabilities networkCapabilities) {

        NetworkCapabilitiesMeasurementResult r = new NetworkCapabilitiesMeasurementResult();
        if (networkCapabilities != null) {
            // Repeats the method's M requirement at run time, so a call on an older device returns
            // the unpopulated result without touching API 23 constants.
            if (isApi23OrLater()) {
                r.setCapabilityCbs(networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CBS));
                r.setCapabilityDun(networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_DUN));
                r.setCapabilityEims(networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_EIMS));
                r.setCapabilityFota(networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_FOTA));
                r.setCapabilityIa(networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_IA));
                r.setCapabilityIms(networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_IMS));
                r.setCapabilityInternet(networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
                r.setCapabilityMms(networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_MMS));
                r.setCapabilityNotMetered(networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
                r.setCapabilityNotRestricted(networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED));
                r.setCapabilityNotVpn(networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN));
                r.setCapabilityRcs(networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_RCS));
                r.setCapabilitySupl(networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_SUPL));
                r.setCapabilityTrusted(networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED));
                r.setCapabilityWifiP2p(networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_WIFI_P2P));
                r.setCapabilityXcap(networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_XCAP));

                r.setTransportBluetooth(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH));
                r.setTransportCellular(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
                r.setTransportEthernet(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
                r.setTransportVpn(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
                r.setTransportWifi(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));

                r.setCapabilityCaptivePortal(networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL));
                r.setCapabilityValidated(networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
            }
            // For example, on API 27 the 23, 26 and 27 blocks run and the 28 block is skipped.
            // Foreground, not-congested, not-roaming and not-suspended then keep their defaults.
            if (isApi26OrLater()) {
                r.setTransportWifiAware(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE));
            }
            if (isApi27OrLater()) {
                r.setTransportLowpan(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN));
            }
            if (isApi28OrLater()) {
                r.setCapabilityForeground(networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND));
                r.setCapabilityNotCongested(networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED));
                r.setCapabilityNotRoaming(networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING));
                r.setCapabilityNotSuspended(networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED));
            }
        }
        return r;
    }


    @Override
    public @Nullable Saveable getSaveable() {
        // Listeners are notified on every call before the result is returned, even when perform
        // set nothing.
        notifyFinished();
        return result;
    }

    @Nullable
    @Override
    public MeasurementManager.MeasurementClass getType() {
        return MeasurementManager.MeasurementClass.NETWORK_CAPABILITIES;
    }

    /**
     * Each level check reads Build.VERSION.SDK_INT directly, and overriding these in tests
     * simulates other API levels.
     */
    @VisibleForTesting
    public boolean isApi23OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
    @VisibleForTesting
    public boolean isApi26OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
    @VisibleForTesting
    public boolean isApi27OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1;
    }
    @VisibleForTesting
    public boolean isApi28OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void perform(MeasurementInstruction instruction) {
        // Below M nothing happens here and result keeps its current value.
        if (isApi23OrLater()) {
            ConnectivityManager connectivityManager = getConnectivityManager(RaltaTiaNdcSdk.context);
            if (connectivityManager != null) {
                // Without the network-state permission the connectivity queries are skipped
                // entirely.
                boolean hasPermission = PermissionsManager.SingletonHolder.instance.hasNetworkStatePermission();
                if (hasPermission) {

                    Network n = connectivityManager.getActiveNetwork();
                    if (n != null) {
                        // getNetworkCapabilities can return null for a network that is no longer
                        // known. convertCapabilities turns that into an unpopulated result, which
                        // still replaces the previous one.
                        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(n);
                        result = convertCapabilities(networkCapabilities);
                    }
                }
            }
        }
    }

}
