// Stand-in for the wireless display receiver (the dongle), which can't be had here. It runs in this
// process on 127.0.0.1 and a free port; the stand-in SDK's search finds the running ones, and the
// DisplayApi and AuthorizationApi built for its DeviceInfo reach it. Tests drive its remote requests.
package com.teltetix.standin;

import android.os.Bundle;

import com.teltetix.androidkit.ezcast.AuthorizationApi;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.DisplayApi;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInDongle {

    private static final String HOST = "127.0.0.1";
    private static final List<StandInDongle> RUNNING = new CopyOnWriteArrayList<>();

    private final String name;
    private final Bundle parameters = new Bundle();
    private ServerSocket server;

    private final Map<DisplayApi, DisplayApi.DisplayListener> displays = new LinkedHashMap<>();
    private boolean displaying;
    private boolean audio;
    private int audioStarts;
    private int frameCount;
    private byte[] lastFrame;
    private int lastWidth, lastHeight;
    private int splitCount = 1, position = 0;
    private boolean denyAuthorization;

    public StandInDongle(String name) {
        this.name = name;
    }

    public static List<StandInDongle> running() {
        return RUNNING;
    }

    /**
     * The running dongle at the DeviceInfo's address and port, or null.
     */
    public static StandInDongle find(DeviceInfo deviceInfo) {
        for (StandInDongle dongle : RUNNING) {
            if (dongle.server.getLocalPort() == deviceInfo.getHostControlPort()
                    && dongle.server.getInetAddress().equals(deviceInfo.getIpAddress())) {
                return dongle;
            }
        }
        return null;
    }

    public void setParameter(String key, String value) {
        parameters.putString(key, value);
    }

    public void start() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName(HOST));
        RUNNING.add(this);
    }

    public void stop() throws IOException {
        RUNNING.remove(this);
        server.close();
    }

    public DeviceInfo getDeviceInfo() {
        return new DeviceInfo(name, HOST, server.getLocalPort(), new Bundle(parameters));
    }

    // The display side, reached through the DisplayApi.

    public synchronized void attach(DisplayApi display, DisplayApi.DisplayListener listener) {
        displays.put(display, listener);
    }

    public synchronized void detach(DisplayApi display) {
        displays.remove(display);
    }

    public synchronized void setDisplaying(DisplayApi display, boolean displaying) {
        this.displaying = displaying;
    }

    public synchronized boolean isDisplaying() {
        return displaying;
    }

    public synchronized int connectedDisplays() {
        return displays.size();
    }

    public synchronized void setAudio(boolean audio) {
        this.audio = audio;
        if (audio) {
            audioStarts++;
        }
    }

    public synchronized boolean isAudioOn() {
        return audio;
    }

    public synchronized int getAudioStarts() {
        return audioStarts;
    }

    public synchronized void receiveFrame(byte[] data, int width, int height) {
        frameCount++;
        lastFrame = data.clone();
        lastWidth = width;
        lastHeight = height;
    }

    public synchronized void resendLastFrame() {
        if (lastFrame != null) {
            receiveFrame(lastFrame, lastWidth, lastHeight);
        }
    }

    public synchronized int getFrameCount() {
        return frameCount;
    }

    public synchronized byte[] getLastFrame() {
        return lastFrame;
    }

    public synchronized int getLastFrameWidth() {
        return lastWidth;
    }

    public synchronized int getLastFrameHeight() {
        return lastHeight;
    }

    public synchronized int getSplitCount() {
        return splitCount;
    }

    // Authorization: granted with the dongle's split count and position unless a test denies it.

    public synchronized void denyAuthorization(boolean deny) {
        denyAuthorization = deny;
    }

    public void authorize(AuthorizationApi authorization, AuthorizationApi.AuthorizationListener listener) {
        int split, pos;
        boolean deny;
        synchronized (this) {
            split = splitCount;
            pos = position;
            deny = denyAuthorization;
        }
        if (deny) {
            listener.authorizationIsDenied(authorization, AuthorizationApi.AuthorizationListener.DeniedReason.REJECTED);
        } else {
            listener.authorizationIsGranted(authorization, split, pos);
        }
    }

    // Remote requests the dongle raises to every connected display.

    public void requestStartDisplaying() {
        for (Map.Entry<DisplayApi, DisplayApi.DisplayListener> display : connected()) {
            display.getValue().remoteRequestToStartDisplaying(display.getKey(), getSplitCount(), position);
        }
    }

    public void requestStopDisplaying() {
        for (Map.Entry<DisplayApi, DisplayApi.DisplayListener> display : connected()) {
            display.getValue().remoteRequestToStopDisplaying(display.getKey());
        }
    }

    public void requestDisconnect() {
        for (Map.Entry<DisplayApi, DisplayApi.DisplayListener> display : connected()) {
            display.getValue().remoteRequestToDisconnect(display.getKey());
        }
    }

    public void changePosition(int splitCount, int position) {
        synchronized (this) {
            this.splitCount = splitCount;
            this.position = position;
        }
        for (Map.Entry<DisplayApi, DisplayApi.DisplayListener> display : connected()) {
            display.getValue().positionDidChange(display.getKey(), splitCount, position);
        }
    }

    private synchronized List<Map.Entry<DisplayApi, DisplayApi.DisplayListener>> connected() {
        return new ArrayList<>(displays.entrySet());
    }
}
