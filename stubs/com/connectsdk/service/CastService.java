/*
 * Stand-in for ConnectSDK's CastService (ConnectSDK is not served by any registry): a
 * DeviceService under the name "Chromecast".
 */
package com.connectsdk.service;

public class CastService extends DeviceService {

    public static final String ID = "Chromecast";

    public CastService() {
        super(ID);
    }
}
