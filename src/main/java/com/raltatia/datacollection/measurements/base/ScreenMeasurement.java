/*
 * Takes a one-shot reading of whether the screen is on and whether the keyguard is showing, and
 * hands it out as a Saveable. perform must run before getSaveable, which marks the measurement
 * finished and then returns the result that perform built; each perform replaces the previous
 * result object.
 */
package com.raltatia.datacollection.measurements.base;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;

public class ScreenMeasurement extends AbstractFinishListenable implements SingleMeasurement {

    public ScreenMeasurementResult result;

    @Override
    public void perform(@NonNull MeasurementInstruction type) {
        PowerManager pm = (PowerManager) RaltaTiaNdcSdk.appContext.getSystemService(Context.POWER_SERVICE);
        // If the power service is missing, perform returns before creating a result, so result
        // keeps whatever an earlier call left, or null if none ran.
        if (pm == null) {
            return;
        }

        result = new ScreenMeasurementResult();

        // Below API 20 only isScreenOn exists, so the check falls back to it there and uses
        // isInteractive from API 20 on.
        boolean isScreenInteractive = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH ? pm.isScreenOn() : pm.isInteractive();
        result.setScreenOn(isScreenInteractive);

        KeyguardManager km = (KeyguardManager) RaltaTiaNdcSdk.appContext.getSystemService(Context.KEYGUARD_SERVICE);
        // Without a keyguard service, screenLocked stays null and is saved as null.
        if (km != null) {
            result.setScreenLocked(km.inKeyguardRestrictedInputMode());
        }
    }

    @Override
    public Saveable getSaveable() {
        notifyFinished();
        return result;
    }

    @Override
    @NonNull
    public MeasurementManager.MeasurementClass getType() {
        return MeasurementManager.MeasurementClass.SCREEN_ON_OFF;
    }

    @Override
    public int getIndex() {
        return 0;
    }
}
