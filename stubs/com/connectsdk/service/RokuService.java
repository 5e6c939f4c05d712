/*
 * Stand-in for ConnectSDK's RokuService (ConnectSDK is not served by any registry): a
 * DeviceService under the name "Roku".
 */
package com.connectsdk.service;

public class RokuService extends DeviceService {

    public static final String ID = "Roku";

    public RokuService() {
        super(ID);
    }
}
