/*
 * Provides telephony access for a single SIM only. It returns the system TelephonyManager and no
 * subscription objects.
 */
package com.raltatia.datacollection.utils;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class DefaultTelephonyUtils implements TelephonyUtils {

  @Nullable
  @Override
  public TelephonyManager getTelephonyManager(Context context) {
    return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
  }

  @Nullable
  @Override
  public SubscriptionManager getSubscriptionManager(Context context) {
    // Always null here, so callers must handle the absence of subscription data.
    return null;
  }

  @Nullable
  @Override
  public SubscriptionInfo getSubscriptionInfo(Context context, @NonNull TelephonyManager telephonyManager) {
    return null;
  }

  @Override
  public List<TelephonyManager> getTelephonyManagers(Context context) {
    // The list holds at most one manager, and it is empty when the system service lookup returns
    // null.
    ArrayList<TelephonyManager> list = new ArrayList<>();
    TelephonyManager telephonyManager = getTelephonyManager(context);
    if (telephonyManager != null) {
      list.add(telephonyManager);
    }
    return list;
  }
}
