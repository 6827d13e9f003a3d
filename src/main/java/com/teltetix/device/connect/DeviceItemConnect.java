package com.teltetix.device.connect;

import android.content.Context;

import com.teltetix.androidkit.ezcast.DeviceInfo;

/**
 * Gets the DeviceInfo to connect to for a device item.
 */
public interface DeviceItemConnect {
    interface OnConnectListener {
        void onDeviceInfoGet(DeviceInfo deviceInfo);

        void onDeviceInfoFailed();
    }

    void getDeviceInfo(Context context, OnConnectListener listener);
}
