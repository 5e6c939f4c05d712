/*
 * Cast API call that casts the executing client to zzn and calls its zza with an empty string,
 * passing itself as the result callback.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;

import com.google.android.gms.cast.internal.zzn;
import com.google.android.gms.cast.internal.zzy;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class zzj extends zzy {
    public zzj(Cast.CastApi.zza castApi, GoogleApiClient googleApiClient) {
        super(googleApiClient);
    }

    @Override
    public final void doExecute(Api.AnyClient client) throws RemoteException {
        zza((zzn) client);
    }

    @Override
    public final void zza(zzn castClient) throws RemoteException {
        try {
            // If the client throws IllegalStateException, the call completes with INVALID_REQUEST
            // instead of propagating the exception.
            castClient.zza("", this);
        } catch (IllegalStateException e) {
            zzz(CastStatusCodes.INVALID_REQUEST);
        }
    }
}
