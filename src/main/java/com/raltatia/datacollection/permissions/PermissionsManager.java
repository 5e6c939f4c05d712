/*
 * Answers Android permission questions for the SDK by sending every check to one
 * PermissionsEvaluator, chosen once by PermissionsEvaluatorFactory when the manager is built. The
 * has* methods reduce the raw result to a boolean through isGranted, and the location-dependent
 * ones accept either fine or coarse location.
 */
package com.raltatia.datacollection.permissions;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;

public class PermissionsManager {

  @NonNull public final PermissionsEvaluator evaluator;

  public PermissionsManager() {
    evaluator = (new PermissionsEvaluatorFactory()).createEvaluator();
  }

  //region Methods
  public int checkPermission(String permission) {
    return evaluator.checkPermission(permission);
  }

  /**
   * Returns null below Android 10 (API 29), where background location is not a separate runtime
   * permission. Callers must tell this apart from a denied result.
   */
  public Integer checkBackgroundLocation() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      return checkPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }
    return null;
  }

  public boolean hasCoarseLocation() {
    return isGranted(Manifest.permission.ACCESS_COARSE_LOCATION);
  }

  public final boolean isGranted(String permission) {
    return evaluator.checkPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }

  public boolean hasFineLocation() {
    return isGranted(Manifest.permission.ACCESS_FINE_LOCATION);
  }

  public boolean hasAnyLocationPermission() {
    return hasFineLocation() || hasCoarseLocation();
  }

  public boolean hasNetworkStatePermission() {
    return isGranted(Manifest.permission.ACCESS_NETWORK_STATE);
  }

  public boolean canAccessLocation() {
    return hasAnyLocationPermission();
  }

  public boolean hasWifiScanPermission() {
    // Wi-Fi scanning needs CHANGE_WIFI_STATE plus at least one of the two location permissions.
    return isGranted(Manifest.permission.CHANGE_WIFI_STATE) && hasAnyLocationPermission();
  }

  public boolean hasPhoneStatePermission() {
    return isGranted(Manifest.permission.READ_PHONE_STATE);
  }

  public boolean hasStoragePermission() {
    return isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }
  //endregion

  public static final class SingletonHolder {
    /**
     * Built when SingletonHolder is first loaded. If the SDK context is still null then, the
     * factory keeps targetSdk at -1 and the ContextCompat evaluator is used.
     */
    public static final PermissionsManager instance = new PermissionsManager();
  }

}
