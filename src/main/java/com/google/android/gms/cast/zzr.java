/*
 * Builds the zzdk client from CastRemoteDisplayOptions. It packs zzbk into a Bundle under
 * "configuration" and passes zzal and zzbl straight to the zzdk constructor along with the
 * connection callbacks.
 */
package com.google.android.gms.cast;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.internal.cast.zzdk;

public final class zzr extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object options, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener) {
        // The options object must be a CastRemoteDisplayOptions; any other type throws
        // ClassCastException here.
        CastRemoteDisplay.CastRemoteDisplayOptions castRemoteDisplayOptions = (CastRemoteDisplay.CastRemoteDisplayOptions) options;
        Bundle bundle = new Bundle();
        bundle.putInt("configuration", castRemoteDisplayOptions.zzbk);
        return new zzdk(context, looper, clientSettings, castRemoteDisplayOptions.zzal, bundle, castRemoteDisplayOptions.zzbl, connectionCallbacks, onConnectionFailedListener);
    }
}
