package com.raltatia.datacollection.permissions;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.RaltaTiaNdcSdk;

public class PermissionsEvaluatorFactory {
  /**
   * Static and shared by all instances. -1 means unknown. It is overwritten each time the factory
   * is built while the SDK context is set, and otherwise keeps its previous value.
   */
  public static int targetSdk = -1;
  /**
  * Default constructor that inits targetSdk with the app's target SDK version, if the SDK context is set.
  **/
  public PermissionsEvaluatorFactory() {
    Context context = RaltaTiaNdcSdk.context;
    if (context != null) {
      targetSdk = context.getApplicationContext()
          .getApplicationInfo()
          .targetSdkVersion;
    }
  }

  /**
   * Get the {@link PermissionsEvaluator} that matches the SDK version of the App.
   * @return a {@link PermissionsEvaluatorWithPermissionChecker} if the targetSdk is known and &lt;= 22
   * while the current SDK is &gt;= 23. Otherwise returns a {@link PermissionsEvaluatorWithContextCompat}
   */
  @NonNull public PermissionsEvaluator createEvaluator() {
    // Only apps with targetSdk 22 exactly or lower will be affected by runtime permissions

    boolean requiresNewEvaluator = targetSdk != -1 && targetSdk <= Build.VERSION_CODES.LOLLIPOP_MR1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    // This applies only to apps targeting 22 or lower on a device running 23 or later. An unknown
    // target (-1) always gets the ContextCompat evaluator.
    if (requiresNewEvaluator) {
      return new PermissionsEvaluatorWithPermissionChecker();
    } else {
      return new PermissionsEvaluatorWithContextCompat();
    }
  }
}
