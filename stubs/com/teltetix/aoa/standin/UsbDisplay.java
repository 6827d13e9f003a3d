/*
 * STAND-IN: not the real USB display. The display attached over USB (Android Open Accessory)
 * can't be had here; this plays its side of the link over a stream, for tests and the README's
 * run: JSON-RPC 2.0 messages, each after its 4-byte little-endian length, and after each "h264"
 * notification that many raw frame bytes.
 */
package com.teltetix.aoa.standin;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Message;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Notification;
import com.thetransactioncompany.jsonrpc2.JSONRPC2ParseException;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class UsbDisplay implements Closeable {

    private static final long RESPONSE_WAIT_MS = 5000;

    private final int mWidth;
    private final int mHeight;
    private final String mBtAudioDevice;
    private volatile boolean mAnswerVideoFormat = true;
    private volatile OutputStream mOutput;
    private volatile Closeable mLink;
    private long mNextId = 1;
    private final Map<Object, JSONRPC2Response> mResponses = new HashMap<>();

    private Map<String, Object> mHandshake;
    private Map<String, Object> mVideoFormat;
    private int mFrameCount;

    public UsbDisplay(int width, int height, String btAudioDevice) {
        mWidth = width;
        mHeight = height;
        mBtAudioDevice = btAudioDevice;
    }

    /**
     * Waits on this machine for one phone to connect over TCP, and serves it. Port 0 takes a free
     * port; the bound port is returned.
     */
    public int listen(int port) throws IOException {
        final ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (ServerSocket s = server) {
                    Socket socket = s.accept();
                    serve(socket.getInputStream(), socket.getOutputStream(), socket);
                } catch (IOException e) {
                    System.out.println("UsbDisplay: " + e);
                }
            }
        }, "UsbDisplay-listen").start();
        return server.getLocalPort();
    }

    /**
     * Serves the phone over the given streams, which closing link ends.
     */
    public void serve(final InputStream input, OutputStream output, Closeable link) {
        mOutput = output;
        mLink = link;
        new Thread(new Runnable() {
            @Override
            public void run() {
                read(new DataInputStream(input));
            }
        }, "UsbDisplay-read").start();
    }

    private void read(DataInputStream input) {
        byte[] header = new byte[4];
        try {
            while (true) {
                input.readFully(header);
                byte[] body = new byte[ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt()];
                input.readFully(body);
                JSONRPC2Message message = JSONRPC2Message.parse(new String(body, "UTF-8"));
                if (message instanceof JSONRPC2Notification) {
                    JSONRPC2Notification notification = (JSONRPC2Notification) message;
                    if ("h264".equals(notification.getMethod())) {
                        int length = ((Number) notification.getNamedParams().get("data-length")).intValue();
                        input.readFully(new byte[length]);
                        synchronized (this) {
                            mFrameCount++;
                        }
                    }
                } else if (message instanceof JSONRPC2Request) {
                    answer((JSONRPC2Request) message);
                } else if (message instanceof JSONRPC2Response) {
                    synchronized (mResponses) {
                        mResponses.put(((JSONRPC2Response) message).getID(), (JSONRPC2Response) message);
                        mResponses.notifyAll();
                    }
                }
            }
        } catch (IOException | JSONRPC2ParseException e) {
            // The phone closed the link.
        }
    }

    private void answer(JSONRPC2Request request) throws IOException {
        System.out.println("UsbDisplay <- " + request);
        Object result = "ok";
        synchronized (this) {
            switch (request.getMethod()) {
                case "handshake":
                    mHandshake = request.getNamedParams();
                    Map<String, Object> info = new HashMap<>();
                    info.put("width", mWidth);
                    info.put("height", mHeight);
                    info.put("bt_audio_device", mBtAudioDevice);
                    result = info;
                    break;
                case "videoformat":
                    if (!mAnswerVideoFormat) {
                        return;
                    }
                    mVideoFormat = request.getNamedParams();
                    break;
                case "request-ota":
                    // Ready for the firmware: it asks for the data with request-ota-data.
                    break;
                default:
                    return;
            }
        }
        JSONRPC2Response response = new JSONRPC2Response(result, request.getID());
        System.out.println("UsbDisplay -> " + response);
        send(response.toString());
    }

    private synchronized void send(String json) throws IOException {
        byte[] body = json.getBytes("UTF-8");
        mOutput.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(body.length).array());
        mOutput.write(body);
        mOutput.flush();
    }

    /**
     * Sends a request ("request-start-mirror", "request-stop-mirror", "request-ota-data") and
     * waits a few seconds for the phone's response, null if none came.
     */
    public JSONRPC2Response request(String method, Map<String, Object> params)
            throws IOException, InterruptedException {
        Long id;
        synchronized (this) {
            id = mNextId++;
        }
        send(new JSONRPC2Request(method, params, id).toString());
        long end = System.currentTimeMillis() + RESPONSE_WAIT_MS;
        synchronized (mResponses) {
            while (!mResponses.containsKey(id) && System.currentTimeMillis() < end) {
                mResponses.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return mResponses.remove(id);
        }
    }

    /**
     * Sends a notification: "notify-ota-started", "notify-ota-progress" or "notify-ota-complete".
     */
    public void sendNotification(String method, Map<String, Object> params) throws IOException {
        send(new JSONRPC2Notification(method, params).toString());
    }

    /**
     * While false, videoformat requests go unanswered, as if the display were not ready.
     */
    public void setAnswerVideoFormat(boolean answer) {
        mAnswerVideoFormat = answer;
    }

    public synchronized Map<String, Object> getHandshake() {
        return mHandshake;
    }

    /**
     * The last video format answered, or null.
     */
    public synchronized Map<String, Object> getVideoFormat() {
        return mVideoFormat;
    }

    public synchronized int getFrameCount() {
        return mFrameCount;
    }

    @Override
    public void close() throws IOException {
        if (mLink != null) {
            mLink.close();
        }
    }
}
