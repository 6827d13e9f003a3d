/*
 * initBtAudioControl has to run first: it binds the A2DP profile proxy, keeps it in a field and
 * passes both profile callbacks on to the caller's listener. startAudio reads that field; while no
 * proxy is bound, it skips the Bluetooth step and only starts the display's audio.
 */
package com.teltetix.quattropod.apiitem;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.teltetix.androidkit.ezcast.DisplayApi;
import com.teltetix.quattropod.bluetooth.BtInfoItem;
import com.teltetix.utils.Log;

/**
 * A display whose audio goes over Bluetooth A2DP to the dongle's audio device.
 */
public class QuattroDisplayBtApi extends QuattroDisplayApi {

    private static final String TAG = "QuattroDisplayBtApi";

    private final BtInfoItem btInfoItem;
    /**
     * volatile so startAudio sees the latest value that the profile callbacks set or clear.
     */
    private volatile BluetoothA2dp a2dp;

    public QuattroDisplayBtApi(DisplayApi displayApi, BtInfoItem btInfoItem) {
        super(displayApi);
        this.btInfoItem = btInfoItem;
    }

    public void initBtAudioControl(Context context, final BluetoothProfile.ServiceListener listener) {
        // getProfileProxy answers asynchronously through the listener; no proxy exists until
        // onServiceConnected runs.
        BluetoothAdapter.getDefaultAdapter().getProfileProxy(context, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                a2dp = (BluetoothA2dp) proxy;
                listener.onServiceConnected(profile, proxy);
            }

            @Override
            public void onServiceDisconnected(int profile) {
                // Cleared on disconnect, so startAudio does not use a proxy that is no longer
                // bound.
                a2dp = null;
                listener.onServiceDisconnected(profile);
            }
        }, BluetoothProfile.A2DP);
    }

    /**
     * Connects A2DP to the dongle's audio device, then starts the display's audio.
     */
    @Override
    public void startAudio() {
        // Read once into a local, so a disconnect between the null check and the call cannot leave
        // a null in its place.
        BluetoothA2dp proxy = a2dp;
        if (proxy != null) {
            // btInfoItem.addr has to be a valid Bluetooth address; getRemoteDevice throws
            // IllegalArgumentException for a malformed one.
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(btInfoItem.addr);
            try {
                // connect(BluetoothDevice) is hidden from apps' SDK.
                proxy.getClass().getMethod("connect", BluetoothDevice.class).invoke(proxy, device);
            } catch (ReflectiveOperationException e) {
                // A failed reflective call is only logged; the display's audio still starts below.
                Log.e(TAG, "A2DP connect failed", e);
            }
        }
        // Reached in every case, so the start is always handed on to the wrapped display.
        super.startAudio();
    }
}
