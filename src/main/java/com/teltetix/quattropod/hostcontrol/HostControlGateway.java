/*
 * Runs a line-based TCP protocol with the dongle. connect starts a thread that opens the socket,
 * marks StateGateway connected and tells first-connect listeners. The thread then parses each line
 * as JSON and dispatches it by its type field. Incoming messages update shared fields (passcode,
 * Bluetooth info, last guest request) or StateGateway, then fan out to the message listeners.
 * Outgoing messages are built on the caller's thread and written by a single-thread executor.
 * Requests move the mirror state into a waiting state; replies and cancels move it back.
 * StateGateway.getInstance() must be set before connecting, requesting or replying.
 */
package com.teltetix.quattropod.hostcontrol;

import android.content.Context;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.quattropod.bluetooth.BtInfoItem;
import com.teltetix.quattropod.state.StateGateway;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The host-control link to the dongle, through which one phone (the HOST) rules who mirrors while
 * the others (GUESTs) ask. Messages are JSON objects naming their "type", one a line over a TCP
 * socket; they are read on a background thread, where the listeners are called. The last one
 * created is the shared instance until it is destroyed.
 */
public class HostControlGateway {

    public interface HostControlFirstConnectListener {
        void onFirstConnect(DeviceInfo dongleDeviceInfo);
    }

    /**
     * Every constructor overwrites this, so a second gateway replaces the first; destroy clears it
     * only if it still points at this gateway.
     */
    private static HostControlGateway instance;

    /**
     * CopyOnWriteArrayList lets the reading thread iterate while other threads add or remove
     * listeners without locking; a removal made during a dispatch counts from the next message on.
     */
    private final List<HostControlFirstConnectListener> firstConnectListeners = new CopyOnWriteArrayList<>();
    private final List<HostControlMessageApi.HostControlMessageListener> listeners = new CopyOnWriteArrayList<>();
    // Sends leave the calling (UI) thread; the one thread keeps them in order.
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    /**
     * These fields are written on the reading thread and read from callers' threads; volatile
     * makes each read see the latest assignment.
     */
    private volatile DeviceInfo deviceInfo;
    private volatile Socket socket;
    private volatile PrintWriter writer;
    private volatile String passCode;
    private volatile BtInfoItem btInfoItem;
    /**
     * Only the newest guest request is kept; a later one replaces it, and hostReply answers that
     * one.
     */
    private volatile BaseStampedEnvelope guestRequest;

    public HostControlGateway() {
        instance = this;
    }

    public static HostControlGateway getInstance() {
        return instance;
    }

    /**
     * Listeners are cleared before the socket closes, and the reader treats a closed socket as a
     * quiet end, so destroying reports no connection error. shutdown still lets sends already
     * queued run.
     */
    public void destroy() {
        listeners.clear();
        firstConnectListeners.clear();
        close(socket);
        sender.shutdown();
        if (instance == this) {
            instance = null;
        }
    }

    public void addFirstConnectListener(HostControlFirstConnectListener listener) {
        firstConnectListeners.add(listener);
    }

    public void removeFirstConnectListener(HostControlFirstConnectListener listener) {
        firstConnectListeners.remove(listener);
    }

    public void addHostControlListener(HostControlMessageApi.HostControlMessageListener listener) {
        listeners.add(listener);
    }

    public void removeHostControlListener(HostControlMessageApi.HostControlMessageListener listener) {
        listeners.remove(listener);
    }

    /**
     * Opens the link to the dongle at the DeviceInfo's address and host-control port, and reads it
     * on a background thread until it ends.
     */
    public void connect(final DeviceInfo deviceInfo, Context context) {
        // Stored before the thread starts, so getDeviceInfo returns it even while the socket is
        // still opening or after it fails.
        this.deviceInfo = deviceInfo;
        new Thread(new Runnable() {
            @Override
            public void run() {
                read(deviceInfo);
            }
        }, "host-control").start();
    }

    private void read(DeviceInfo deviceInfo) {
        // The socket is published before connecting so destroy can close it while connect blocks;
        // the resulting failure sees a closed socket and ends quietly.
        Socket socket = new Socket();
        this.socket = socket;
        try {
            // connect is given no timeout here, so an unreachable address holds this thread until
            // the system gives up.
            socket.connect(new InetSocketAddress(deviceInfo.getIpAddress(), deviceInfo.getHostControlPort()));
            // writer is set only once connected; messages sent before then hit the null check in
            // send and are dropped.
            writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // StateGateway is marked connected before the first-connect listeners run, so they can
            // read the connected state.
            StateGateway.getInstance().setConnected(deviceInfo);
            for (HostControlFirstConnectListener listener : firstConnectListeners) {
                listener.onFirstConnect(deviceInfo);
            }
            String line;
            // Each line must be one complete JSON object. A malformed line throws JSONException,
            // which ends the link the same way an I/O failure does.
            while ((line = reader.readLine()) != null) {
                receive(socket, new JSONObject(line));
            }
            // A clean end of stream is turned into an exception so it takes the same error path as
            // a broken link.
            throw new EOFException("The dongle closed the host-control link");
        } catch (IOException | JSONException e) {
            // A link that this side closed (destroy, or the dongle's disconnect message) ends quietly.
            if (!socket.isClosed()) {
                close(socket);
                StateGateway.getInstance().setDisconnected();
                for (HostControlMessageApi.HostControlMessageListener listener : listeners) {
                    listener.onConnectionError(e);
                }
            }
        }
    }

