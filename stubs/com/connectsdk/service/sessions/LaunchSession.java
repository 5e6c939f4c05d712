/*
 * Stand-in for ConnectSDK's LaunchSession (ConnectSDK is not served by any registry): closing it
 * closes the media on the device that launched it.
 */
package com.connectsdk.service.sessions;

import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.listeners.ResponseListener;

public class LaunchSession {

    private final DeviceService service;

    public LaunchSession(DeviceService service) {
        this.service = service;
    }

    /**
     * Stops the media; ConnectSDK's close asks the service to close the launch.
     */
    public void close(ResponseListener<Object> listener) {
        service.stop(listener);
    }
}
