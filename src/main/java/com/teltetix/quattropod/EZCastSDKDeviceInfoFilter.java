package com.teltetix.quattropod;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.EzCastSdk;

/**
 * Passes the SDK's search only the devices the app can connect to: those with a host-control port.
 */
public class EZCastSDKDeviceInfoFilter implements EzCastSdk.DeviceInfoFilter {
    @Override
    public boolean accept(DeviceInfo deviceInfo) {
        return deviceInfo.getHostControlPort() > 0;
    }
}
