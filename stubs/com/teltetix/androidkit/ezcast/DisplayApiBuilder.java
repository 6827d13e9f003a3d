// Stand-in for the ezcast SDK, which can't be had here: builds the DisplayApi that talks to the
// stand-in dongle (com.teltetix.standin.StandInDongle) the DeviceInfo names; unconnected, its calls do
// nothing.
package com.teltetix.androidkit.ezcast;

import android.os.Handler;
import android.os.Looper;

import com.teltetix.androidkit.ezcast.imp.ezdisplay.SplitScreenInterface;
import com.teltetix.standin.StandInDongle;

import java.io.IOException;

public class DisplayApiBuilder {

    private final DeviceInfo deviceInfo;
    private DisplayApi.DisplayListener displayListener;
    private ConnectionManager connectionManager;

    public DisplayApiBuilder(EzCastSdk sdk, DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public DisplayApiBuilder setDisplayListener(DisplayApi.DisplayListener displayListener) {
        this.displayListener = displayListener;
        return this;
    }

    public DisplayApiBuilder setConnectionManager(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
        return this;
    }

    public Api build() {
        return new Display();
    }

    private class Display implements DisplayApi, SplitScreenInterface {

        private StandInDongle dongle;

        @Override
        public void connect() {
            dongle = StandInDongle.find(deviceInfo);
            if (dongle != null) {
                dongle.attach(this, displayListener);
            } else if (connectionManager != null) {
                // Reported later, as a real connection attempt fails after connect returned.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        connectionManager.onConnectionFailed(Display.this, new IOException("No device at " + deviceInfo.getIpAddress()));
                    }
                });
            }
        }

        @Override
        public void disconnect() {
            if (dongle != null) {
                dongle.detach(this);
                dongle = null;
            }
        }

        @Override
        public void startDisplaying() {
            if (dongle != null) {
                dongle.setDisplaying(true);
            }
        }

        @Override
        public void stopDisplaying() {
            if (dongle != null) {
                dongle.setDisplaying(false);
            }
        }

        @Override
        public void startAudio() {
            if (dongle != null) {
                dongle.setAudio(true);
            }
        }

        @Override
        public void stopAudio() {
            if (dongle != null) {
                dongle.setAudio(false);
            }
        }

        @Override
        public void sendH264EncodedScreenData(byte[] data, int width, int height) {
            if (dongle != null) {
                dongle.receiveFrame(data, width, height);
            }
        }

        @Override
        public void resendLastImage() {
            if (dongle != null) {
                dongle.resendLastFrame();
            }
        }

        @Override
        public int getSplitCount() {
            return dongle != null ? dongle.getSplitCount() : 0;
        }
    }
}
