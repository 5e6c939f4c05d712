/*
 * Keeps one process-wide instance whose secret fields are filled from the client key stored in
 * preferences. fromPreferences reloads that shared instance on every call and returns it, so all
 * callers see the same object and the latest loaded values. loadSecrets overwrites the fields only
 * when a client key is set and ExceptionsHelper returns secrets; otherwise the values loaded
 * earlier stay in place.
 */
package com.raltatia.datacollection.exceptions;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltatia.datacollection.RaltaTiaSdkSecrets;
import com.raltatia.datacollection.utils.PreferenceManager;

/**
 * Holds the SDK secrets decoded from the stored client key.
 */
@SuppressWarnings("WeakerAccess")
public class Exceptions implements ExceptionsInterface {

    /**
     * All of these fields stay null until a successful load.
     */
    @Nullable
    public String key;
    @Nullable
    public String salt;
    @Nullable
    public String secret;
    @Nullable
    public String token;
    @Nullable
    public String region;
    @Nullable
    public String endpoint;

    /**
     * Returns the shared singleton every time; the public constructor still allows separate,
     * unloaded instances.
     */
    @NonNull
    public static Exceptions fromPreferences(@NonNull PreferenceManager preferenceManager) {
        Exceptions instance = InstanceHolder.instance;
        instance.loadSecrets(preferenceManager);
        return instance;
    }

    @Nullable
    @Override
    public String getKey() {
        return key;
    }

    @Nullable
    @Override
    public String getSalt() {
        return salt;
    }

    @Override
    public String getRegion() {
        return region;
    }

    public String getToken() {
        return token;
    }

    public final void loadSecrets(PreferenceManager preferenceManager) {
        String clientId = preferenceManager.getKeyClientKey();
        // TextUtils.isEmpty treats both null and "" as empty, so with no stored client key nothing
        // changes.
        if (!TextUtils.isEmpty(clientId)) {
            final RaltaTiaSdkSecrets sdkSecrets = ExceptionsHelper.getSecrets(clientId);
            if (sdkSecrets != null) {
                secret = sdkSecrets.getSecret();
                salt = sdkSecrets.getSalt();
                key = sdkSecrets.getKey();
                sdkSecrets.getClientRef();
                token = sdkSecrets.getToken();
                region = sdkSecrets.getRegion();
                endpoint = sdkSecrets.getEndpoint();
            }
        }
    }

    @Nullable
    @Override
    public String getSecret() {
        return secret;
    }

    @Override
    public String getEndpoint() {
        return endpoint;
    }


    public Exceptions() {
    }

    public static final class InstanceHolder {
        public static final Exceptions instance = new Exceptions();
    }
}
