package com.teltetix.device.item;

/**
 * A device found by a search, as the device list shows it.
 */
public interface DeviceItem {
    String getDeviceSSID();
}
