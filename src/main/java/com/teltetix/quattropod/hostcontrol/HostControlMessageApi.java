package com.teltetix.quattropod.hostcontrol;

import com.teltetix.quattropod.state.StateGateway;

import org.json.JSONObject;

/**
 * What the dongle's host-control messages tell the app, one callback a message (HostControlGateway
 * reads them), and the guest requests they carry.
 */
public final class HostControlMessageApi {

    /**
     * Called on the host-control link's reading thread, onCancelRequestStreamSend on the thread that
     * cancels. The results are "allow", "deny" or "wait".
     */
    public interface HostControlMessageListener {
        void onWaitRequestStream(int splitnum, int pos);

        /**
         * The host's answer to this guest's request.
         */
        void onWaitRequestStreamAnswered(String result);

        /**
         * The dongle's answer to this phone's request.
         */
        void onWaitRequestStreamResponse(String result);

        void onGuestRequest(String hostname, String ip, StampedEnvelope stampedEnvelope);

        void onGuestRequestFullScreen(String hostname, String ip, BaseStampedEnvelope stampedEnvelope);

        /**
         * The dongle's answer to this phone's full-screen request.
         */
        void onRequestStreamFullScreen(String result);

        /**
         * The host's answer to this guest's full-screen request.
         */
        void onRequestStreamFullScreenAnswered(String result);

        void onAssignRole(StateGateway.Role role);

        /**
         * A guest took back the request this host was asked.
         */
        void onCancelRequestStreamReceived();

        void onCancelRequestStreamSend();

        void onConnectionError(Exception e);

        void onDescriptionSet(JSONObject jsonObject);

        void disconnectFromDongle(int reason, String message);

        void onFwVersionGet(int version);

        void onServiceGet(JSONObject jsonObject);
    }

    public static class StampedEnvelope extends BaseStampedEnvelope {
        public StampedEnvelope(int stamp) {
            super(stamp);
        }
    }

    public static class FullStampedEnvelope extends BaseStampedEnvelope {
        public FullStampedEnvelope(int stamp) {
            super(stamp);
        }
    }

    private HostControlMessageApi() {
    }
}
