package com.raltatia.datacollection.utils;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.RaltaTiaNdcSdk;

/**
 * Registers and unregisters receivers against the SDK's application context, so the context stored
 * in RaltaTiaNdcSdk.appContext must be set first.
 */
public class BroadcastReceiverUtils {

  /**
   * Each given action string is added to one filter; with no strings the filter has no actions.
   */
  public static void register(BroadcastReceiver broadcastReceiver,
      @NonNull String... signalReceiverConstants) {
    IntentFilter chargerBroadcastIntentFilter = new IntentFilter();

    for (String signalReceiverConstant : signalReceiverConstants) {
      chargerBroadcastIntentFilter.addAction(signalReceiverConstant);
    }
    RaltaTiaNdcSdk.appContext
        .registerReceiver(broadcastReceiver, chargerBroadcastIntentFilter);
  }

  /**
   * Must receive the same receiver instance that was registered; the platform throws
   * IllegalArgumentException for one that is not registered.
   */
  public static void unregister(@NonNull BroadcastReceiver broadcastReceiver) {
    RaltaTiaNdcSdk.appContext.unregisterReceiver(broadcastReceiver);
  }
}
