/*
 * Reacts to a call-ended broadcast by storing the disconnect cause and message on the shared
 * call-parameters result, then dispatching CALL_ENDED. Registration does not register this object
 * itself. Instead it starts and stops PhoneStateReceiver, which PhoneCallStartedReceiver drives
 * too.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;
import android.os.Build;

import androidx.annotation.Nullable;

import com.raltatia.datacollection.measurements.base.CallParametersMeasurementResult;
import com.raltatia.datacollection.routines.RoutineService;
import com.raltatia.datacollection.schedules.EventMonitor;
import com.raltatia.datacollection.schedules.HasManifestReceiver;
import com.raltatia.datacollection.schedules.ScheduleManager;

public class PhoneCallEndedReceiver extends SdkBroadcastReceiver
        implements EventMonitor, HasManifestReceiver {

    public static final class InstanceHolder {
        public static final PhoneCallEndedReceiver instance =
                new PhoneCallEndedReceiver();
    }

    public PhoneCallEndedReceiver() { }

    public static PhoneCallEndedReceiver getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public String getName() {
        return "PhoneCallEndedReceiver";
    }

    @Override
    public void handleIntent(@Nullable final Intent intent) {
        // Both stay null below API 21 or when the intent is null, and they are still passed to
        // setError.
        String cause = null;
        String error = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                intent != null) {
            cause = intent.getStringExtra(
                    "android.telecom.extra.CALL_DISCONNECT_CAUSE");
            error = intent.getStringExtra(
                    "android.telecom.extra.CALL_DISCONNECT_MESSAGE");
        }

        // Set before the dispatch below, so the result already holds this call's values when the
        // event is handed on.
        CallParametersMeasurementResult.getInstance().setError(cause, error);

        RoutineService.dispatchEvent(ScheduleManager.Event.CALL_ENDED);
    }

    @Override
    public void register() {
        // Reached at most once per start, because the base class's registered flag must first
        // change from false to true.
        PhoneStateReceiver.getInstance().startMonitoring();
    }

    @Override
    public void unregister() {
        PhoneStateReceiver.getInstance().stopMonitoring();
    }

}
