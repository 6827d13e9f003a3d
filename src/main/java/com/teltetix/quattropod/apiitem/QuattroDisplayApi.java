/*
 * Every DisplayApi call goes straight to the wrapped instance unchanged, so a subclass can
 * override one method and call super to keep the forwarding. Of the listener callbacks, only start
 * requests and position changes do anything: both record the split count that getSplitCount
 * returns. The other events are ignored.
 */
package com.teltetix.quattropod.apiitem;

import com.teltetix.androidkit.ezcast.DisplayApi;
import com.teltetix.androidkit.ezcast.imp.ezdisplay.SplitScreenInterface;

/**
 * The app's display API around the SDK's: hands each call on to the wrapped one, and keeps the
 * split count that the dongle's callbacks carry (0 until the first one).
 */
public class QuattroDisplayApi implements DisplayApi, DisplayApi.DisplayListener, SplitScreenInterface {

    private final DisplayApi displayApi;
    /**
     * volatile so a count written from a callback is seen by a reader on any other thread.
     */
    private volatile int splitCount = 0;

    public QuattroDisplayApi(DisplayApi displayApi) {
        this.displayApi = displayApi;
    }

    @Override
    public void connect() {
        displayApi.connect();
    }

    @Override
    public void disconnect() {
        displayApi.disconnect();
    }

    @Override
    public void startDisplaying() {
        displayApi.startDisplaying();
    }

    @Override
    public void stopDisplaying() {
        displayApi.stopDisplaying();
    }

    @Override
    public void startAudio() {
        displayApi.startAudio();
    }

    @Override
    public void stopAudio() {
        displayApi.stopAudio();
    }

    @Override
    public void sendH264EncodedScreenData(byte[] data, int width, int height) {
        displayApi.sendH264EncodedScreenData(data, width, height);
    }

    @Override
    public void resendLastImage() {
        displayApi.resendLastImage();
    }

    @Override
    public int getSplitCount() {
        return splitCount;
    }

    @Override
    public void remoteRequestToStartDisplaying(DisplayApi display, int splitCount, int position) {
        // The position argument is not kept; only the count is stored.
        this.splitCount = splitCount;
    }

    /**
     * Stop and disconnect requests and role changes leave the split count as it is.
     */
    @Override
    public void remoteRequestToStopDisplaying(DisplayApi display) {
    }

    @Override
    public void remoteRequestToDisconnect(DisplayApi display) {
    }

    @Override
    public void positionDidChange(DisplayApi display, int splitCount, int position) {
        this.splitCount = splitCount;
    }

    @Override
    public void roleDidChange(DisplayApi display, Role newRole) {
    }
}
