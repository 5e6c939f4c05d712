/*
 * Task-based call that invokes the zzdo service's single-argument zza on a zzdl client, passing
 * only a zzv callback that wraps the task's completion source.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.internal.cast.zzdl;
import com.google.android.gms.internal.cast.zzdo;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class zzw extends TaskApiCall {
    public final CastRemoteDisplayClient zzbt;

    public zzw(CastRemoteDisplayClient remoteDisplayClient) {
        super();
        this.zzbt = remoteDisplayClient;
    }

    @Override
    public final void doExecute(Api.AnyClient client, TaskCompletionSource completionSource) throws RemoteException {
        zzdl displayClient = (zzdl) client;
        // The task is completed by zzv when the service calls back, not by this method returning.
        zzv callback = new zzv(this, completionSource);
        ((zzdo) displayClient.getService()).zza(callback);
    }
}
