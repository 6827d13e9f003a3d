// Stand-in for the ezcast SDK, which can't be had here: what the search tells of one device.
package com.teltetix.androidkit.ezcast;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class DeviceInfo implements Parcelable {

    private final String name;
    private final String ipAddress;
    private final int hostControlPort;
    private final Bundle parameters;

    public DeviceInfo(String name, String ipAddress, int hostControlPort, Bundle parameters) {
        this.name = name;
        this.ipAddress = ipAddress;
        this.hostControlPort = hostControlPort;
        this.parameters = parameters;
    }

    public String getName() {
        return name;
    }

    public InetAddress getIpAddress() {
        try {
            return InetAddress.getByName(ipAddress);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * 0 when the device has no host control.
     */
    public int getHostControlPort() {
        return hostControlPort;
    }

    public String getParameter(String key) {
        return parameters.getString(key);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(ipAddress);
        dest.writeInt(hostControlPort);
        dest.writeBundle(parameters);
    }

    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in.readString(), in.readString(), in.readInt(), in.readBundle(DeviceInfo.class.getClassLoader()));
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };
}
