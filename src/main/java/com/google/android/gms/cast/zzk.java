/*
 * Cast API call that, when executed, casts the client to zzn and calls its zzb, passing itself as
 * the result callback.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;

import com.google.android.gms.cast.internal.zzn;
import com.google.android.gms.cast.internal.zzy;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class zzk extends zzy {
    public zzk(Cast.CastApi.zza castApi, GoogleApiClient googleApiClient) {
        super(googleApiClient);
    }

    @Override
    public final void doExecute(Api.AnyClient client) throws RemoteException {
        zza((zzn) client);
    }

    @Override
    public final void zza(zzn castClient) throws RemoteException {
        try {
            // An IllegalStateException from the client is turned into an INVALID_REQUEST status
            // through zzz rather than thrown to the caller.
            castClient.zzb(this);
        } catch (IllegalStateException e) {
            zzz(CastStatusCodes.INVALID_REQUEST);
        }
    }
}
