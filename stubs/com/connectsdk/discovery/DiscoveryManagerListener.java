/*
 * Stand-in for ConnectSDK's DiscoveryManagerListener (ConnectSDK is not served by any registry).
 */
package com.connectsdk.discovery;

import com.connectsdk.device.ConnectableDevice;

/**
 * This stub declares only onDeviceAdded, unlike ConnectSDK's listener.
 */
public interface DiscoveryManagerListener {
    void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device);
}
