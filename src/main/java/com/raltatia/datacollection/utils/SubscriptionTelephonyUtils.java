/*
 * Resolves telephony managers and the matching active subscription on multi-SIM devices, on top of
 * DefaultTelephonyUtils. getSubscriptionInfo looks for the active subscription that matches the
 * default TelephonyManager. getTelephonyManagers returns the default manager followed by managers
 * for other active subscriptions that differ from it. Both depend on the phone-state permission
 * check and the SubscriptionManager list. On Q and later they match subscriptions by comparing
 * manager properties in isSameSubscriptionNetwork; before Q they use the SIM serial or the
 * subscriber ID. The SDK level comes from deviceApi.
 */
package com.raltatia.datacollection.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.raltatia.datacollection.DeviceApi;
import com.raltatia.datacollection.permissions.PermissionsManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.N)
public class SubscriptionTelephonyUtils extends DefaultTelephonyUtils {
    /**
     * Gates every lookup that reads subscription or SIM identifiers. Without the permission, both
     * methods return early.
     */
    public final PermissionsManager permissionsManager;
    /**
     * Supplies the SDK level that chooses between the Q-and-later path and the older path.
     */
    public final DeviceApi deviceApi;

    public SubscriptionTelephonyUtils(@NonNull PermissionsManager permissionsManager, DeviceApi deviceApi) {
        this.permissionsManager = permissionsManager;
        this.deviceApi = deviceApi;
    }

