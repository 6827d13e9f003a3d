// Stand-in for the ezcast SDK, which can't be had here. Its search finds the stand-in dongles
// (com.teltetix.standin.StandInDongle) running in this process; key and secret are kept, never
// checked.
package com.teltetix.androidkit.ezcast;

import android.content.Context;

import com.teltetix.standin.StandInDongle;

public class EzCastSdk {

    private static EzCastSdk sharedSdk;

    private final Context context;
    private final String key;
    private final String secret;
    private DeviceInfoFilter filter;
    private boolean initialized;

    public interface InitializationListener {
        void onInitialized(EzCastSdk sdk);

        void onInitializationFailed(Exception error);
    }

    public interface DeviceInfoFilter {
        boolean accept(DeviceInfo deviceInfo);
    }

    public interface DeviceSearchListener {
        void onDeviceFound(DeviceInfo deviceInfo);
    }

    public EzCastSdk(Context context, String key, String secret) {
        this.context = context;
        this.key = key;
        this.secret = secret;
        sharedSdk = this;
    }

    public static EzCastSdk getSharedSdk() {
        return sharedSdk;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void init(InitializationListener listener, DeviceInfoFilter filter) {
        this.filter = filter;
        initialized = true;
        listener.onInitialized(this);
    }

    /**
     * Reports each running dongle that the filter given to init accepts.
     */
    public void searchDevices(DeviceSearchListener listener) {
        for (StandInDongle dongle : StandInDongle.running()) {
            DeviceInfo deviceInfo = dongle.getDeviceInfo();
            if (filter == null || filter.accept(deviceInfo)) {
                listener.onDeviceFound(deviceInfo);
            }
        }
    }
}
