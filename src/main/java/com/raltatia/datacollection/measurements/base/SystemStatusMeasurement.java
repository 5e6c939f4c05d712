/*
 * Takes a one-shot snapshot of device idle mode, battery saver mode and whether the app's process
 * is in the foreground. The values are stored in a SystemStatusMeasurementResult. perform fills
 * result and getSaveable hands it out after notifying finish listeners, so perform must run first.
 */
package com.raltatia.datacollection.measurements.base;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import androidx.annotation.Nullable;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;

import java.util.List;

public class SystemStatusMeasurement extends AbstractFinishListenable implements SingleMeasurement {

    public SystemStatusMeasurementResult result;

    @Override
    public int getDelay() {
        return 0;
    }

    @Nullable
    @Override
    public MeasurementManager.MeasurementClass getType() {
        return MeasurementManager.MeasurementClass.SYSTEM_STATUS;
    }

    @Override
    public void perform(MeasurementInstruction instruction) {
        Context context = RaltaTiaNdcSdk.context;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Without a PowerManager no new result is created, so getSaveable returns whatever result
        // held before, or null on a first run.
        if (powerManager == null) {
            return;
        }

        result = new SystemStatusMeasurementResult();

        // Both flags default to false on API levels where the query method does not exist: idle
        // mode needs M, power save mode needs LOLLIPOP.
        boolean isDeviceIdle = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isDeviceIdle = powerManager.isDeviceIdleMode();
        }
        boolean isInPowerSave = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            isInPowerSave = powerManager.isPowerSaveMode();
        }
        result.setDeviceIdle(isDeviceIdle);
        result.setPowerSaveMode(isInPowerSave);

        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfoList =
                activityManager != null ? activityManager.getRunningAppProcesses() : null;

        boolean isRunningInForeground = false;
        if (processInfoList != null) {
            String ourProcessName = context.getPackageName();
            // A process counts only if it is at IMPORTANCE_FOREGROUND and its name equals the
            // package name, which is the app's default process. A null list or no match leaves the
            // flag false.
            for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {
                if (processInfo.importance ==
                        ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                        processInfo.processName.equals(ourProcessName)) {
                    isRunningInForeground = true;
                    break;
                }
            }
        }
        result.setForegroundAppProcess(isRunningInForeground);

    }

    @Nullable
    @Override
    public Saveable getSaveable() {
        // Listeners are notified before the result is returned, on every call.
        notifyFinished();
        return result;
    }
}