    /**
     * Returns null when the manager, permission, SubscriptionManager or list is missing, or when
     * no entry matches. Otherwise it returns the first matching entry in list order.
     */
    @Override
    @SuppressLint({"MissingPermission", "HardwareIds"})
    @Nullable
    public SubscriptionInfo getSubscriptionInfo(Context context, @NonNull TelephonyManager defaultTelephonyManager) {
        if (defaultTelephonyManager == null) {
            return null;
        } else {
            boolean hasReadPhonePermissionGranted = permissionsManager.hasPhoneStatePermission();
            if (!hasReadPhonePermissionGranted) {
                return null;
            } else {
                SubscriptionManager subscriptionManager = this.getSubscriptionManager(context);
                if (subscriptionManager == null) {
                    return null;
                } else {
                    List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                    if (subscriptionInfoList == null) {
                        return null;
                    } else {
                        Iterator<SubscriptionInfo> iterator = subscriptionInfoList.iterator();

                        // The inner do-while skips entries until one yields a per-subscription
                        // manager. A failed comparison returns to the outer loops to try the next
                        // entry, and an exhausted iterator ends the search with null.
                        while(true) {
                            while(true) {
                                TelephonyManager subscriptionTelephonyManager;
                                SubscriptionInfo subscriptionInfo;
                                do {
                                    if (!iterator.hasNext()) {
                                        return null;
                                    }

                                    subscriptionInfo = iterator.next();
                                    // On Q and later, a manager bound to the entry's subscription
                                    // ID is compared with the default one. With two SIMs, the
                                    // entry whose operator, country and network states equal the
                                    // default's is returned.
                                    if (this.deviceApi.getSdkVersion() >= Build.VERSION_CODES.Q) {
                                        subscriptionTelephonyManager = subscriptionInfo != null ? defaultTelephonyManager.createForSubscriptionId(subscriptionInfo.getSubscriptionId()) : null;
                                    } else {
                                        // Before Q, the default SIM serial is compared with the
                                        // entry's ICC ID; a null serial matches nothing.
                                        String subscriberId = defaultTelephonyManager.getSimSerialNumber();
                                        if (subscriberId != null && subscriberId.equals(subscriptionInfo.getIccId())) {
                                            return subscriptionInfo;
                                        }
                                        // Leaving the manager null makes the do-while move on, so
                                        // below Q isSameSubscriptionNetwork is not reached.
                                        subscriptionTelephonyManager = null;
                                    }
                                } while(subscriptionTelephonyManager == null);
                                if (this.isSameSubscriptionNetwork(defaultTelephonyManager, subscriptionTelephonyManager)) {
                                    return subscriptionInfo;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The default manager always comes first, so the list is empty only when getTelephonyManager
     * returned null.
     */
    @Override
    @SuppressLint("MissingPermission")
    @NonNull
    public List<TelephonyManager> getTelephonyManagers(@NonNull Context context) {
        TelephonyManager defaultTelephonyManager = this.getTelephonyManager(context);
        if (defaultTelephonyManager == null) {
            return new ArrayList<>();
        } else {
            List<TelephonyManager> telephonyManagers = new ArrayList<>();
            telephonyManagers.add(defaultTelephonyManager);
            boolean hasReadPhonePermissionGranted = this.permissionsManager.hasPhoneStatePermission();
            // Without the permission, only the default manager is returned.
            if (!hasReadPhonePermissionGranted) {
                return telephonyManagers;
            } else {
                String mainSubscriberId = null;
                // Below Q, the default subscriber ID is the comparison key; if it is null or
                // empty, only the default is returned. On Q and later it stays null and is not
                // read.
                if (deviceApi.getSdkVersion() < Build.VERSION_CODES.Q) {
                    mainSubscriberId = defaultTelephonyManager.getSubscriberId();
                    if (mainSubscriberId == null || mainSubscriberId.isEmpty()) {
                        return telephonyManagers;
                    }
                }

                SubscriptionManager subscriptionManager = this.getSubscriptionManager(context);
                if (subscriptionManager == null) {
                    return telephonyManagers;
                } else {
                    List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                    if (subscriptionInfoList == null) {
                        return telephonyManagers;
                    } else if (subscriptionInfoList.isEmpty()) {
                        return telephonyManagers;
                    } else {
                        Iterator<SubscriptionInfo> iterator = subscriptionInfoList.iterator();

                        while(true) {
                            TelephonyManager subscriptionTelephonyManager;
                            SubscriptionInfo subscriptionInfo;
                            do {
                                if (!iterator.hasNext()) {
                                    return telephonyManagers;
                                }

                                subscriptionInfo = iterator.next();
                                // Null entries are skipped. A manager is built for every other
                                // entry, including the default's own subscription, which the
                                // checks below leave out.
                                subscriptionTelephonyManager = subscriptionInfo != null ? defaultTelephonyManager.createForSubscriptionId(subscriptionInfo.getSubscriptionId()) : null;
                            } while(subscriptionTelephonyManager == null);

                            if (this.deviceApi.getSdkVersion() >= Build.VERSION_CODES.Q) {
                                // An entry whose properties match the default counts as the
                                // default SIM and is not added. For example, SIMs A (default) and
                                // B give [default, B].
                                if (!this.isSameSubscriptionNetwork(defaultTelephonyManager, subscriptionTelephonyManager)) {
                                    telephonyManagers.add(subscriptionTelephonyManager);
                                }
                            } else {
                                String iterSubscriberId = subscriptionTelephonyManager.getSubscriberId();
                                // Equal subscriber IDs mark the default SIM. A null
                                // iterSubscriberId counts as different and is added.
                                if (!mainSubscriberId.equals(iterSubscriberId)) {
                                    telephonyManagers.add(subscriptionTelephonyManager);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Compares eleven properties in turn and stops at the first difference. Equality rests on
     * these values alone, so two subscriptions with the same operator and country in identical
     * states compare as the same. String values are read from network1 first, so each must be
     * non-null there.
     */
    @SuppressLint("MissingPermission")
    public boolean isSameSubscriptionNetwork(TelephonyManager network1, TelephonyManager network2) {
        // check all useful properties are same
        if (!network1.getSimCountryIso().equals(network2.getSimCountryIso())) {
            return false;
        } else if (!network1.getSimOperator().equals(network2.getSimOperator())) {
            return false;
        } else if (!network1.getSimOperatorName().equals(network2.getSimOperatorName())) {
            return false;
        } else if (network1.getDataActivity() != network2.getDataActivity()) {
            return false;
        } else if (network1.getSimState() != network2.getSimState()) {
            return false;
        } else if (network1.getDataNetworkType() != network2.getDataNetworkType()) {
            return false;
        } else if (network1.getDataState() != network2.getDataState()) {
            return false;
        } else if (!network1.getNetworkCountryIso().equals(network2.getNetworkCountryIso())) {
            return false;
        } else if (!network1.getNetworkOperator().equals(network2.getNetworkOperator())) {
            return false;
        } else if (network1.getNetworkType() != network2.getNetworkType()) {
            return false;
        } else if (network1.getVoiceNetworkType() != network2.getVoiceNetworkType()) {
            return false;
        }

        return true;
    }

    /**
     * The system service may be null; both callers check for that before use.
     */
    @Override
    public SubscriptionManager getSubscriptionManager(Context context) {
        return (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
    }
}
