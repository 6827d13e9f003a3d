// Stand-in for the wireless display receiver (the dongle), which can't be had here. It runs in this
// process on 127.0.0.1 and a free port; the stand-in SDK's search finds the running ones, and the
// DisplayApi and AuthorizationApi built for its DeviceInfo reach it. Tests drive its remote requests.
// Its port is also its host-control port: phones link to it there and trade JSON messages, one a
// line; the first phone is the HOST, whose replies decide the GUESTs' requests.
package com.teltetix.standin;

import android.os.Bundle;

import com.teltetix.androidkit.ezcast.AuthorizationApi;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.DisplayApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records what it receives through the display calls (frames, with a clone of the last one kept,
 * plus audio starts and split position) under the object's lock for tests to read, and raises
 * remote requests and authorization replies to listeners outside that lock, iterating a snapshot
 * of the attached displays. start binds an ephemeral loopback port, registers the dongle and
 * starts an accept thread; each phone gets its own reader thread. On join, a phone receives its
 * role, then any stored passcode and Bluetooth info. A guest's stream request gets a stamp and a
 * "wait" reply, and its answer is sent once the host replies with that stamp. When the host
 * leaves, the next phone in the list is told it is now HOST.
 */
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

    /**
     * The reason in the disconnect message that the host's disconnect-all sends each guest.
     */
    public static final int DISCONNECTED_BY_HOST = 1;
    private final List<Phone> phones = new CopyOnWriteArrayList<>();
    private int stamps;
    private String passCode;
    private String btAddress;
    private List<String> btTypes;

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
        new Thread(new Runnable() {
            @Override
            public void run() {
                accept(server);
            }
        }, name + " host control").start();
    }

    /**
     * Closes the server and drops every phone's host-control link.
     */
    public void stop() throws IOException {
        RUNNING.remove(this);
        server.close();
        for (Phone phone : phones) {
            phone.close();
        }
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

    public synchronized void setDisplaying(boolean displaying) {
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

    // Host control: the first phone linked is the HOST, later ones GUESTs.

    private void accept(ServerSocket server) {
        try {
            while (true) {
                Phone phone = new Phone(server.accept());
                join(phone);
                new Thread(phone, name + " phone").start();
            }
        } catch (IOException e) {
            // the dongle stopped
        }
    }

    private synchronized void join(Phone phone) {
        phones.add(phone);
        phone.send("role", "role", phones.size() == 1 ? "HOST" : "GUEST");
        if (passCode != null) {
            phone.send("passcode", "passcode", passCode);
        }
        if (btAddress != null) {
            phone.send("bt_info", "addr", btAddress, "types", new JSONArray(btTypes));
        }
    }

    private synchronized void leave(Phone phone) {
        boolean wasHost = !phones.isEmpty() && phones.get(0) == phone;
        phones.remove(phone);
        phone.close();
        if (wasHost && !phones.isEmpty()) {
            phones.get(0).send("role", "role", "HOST");
        }
    }

    private synchronized void receive(Phone phone, JSONObject message) throws JSONException {
        String type = message.getString("type");
        Phone host = phones.get(0);
        switch (type) {
            case "request_stream":
            case "request_stream_full_screen":
                if (phone == host) {
                    phone.send(type + "_response", "result", "allow");
                } else {
                    phone.stamp = ++stamps;
                    phone.answerType = type + "_answered";
                    phone.send(type + "_response", "result", "wait");
                    InetAddress address = phone.socket.getInetAddress();
                    host.send("guest_" + type, "stamp", phone.stamp, "hostname", address.getHostName(), "ip", address.getHostAddress());
                }
                break;
            case "cancel_request_stream":
                if (phone.stamp != 0) {
                    phone.stamp = 0;
                    host.send("cancel_request_stream");
                }
                break;
            case "host_reply":
                for (Phone guest : phones) {
                    if (guest.stamp != 0 && guest.stamp == message.getInt("stamp")) {
                        guest.stamp = 0;
                        guest.send(guest.answerType, "result", message.getString("reply"));
                    }
                }
                break;
            case "disconnect_all":
                for (Phone guest : phones) {
                    if (guest != phone) {
                        guest.disconnect(DISCONNECTED_BY_HOST, "Disconnected by the host");
                    }
                }
                break;
        }
    }

    /**
     * Announced to the phones linked now and to each that links later.
     */
    public synchronized void setPassCode(String passCode) {
        this.passCode = passCode;
        announce("passcode", "passcode", passCode);
    }

    /**
     * The Bluetooth audio device, announced to the phones linked now and to each that links later.
     */
    public synchronized void setBtInfo(String address, List<String> types) {
        btAddress = address;
        btTypes = types;
        announce("bt_info", "addr", address, "types", new JSONArray(types));
    }

    /**
     * Sends every linked phone one message of the type with the fields given, in key, value pairs.
     */
    public void announce(String type, Object... keysAndValues) {
        for (Phone phone : phones) {
            phone.send(type, keysAndValues);
        }
    }

    private class Phone implements Runnable {
        private final Socket socket;
        private final PrintWriter out;
        // A guest's pending request: its stamp (0 for none), and the type its answer goes back under.
        private int stamp;
        private String answerType;

        Phone(Socket socket) throws IOException {
            this.socket = socket;
            out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        }

        @Override
        public void run() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    receive(this, new JSONObject(line));
                }
            } catch (IOException | JSONException e) {
                // the phone is gone
            }
            leave(this);
        }

        void send(String type, Object... keysAndValues) {
            JSONObject message = new JSONObject();
            try {
                message.put("type", type);
                for (int i = 0; i < keysAndValues.length; i += 2) {
                    message.put((String) keysAndValues[i], keysAndValues[i + 1]);
                }
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            out.println(message);
            out.flush();
        }

        void disconnect(int reason, String message) {
            send("disconnect", "reason", reason, "message", message);
            close();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closed either way
            }
        }
    }
}
