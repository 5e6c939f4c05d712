/*
 * Cast API call that forwards a stored session ID to the zzn client's zza, using itself as the
 * callback. Null or empty IDs are rejected locally before any client call.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;
import android.text.TextUtils;

import com.google.android.gms.cast.internal.zzn;
import com.google.android.gms.cast.internal.zzy;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public final class zzl extends zzy {
    /**
     * Supplied at construction and only read in zza; its emptiness is checked at execution time,
     * not in the constructor.
     */
    private final String sessionId;

    public zzl(Cast.CastApi.zza castApi, GoogleApiClient googleApiClient, String sessionId) {
        super(googleApiClient);
        this.sessionId = sessionId;
    }

    @Override
    public final void doExecute(Api.AnyClient client) throws RemoteException {
        zza((zzn) client);
    }

    @Override
    public final void zza(zzn castClient) throws RemoteException {
        // TextUtils.isEmpty is true for both null and "", so either value fails here with status
        // INVALID_REQUEST and the client is never called.
        if (TextUtils.isEmpty(this.sessionId)) {
            setResult(createFailedResult(new Status(CastStatusCodes.INVALID_REQUEST, "IllegalArgument: sessionId cannot be null or empty", null)));
            return;
        }
        try {
            // An IllegalStateException from the client is reported as INVALID_REQUEST via zzz,
            // matching the empty-ID failure code.
            castClient.zza(this.sessionId, this);
        } catch (IllegalStateException e) {
            zzz(CastStatusCodes.INVALID_REQUEST);
        }
    }
}
