package com.teltetix.aoa.device;

import android.content.Context;
import android.hardware.usb.UsbAccessory;

import com.teltetix.aoa.api.DeviceState;
import com.teltetix.aoa.api.jrpc.AccessoryClient;
import com.teltetix.aoa.api.jrpc.Client;
import com.teltetix.aoa.api.jrpc.FakeClient;

/**
 * Keeps the one connected client to the USB display, the accessory's answer to the handshake and
 * the mirror state. Calls made with no client are ignored.
 */
public class DeviceControllerManager {

    private static DeviceControllerManager sInstance;

    private Client mClient;
    private AccessoryInfo mAccessoryInfo;
    private DeviceState mState = DeviceState.IDLE;

    public static synchronized DeviceControllerManager getInstance() {
        if (sInstance == null) {
            sInstance = new DeviceControllerManager();
        }
        return sInstance;
    }

    public synchronized Client createClient(Context context, Client.ConfigListener configListener, UsbAccessory accessory) {
        return connect(new AccessoryClient(context, configListener, accessory));
    }

    /**
     * A client over TCP to a stand-in display, for the test action.
     */
    public synchronized Client createFakeClient(Context context, Client.ConfigListener configListener) {
        return connect(new FakeClient(context, configListener));
    }

    private Client connect(Client client) {
        mClient = client;
        client.connect();
        return client;
    }

    public synchronized void releaseClient() {
        if (mClient != null) {
            mClient.disconnect();
            mClient = null;
        }
    }

    public synchronized boolean isVideoFormatSent() {
        return mClient != null && mClient.isVideoFormatSent();
    }

    public synchronized void enqueueH264Data(byte[] data) {
        if (mClient != null) {
            mClient.enqueueH264Data(data);
        }
    }

    public synchronized void dequeueH264Data() {
        if (mClient != null) {
            mClient.dequeueH264Data();
        }
    }

    public synchronized void sendVideoFormatToServer() {
        if (mClient != null) {
            mClient.sendVideoFormatToServer();
        }
    }

    /**
     * Marks the video format as not sent, so frames are queued until it is sent again.
     */
    public synchronized void resetVideoFormat() {
        if (mClient != null) {
            mClient.setIsVideoFormatSent(false);
        }
    }

    public synchronized DeviceState getState() {
        return mState;
    }

    public synchronized void setState(DeviceState state) {
        mState = state;
    }

    public synchronized AccessoryInfo getAccessoryInfo() {
        return mAccessoryInfo;
    }

    public synchronized void setAccessoryInfo(AccessoryInfo accessoryInfo) {
        mAccessoryInfo = accessoryInfo;
    }
}
