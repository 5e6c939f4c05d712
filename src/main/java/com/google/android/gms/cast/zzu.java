/*
 * Task-based call that sends a pending intent, the cast device's ID, a session ID and a Bundle
 * holding the configuration int to the zzdo service behind a zzdl client. It completes the task
 * through a zzt callback.
 */
package com.google.android.gms.cast;

import android.app.PendingIntent;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.internal.cast.zzdl;
import com.google.android.gms.internal.cast.zzdo;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class zzu extends TaskApiCall {
    private final int configuration;
    /**
     * Public so the zzt callback, which is given this call object, can reach the owning client.
     */
    public final CastRemoteDisplayClient zzbt;
    private final PendingIntent pendingIntent;
    private final CastDevice castDevice;
    private final String sessionId;

    public zzu(CastRemoteDisplayClient remoteDisplayClient, int configuration, PendingIntent pendingIntent, CastDevice castDevice, String sessionId) {
        super();
        this.zzbt = remoteDisplayClient;
        this.configuration = configuration;
        this.pendingIntent = pendingIntent;
        this.castDevice = castDevice;
        this.sessionId = sessionId;
    }

    @Override
    public final void doExecute(Api.AnyClient client, TaskCompletionSource completionSource) throws RemoteException {
        // The client passed in must be a zzdl, and its service must be a zzdo, or the casts throw
        // ClassCastException.
        zzdl displayClient = (zzdl) client;
        Bundle bundle = new Bundle();
        bundle.putInt("configuration", this.configuration);
        // The zzt callback holds the completion source, this call and the display client, so the
        // task finishes only when the service invokes that callback.
        zzt callback = new zzt(this, completionSource, displayClient);
        ((zzdo) displayClient.getService()).zza(callback, this.pendingIntent, this.castDevice.getDeviceId(), this.sessionId, bundle);
    }
}
