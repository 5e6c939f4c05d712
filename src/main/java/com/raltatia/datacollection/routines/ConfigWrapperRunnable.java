/*
 * Fetches and applies the remote configuration on whatever thread runs it, then hands control to
 * the subclass. run builds a ConfigRepositoryImpl from the stored context and lets
 * RemoteConfigDownloader fetch and apply through it. Only when that succeeds does it switch the
 * data collection service according to the storage permission. onConfigReady is called after every
 * attempt.
 */
package com.raltatia.datacollection.routines;

import android.content.Context;

import com.raltatia.datacollection.DataCollectionServiceSwitcher;
import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.configurations.ConfigManager;
import com.raltatia.datacollection.configurations.ConfigRepositoryImpl;
import com.raltatia.datacollection.configurations.ConfigResponse;
import com.raltatia.datacollection.configurations.NetworkConfigImpl;
import com.raltatia.datacollection.configurations.RemoteConfigDownloader;
import com.raltatia.datacollection.exceptions.Exceptions;
import com.raltatia.datacollection.measurements.invariable.Installation;
import com.raltatia.datacollection.utils.PreferenceManager;
import com.raltatia.datacollection.utils.Utils;

public abstract class ConfigWrapperRunnable implements Runnable {

  public Context context;

  public ConfigWrapperRunnable(Context context) {
    this.context = context;
  }

  @Override
  public void run() {
    ConfigRepositoryImpl configRepository = new ConfigRepositoryImpl(
        context,
        Exceptions.fromPreferences(
            PreferenceManager.InstanceHolder.instance),
        new NetworkConfigImpl(),
        Installation.getInstance());
    ConfigResponse response = RemoteConfigDownloader.SingletonHolder.instance
        .fetchAndApply(
            RaltaTiaNdcSdk.context,
            configRepository,
            ConfigManager.getInstance(),
            PreferenceManager.InstanceHolder.instance);

    if(response.isSuccess()) {
      DataCollectionServiceSwitcher switcher = new DataCollectionServiceSwitcher();
      boolean hasStoragePermission = Utils.hasStoragePermission();
      switcher.switchService(context.getApplicationContext(), hasStoragePermission);
    }

    onConfigReady();
  }

  /**
   * Called at the end of every run, including after an unsuccessful fetch, so implementations
   * cannot assume the service was switched.
   */
  public abstract void onConfigReady();

}
