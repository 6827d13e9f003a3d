/*
 * Collects the devices that the SDK search reports for SEARCH_TIME_MS, 3000 ms, then a runnable on
 * the main thread copies the list and passes the copy to the listener. The list is locked on its
 * own monitor, so discovery callbacks can keep adding while the copy is taken. A listener must be
 * set before the delay runs out, because timeUp calls it directly.
 */
package com.teltetix.quattropod.tool;

import android.os.Handler;
import android.os.Looper;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.EzCastSdk;
import com.teltetix.device.item.DeviceItem;
import com.teltetix.quattropod.device.item.QuattroDeviceItem;

import java.util.ArrayList;

/**
 * Searches through the SDK for a fixed time, then hands the devices found to the listener on the
 * main thread. cancel() ends the search without a result.
 */
public class DevicesGetWithinTime {
    public static final long SEARCH_TIME_MS = 3000;

    public interface DeviceGetListener {
        void result(ArrayList<DeviceItem> deviceItems);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Never cleared: a second start adds to what the first search found, and a device reported
     * twice appears twice.
     */
    private final ArrayList<DeviceItem> deviceItems = new ArrayList<>();
    private DeviceGetListener listener;
    private final Runnable timeUp = new Runnable() {
        @Override
        public void run() {
            ArrayList<DeviceItem> found;
            synchronized (deviceItems) {
                // A copy is handed out, so later discoveries cannot change the list the listener
                // holds.
                found = new ArrayList<>(deviceItems);
            }
            listener.result(found);
        }
    };

    public void setListener(DeviceGetListener listener) {
        this.listener = listener;
    }

    public void start() {
        EzCastSdk.getSharedSdk().searchDevices(new EzCastSdk.DeviceSearchListener() {
            @Override
            public void onDeviceFound(DeviceInfo deviceInfo) {
                synchronized (deviceItems) {
                    deviceItems.add(new QuattroDeviceItem(deviceInfo));
                }
            }
        });
        handler.postDelayed(timeUp, SEARCH_TIME_MS);
    }

    /**
     * Removes only the pending delivery, so the listener is not called; after the result has been
     * delivered it does nothing.
     */
    public void cancel() {
        handler.removeCallbacks(timeUp);
    }
}
