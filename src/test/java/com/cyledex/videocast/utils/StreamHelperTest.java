/*
 * Checks getPreferredDeviceType: a connected Chromecast or Roku device is named for its service,
 * and every other case falls back to DLNA.
 */
package com.cyledex.videocast.utils;

import static org.junit.Assert.assertEquals;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.CastService;
import com.connectsdk.service.DLNAService;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.RokuService;

import org.junit.Test;

public class StreamHelperTest {

    /**
     * The friendly name is fixed, so only the service and the connection state vary between cases.
     */
    private static ConnectableDevice device(DeviceService service, boolean connected) {
        ConnectableDevice device = new ConnectableDevice("TV", service);
        if (connected) {
            // Connecting marks the device's service as connected, which is the state the
            // preference depends on.
            device.connect();
        }
        return device;
    }

    @Test
    public void prefersAConnectedChromecastThenRokuElseDlna() {
        assertEquals("Chromecast", StreamHelper.getPreferredDeviceType(device(new CastService(), true)));
        assertEquals("Roku", StreamHelper.getPreferredDeviceType(device(new RokuService(), true)));
        assertEquals("DLNA", StreamHelper.getPreferredDeviceType(device(new DLNAService(), true)));
        // A Chromecast that is not connected is not preferred, so it falls back to DLNA.
        assertEquals("DLNA", StreamHelper.getPreferredDeviceType(device(new CastService(), false)));
        // The same holds for an unconnected Roku, which also gives DLNA.
        assertEquals("DLNA", StreamHelper.getPreferredDeviceType(device(new RokuService(), false)));
    }
}
