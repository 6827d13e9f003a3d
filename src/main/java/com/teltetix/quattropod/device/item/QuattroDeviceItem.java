/*
 * Wraps the DeviceInfo that an SDK search returned, and labels it by that DeviceInfo's name. The
 * static form lets callers that hold only a DeviceInfo get the same label.
 */
package com.teltetix.quattropod.device.item;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.device.item.DeviceItem;

/**
 * A dongle found by the SDK's search.
 */
public class QuattroDeviceItem implements DeviceItem {
    private final DeviceInfo deviceInfo;

    public QuattroDeviceItem(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public static String getDeviceSSID(DeviceInfo deviceInfo) {
        return deviceInfo.getName();
    }

    @Override
    public String getDeviceSSID() {
        return getDeviceSSID(deviceInfo);
    }
}
