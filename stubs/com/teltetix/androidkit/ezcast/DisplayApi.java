// Stand-in for the ezcast SDK, which can't be had here: mirrors H.264 frames to a device.
package com.teltetix.androidkit.ezcast;

public interface DisplayApi extends Api {

    enum Role {
        HOST, GUEST
    }

    interface DisplayListener {
        void remoteRequestToStartDisplaying(DisplayApi display, int splitCount, int position);

        void remoteRequestToStopDisplaying(DisplayApi display);

        void remoteRequestToDisconnect(DisplayApi display);

        void positionDidChange(DisplayApi display, int splitCount, int position);

        void roleDidChange(DisplayApi display, Role newRole);
    }

    void startDisplaying();

    void stopDisplaying();

    void startAudio();

    void stopAudio();

    void sendH264EncodedScreenData(byte[] data, int width, int height);

    void resendLastImage();
}
