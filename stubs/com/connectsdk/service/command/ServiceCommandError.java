/*
 * Stand-in for ConnectSDK's ServiceCommandError (ConnectSDK is not served by any registry): a
 * device command that failed.
 */
package com.connectsdk.service.command;

/**
 * The payload is dropped here; ConnectSDK's error keeps code and payload.
 */
public class ServiceCommandError extends Exception {

    public ServiceCommandError(int code, String desc, Object payload) {
        super(code + ": " + desc);
    }
}
