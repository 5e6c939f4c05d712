package com.cyledex.videocast.utils;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.CastService;
import com.connectsdk.service.DLNAService;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.RokuService;

public class StreamHelper {
    public static final String STREAM_FORMAT_MP4 = "video/mp4";
    public static final String STREAM_FORMAT_FLV = "video/x-flv";
    public static final String STREAM_FORMAT_MKV = "video/mkv";
    public static final String STREAM_FORMAT_MPEGTS = "video/mpeg-ts";

    public static String getPreferredDeviceType(ConnectableDevice androidTVDevice) {
        String preferredDeviceType = "Chromecast";
        DeviceService deviceService = (CastService) androidTVDevice.getServiceByName("Chromecast");
        if (deviceService == null || !deviceService.isConnected()) {
            deviceService = (RokuService) androidTVDevice.getServiceByName("Roku");
            if (deviceService != null && deviceService.isConnected()) {
                preferredDeviceType = "Roku";
            } else {
                deviceService = (DLNAService) androidTVDevice.getServiceByName("DLNA");
                if (deviceService != null && deviceService.isConnected()) {
                }
                preferredDeviceType = "DLNA";
            }
        }
        return preferredDeviceType;
    }
}