    private void receive(Socket socket, JSONObject message) throws JSONException {
        // getString throws if type is missing, which ends the link; a type not listed here falls
        // through the switch and is ignored.
        switch (message.getString("type")) {
            case "role":
                // The role text must match a StateGateway.Role constant name exactly, such as
                // "HOST". StateGateway is updated before listeners run, so they see the new role.
                StateGateway.Role role = StateGateway.Role.valueOf(message.getString("role"));
                StateGateway.getInstance().setRole(role);
                for (HostControlMessageApi.HostControlMessageListener listener : listeners) {
                    listener.onAssignRole(role);
                }
                break;
            case "passcode":
                // Once a passcode arrives, shouldInputPasscode stays true for this gateway;
                // nothing here clears it.
                passCode = message.getString("passcode");
                break;
            case "bt_info":
                // The profile list is copied into plain strings, so for example types ["a2dp"]
                // makes supportBtAudio true.
                JSONArray types = message.getJSONArray("types");
                ArrayList<String> type = new ArrayList<>();
                for (int i = 0; i < types.length(); i++) {
                    type.add(types.getString(i));
                }
                btInfoItem = new BtInfoItem(message.getString("addr"), type);
                break;
            case "wait_request_stream":
                for (HostControlMessageApi.HostControlMessageListener listener : listeners) {
                    // The fields are read inside the loop, once per listener; with no listeners
                    // they are never read.
                    listener.onWaitRequestStream(message.getInt("splitnum"), message.getInt("pos"));
                }
                break;
            // Both this phone's own answer and the host's answer go through replied, so either one
            // can end the wait.
            case "request_stream_response":
                for (HostControlMessageApi.HostControlMessageListener listener : listeners) {
                    listener.onWaitRequestStreamResponse(message.getString("result"));
                }
                replied(message.getString("result"));
                break;
            case "request_stream_answered":
                for (HostControlMessageApi.HostControlMessageListener listener : listeners) {
                    listener.onWaitRequestStreamAnswered(message.getString("result"));
                }
                replied(message.getString("result"));
                break;
            case "request_stream_full_screen_response":
                for (HostControlMessageApi.HostControlMessageListener listener : listeners) {
                    listener.onRequestStreamFullScreen(message.getString("result"));
                }
                replied(message.getString("result"));
                break;
            case "request_stream_full_screen_answered":
                for (HostControlMessageApi.HostControlMessageListener listener : listeners) {
                    listener.onRequestStreamFullScreenAnswered(message.getString("result"));
                }
                replied(message.getString("result"));
                break;
            case "guest_request_stream":
                // The envelope carries the dongle's stamp. It is stored before the listeners run,
                // so a host that replies inside the callback answers this very request.
                HostControlMessageApi.StampedEnvelope envelope = new HostControlMessageApi.StampedEnvelope(message.getInt("stamp"));
                guestRequest = envelope;
                for (HostControlMessageApi.HostControlMessageListener listener : listeners) {
                    listener.onGuestRequest(message.getString("hostname"), message.getString("ip"), envelope);
                }
                break;
            case "guest_request_stream_full_screen":
                HostControlMessageApi.FullStampedEnvelope fullEnvelope = new HostControlMessageApi.FullStampedEnvelope(message.getInt("stamp"));
                guestRequest = fullEnvelope;
                for (HostControlMessageApi.HostControlMessageListener listener : listeners) {
                    listener.onGuestRequestFullScreen(message.getString("hostname"), message.getString("ip"), fullEnvelope);
                }
                break;
            case "cancel_request_stream":
                for (HostControlMessageApi.HostControlMessageListener listener : listeners) {
                    listener.onCancelRequestStreamReceived();
                }
                break;
            case "description":
                for (HostControlMessageApi.HostControlMessageListener listener : listeners) {
                    listener.onDescriptionSet(message.getJSONObject("description"));
                }
                break;
            case "fw_version":
                for (HostControlMessageApi.HostControlMessageListener listener : listeners) {
                    listener.onFwVersionGet(message.getInt("version"));
                }
                break;
            case "service":
                for (HostControlMessageApi.HostControlMessageListener listener : listeners) {
                    listener.onServiceGet(message.getJSONObject("service"));
                }
                break;
            case "disconnect":
                // The socket is closed before listeners run, so the reader's next readLine fails
                // on a closed socket and ends without reporting a connection error.
                close(socket);
                StateGateway.getInstance().setDisconnected();
                for (HostControlMessageApi.HostControlMessageListener listener : listeners) {
                    listener.disconnectFromDongle(message.getInt("reason"), message.getString("message"));
                }
                break;
        }
    }

