/*
 * Stand-in for ConnectSDK's ConnectableDevice (ConnectSDK is not served by any registry): a TV
 * found by discovery, with the one service it speaks.
 */
package com.connectsdk.device;

import com.connectsdk.service.DeviceService;

public class ConnectableDevice {

    private final String friendlyName;
    private final DeviceService service;

    public ConnectableDevice(String friendlyName, DeviceService service) {
        this.friendlyName = friendlyName;
        this.service = service;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public DeviceService getServiceByName(String serviceName) {
        return service.getServiceName().equals(serviceName) ? service : null;
    }

    public <T> T getCapability(Class<T> capability) {
        return capability.isInstance(service) ? capability.cast(service) : null;
    }

    /**
     * Here connecting only sets the flag; ConnectSDK connects each service not yet connected.
     */
    public void connect() {
        service.setConnected(true);
    }

    public void disconnect() {
        service.setConnected(false);
    }
}
