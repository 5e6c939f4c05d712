/*
 * Stand-in for ConnectSDK's Util (ConnectSDK is not served by any registry): answers reach their
 * listeners on the main thread, as the library delivers them.
 */
package com.connectsdk.core;

import android.os.Handler;
import android.os.Looper;

import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;

public class Util {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static <T> void postSuccess(final ResponseListener<T> listener, final T object) {
        if (listener != null) {
            MAIN.post(() -> listener.onSuccess(object));
        }
    }

    public static void postError(final ResponseListener<?> listener, final ServiceCommandError error) {
        if (listener != null) {
            MAIN.post(() -> listener.onError(error));
        }
    }
}
