/*
 * Stand-in for ConnectSDK's DiscoveryManager (ConnectSDK is not served by any registry). No
 * network is searched: the TVs found are the ones the setting connectsdk.devices names, as
 * "Friendly name:Service" pairs separated by commas (Service is Chromecast, Roku or DLNA); by
 * default one Chromecast on this machine; an empty setting finds no TV. Each start reports
 * them all to the listeners, on the main thread.
 */
package com.connectsdk.discovery;

import android.os.Handler;
import android.os.Looper;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.CastService;
import com.connectsdk.service.DLNAService;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.RokuService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DiscoveryManager {

    private static DiscoveryManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<DiscoveryManagerListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, ConnectableDevice> devices = new LinkedHashMap<>();

    /**
     * This stub creates the manager on first use, unlike ConnectSDK, which throws until
     * DiscoveryManager.init has been called.
     */
    public static synchronized DiscoveryManager getInstance() {
        if (instance == null) {
            instance = new DiscoveryManager();
        }
        return instance;
    }

    public void addListener(DiscoveryManagerListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DiscoveryManagerListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        for (String entry : System.getProperty("connectsdk.devices", "Living Room TV:Chromecast").split(",")) {
            if (entry.trim().isEmpty()) {
                continue;
            }
            int colon = entry.lastIndexOf(':');
            String name = entry.substring(0, colon).trim();
            String serviceName = entry.substring(colon + 1).trim();
            String key = name + ":" + serviceName;
            if (!devices.containsKey(key)) {
                devices.put(key, new ConnectableDevice(name, createService(serviceName)));
            }
            final ConnectableDevice device = devices.get(key);
            handler.post(() -> {
                for (DiscoveryManagerListener listener : listeners) {
                    listener.onDeviceAdded(this, device);
                }
            });
        }
    }

    private static DeviceService createService(String serviceName) {
        switch (serviceName) {
            case RokuService.ID:
                return new RokuService();
            case DLNAService.ID:
                return new DLNAService();
            case CastService.ID:
                return new CastService();
            default:
                throw new IllegalArgumentException("unknown service " + serviceName);
        }
    }
}
