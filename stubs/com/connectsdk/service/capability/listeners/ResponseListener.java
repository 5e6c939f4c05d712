/*
 * Stand-in for ConnectSDK's ResponseListener (ConnectSDK is not served by any registry).
 */
package com.connectsdk.service.capability.listeners;

import com.connectsdk.service.command.ServiceCommandError;

public interface ResponseListener<T> {
    void onSuccess(T object);

    void onError(ServiceCommandError error);
}
