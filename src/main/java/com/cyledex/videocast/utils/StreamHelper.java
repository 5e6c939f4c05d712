/*
 * Picks the casting service name for a device, in order of preference: a connected "Chromecast"
 * service first, then a connected "Roku" service, and otherwise "DLNA".
 */
package com.cyledex.videocast.utils;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;

public class StreamHelper {
    public static final String STREAM_FORMAT_MP4 = "video/mp4";
    public static final String STREAM_FORMAT_FLV = "video/x-flv";
    public static final String STREAM_FORMAT_MKV = "video/mkv";
    public static final String STREAM_FORMAT_MPEGTS = "video/mpeg-ts";

    public static String getPreferredDeviceType(ConnectableDevice androidTVDevice) {
        String preferredDeviceType = "Chromecast";
        DeviceService deviceService = androidTVDevice.getServiceByName("Chromecast");
        // Chromecast wins only when that service exists and is connected; otherwise the other
        // services are tried.
        if (deviceService == null || !deviceService.isConnected()) {
            deviceService = androidTVDevice.getServiceByName("Roku");
            if (deviceService != null && deviceService.isConnected()) {
                preferredDeviceType = "Roku";
            } else {
                deviceService = androidTVDevice.getServiceByName("DLNA");
                if (deviceService != null && deviceService.isConnected()) {
                }
                // Set whenever Roku is missing or not connected, whether or not a DLNA service
                // exists or is connected; the DLNA lookup does not change the result.
                preferredDeviceType = "DLNA";
            }
        }
        return preferredDeviceType;
    }
}
