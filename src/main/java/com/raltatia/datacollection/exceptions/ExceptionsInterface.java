/*
 * Read-only accessors for the loaded secret values, also Resettable; the key, salt and secret may
 * be null.
 */
package com.raltatia.datacollection.exceptions;

import androidx.annotation.Nullable;

import com.raltatia.datacollection.configurations.Resettable;

public interface ExceptionsInterface extends Resettable {

    @Nullable
    String getKey();

    @Nullable
    String getSalt();

    String getRegion();

    @Nullable
    String getSecret();

    String getEndpoint();

}
