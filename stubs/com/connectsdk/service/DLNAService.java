/*
 * Stand-in for ConnectSDK's DLNAService (ConnectSDK is not served by any registry): a
 * DeviceService under the name "DLNA".
 */
package com.connectsdk.service;

public class DLNAService extends DeviceService {

    public static final String ID = "DLNA";

    public DLNAService() {
        super(ID);
    }
}
