/*
 * Gives each receiver guarded start and stop calls, so that register and unregister run only on a
 * real change of the registered flag. Repeated starts or stops do nothing. Each incoming broadcast
 * first prepares the SDK from the received context, and it is handed to handleIntent only when the
 * stored config download time is positive.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.schedules.EventMonitor;
import com.raltatia.datacollection.utils.PreferenceManager;
import com.raltatia.datacollection.utils.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * BroadcastReceiver base class with convenient functions. Subclasses need to define
 * the behaviour and can be registered and deregistered,
 * either in the Manifest or programmatically.
 */
public abstract class SdkBroadcastReceiver extends BroadcastReceiver implements EventMonitor {

    /**
     * Per-instance flag that stays false until the first startMonitoring. Using compareAndSet
     * means two racing starts cannot both call register.
     */
    public AtomicBoolean registered = new AtomicBoolean(false);

    public abstract String getName();
    public abstract void handleIntent(final Intent intent);
    public abstract void register();
    public abstract void unregister();

    /**
     * Register this receiver
     */
    @Override
    public void startMonitoring() {
        if (registered.compareAndSet(false, true)) {
            register();
        }
    }

    @Override
    public void stopMonitoring() {
        // A stop without a matching start finds false here and skips unregister.
        if (registered.compareAndSet(true, false)) {
            unregister();
        }
    }

    @Override
    public void onReceive(@NonNull final Context context, final Intent intent) {
        Utils.initWithContext(context);
        Utils.ensureSdkReady(RaltaTiaNdcSdk.appContext);
        // A stored time of zero or less drops the broadcast without calling handleIntent.
        if (PreferenceManager.InstanceHolder.instance.getConfigDownloadTime() > 0L) {
            handleIntent(intent);
        }
    }
}
