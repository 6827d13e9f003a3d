package com.teltetix.quattropod.device.connect;

import android.content.Context;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.device.connect.DeviceItemConnect;
import com.teltetix.device.item.DeviceItem;
import com.teltetix.quattropod.device.item.QuattroDeviceItem;

public class DeviceConnectFactory {

    /**
     * A dongle's item already holds the DeviceInfo its search found; it fails when the dongle's
     * address can't be resolved.
     */
    public static DeviceItemConnect create(DeviceItem deviceItem) {
        final DeviceInfo deviceInfo = ((QuattroDeviceItem) deviceItem).getDeviceInfo();
        return new DeviceItemConnect() {
            @Override
            public void getDeviceInfo(Context context, OnConnectListener listener) {
                if (deviceInfo.getIpAddress() != null) {
                    listener.onDeviceInfoGet(deviceInfo);
                } else {
                    listener.onDeviceInfoFailed();
                }
            }
        };
    }
}