    /**
     * Runs after the listeners, which read the state the request left: a deny returns to where the
     * request came from, an allow while mirroring returns to the mirror. An allow from
     * WAIT_FOR_REPLY waits for the mirror to start (or for the stop a refusal causes).
     */
    private void replied(String result) {
        StateGateway state = StateGateway.getInstance();
        // Any other result, such as "wait", leaves the mirror state unchanged.
        if (result.equals("deny")) {
            returnFromRequest();
        } else if (result.equals("allow") && state.getMirrorState() == StateGateway.MirrorState.MIRROR_AND_WAIT_FOR_REPLY) {
            state.setMirrorState(StateGateway.MirrorState.MIRROR);
        }
    }

    private void returnFromRequest() {
        StateGateway state = StateGateway.getInstance();
        // Only the two waiting states change; IDLE or MIRROR stay as they are, so a second deny or
        // cancel does nothing.
        if (state.getMirrorState() == StateGateway.MirrorState.WAIT_FOR_REPLY) {
            state.setMirrorState(StateGateway.MirrorState.IDLE);
        } else if (state.getMirrorState() == StateGateway.MirrorState.MIRROR_AND_WAIT_FOR_REPLY) {
            state.setMirrorState(StateGateway.MirrorState.MIRROR);
        }
    }

    public void sendRequestStream() {
        request("request_stream");
    }

    public void sendRequestStreamFullScreen() {
        request("request_stream_full_screen");
    }

    /**
     * For example, IDLE becomes WAIT_FOR_REPLY and MIRROR becomes MIRROR_AND_WAIT_FOR_REPLY. A
     * state that is already waiting is kept, and the message is sent either way.
     */
    private void request(String type) {
        StateGateway state = StateGateway.getInstance();
        if (state.getMirrorState() == StateGateway.MirrorState.IDLE) {
            state.setMirrorState(StateGateway.MirrorState.WAIT_FOR_REPLY);
        } else if (state.getMirrorState() == StateGateway.MirrorState.MIRROR) {
            state.setMirrorState(StateGateway.MirrorState.MIRROR_AND_WAIT_FOR_REPLY);
        }
        send(type);
    }

    public void sendCancelRequestStream() {
        // The cancel is queued first. Listeners and the mirror state then move back at once,
        // without waiting for the dongle.
        send("cancel_request_stream");
        for (HostControlMessageApi.HostControlMessageListener listener : listeners) {
            listener.onCancelRequestStreamSend();
        }
        returnFromRequest();
    }

    /**
     * Answers the last guest request the dongle passed on; without one there is nothing to answer.
     */
    public void hostReply(BaseStampedEnvelope.REPLY reply) {
        BaseStampedEnvelope envelope = guestRequest;
        if (envelope != null) {
            // The reply carries the stored stamp and the enum name in lower case; for example,
            // ALLOW with stamp 7 sends {"type":"host_reply","stamp":7,"reply":"allow"}.
            send("host_reply", "stamp", envelope.getStamp(), "reply", reply.name().toLowerCase(Locale.ROOT));
        }
    }

    public void sendDisconnectAll() {
        send("disconnect_all");
    }

    /**
     * Arguments alternate key and value. An odd count or a non-String key throws on the caller's
     * thread, before anything is queued.
     */
    private void send(String type, Object... keysAndValues) {
        final JSONObject message = new JSONObject();
        try {
            message.put("type", type);
            for (int i = 0; i < keysAndValues.length; i += 2) {
                message.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            // A JSONException from put, for instance for a non-finite number, is rethrown
            // unchecked so callers need not handle it.
            throw new IllegalArgumentException(e);
        }
        sender.execute(new Runnable() {
            @Override
            public void run() {
                // The writer is read once so the null check and the write use the same object;
                // before the link opens, the message is dropped.
                PrintWriter writer = HostControlGateway.this.writer;
                if (writer != null) {
                    // println ends the message with a line break, matching the one-object-per-line
                    // framing the reader uses, and flush sends it out at once.
                    writer.println(message);
                    writer.flush();
                }
            }
        });
    }

    private static void close(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closed either way
            }
        }
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Whether the dongle announced a Bluetooth device that plays audio (A2DP).
     */
    public boolean supportBtAudio() {
        BtInfoItem item = btInfoItem;
        // contains matches the exact lower-case string, so a profile listed as "A2DP" would not
        // count.
        return item != null && item.type.contains("a2dp");
    }

    public BtInfoItem getBtInfoItem() {
        return btInfoItem;
    }

    public boolean shouldInputPasscode() {
        // A null passcode means the dongle sent none, so no prompt is needed.
        return passCode != null;
    }

    public String getPassCode() {
        return passCode;
    }
}
