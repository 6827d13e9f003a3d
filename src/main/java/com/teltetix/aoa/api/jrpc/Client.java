/*
 * Runs a JSON-RPC 2.0 link for screen mirroring. Every outgoing message is framed as a 4-byte
 * little-endian length followed by the message text, and both parts go through the subclass's
 * sendDataToServer. Each sent request's id is recorded in mResponseMap, so replies that reach
 * process can be matched back to their method by mResponseHandler; incoming requests and
 * notifications go to the dispatcher instead. pingServer resends the handshake every RESEND_PERIOD
 * until a successful reply sets mIsPinged, then starts the videoformat retry loop and opens
 * mirroring. The videoformat reply flushes queued H.264 frames, and the server drives OTA updates
 * through OTAStatusListener callbacks.
 */
package com.teltetix.aoa.api.jrpc;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.StrictMode;

import com.teltetix.aoa.device.AccessoryInfo;
import com.teltetix.aoa.device.DeviceControllerManager;
import com.teltetix.aoa.service.ProjectionActivity;
import com.teltetix.aoa.service.UsbAccessoryMirrorService;
import com.teltetix.aoa.util.AppUtils;
import com.teltetix.utils.Log;
import com.google.gson.Gson;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Message;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Notification;
import com.thetransactioncompany.jsonrpc2.JSONRPC2ParseException;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;
import com.thetransactioncompany.jsonrpc2.server.Dispatcher;
import com.thetransactioncompany.jsonrpc2.server.MessageContext;
import com.thetransactioncompany.jsonrpc2.server.NotificationHandler;
import com.thetransactioncompany.jsonrpc2.server.RequestHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.minidev.json.JSONObject;

public abstract class Client {

    private static final String TAG = "Client";
    /**
     * Request id counter; generateRpcId pre-increments it, so the first id sent is 1.
     */
    private long mRpcId = 0;
    /**
     * Maps each sent request id to its method name, so a response, which carries only the id, can
     * be routed; this class only adds entries.
     */
    protected final HashMap<Object, String> mResponseMap = new HashMap<>();

    protected final Context mContext;
    /**
     * Heap buffer for one H.264 frame; it starts at 1024000 bytes and is replaced by a larger one
     * when a frame exceeds it.
     */
    private ByteBuffer h264Buffer = ByteBuffer.allocate(1024000).order(ByteOrder.LITTLE_ENDIAN);
    /**
     * Holds the 4-byte length prefix written before every JSON message.
     */
    private ByteBuffer mHeaderBuffer = ByteBuffer.allocateDirect(4).order(ByteOrder.LITTLE_ENDIAN);
    /**
     * Initial size only matters until the first send, because sendJSONRpc replaces this buffer
     * with one of the exact body length.
     */
    private ByteBuffer mBodyBuffer = ByteBuffer.allocateDirect(1024).order(ByteOrder.LITTLE_ENDIAN);
    protected ByteBuffer mRespHeaderBuffer = ByteBuffer.allocateDirect(512).order(ByteOrder.LITTLE_ENDIAN);
    /**
     * Routes incoming requests and notifications by method name to the handlers added in
     * registerRPC.
     */
    private Dispatcher dispatcher = new Dispatcher();

    private ConfigListener mConfigListener = null;
    private OnExceptionListener mExceptionListener = null;

    protected ResponseHandler mResponseHandler;
    /**
     * Period in milliseconds of the handshake and videoformat retry timers.
     */
    public static final int RESEND_PERIOD = 1000;

    private OTAStatusListener mOTAStatusListener;

    /**
     * Set only by a successful handshake reply; while false, the pingServer timer keeps resending
     * the handshake.
     */
    protected boolean mIsPinged;
    /**
     * Set by the videoformat reply, which also flushes h264Queue; setIsVideoFormatSent lets a
     * caller reset it.
     */
    protected boolean mIsVideoFormatSent;
    /**
     * Frames held until dequeueH264Data sends them in arrival order.
     */
    private ArrayList<byte[]> h264Queue = new ArrayList<>();

    /**
     * The map passed in is mResponseMap, so an implementation can look up which method a response
     * answers.
     */
    public interface ResponseHandler {
        /**
         * Handles the specified JSON-RPC 2.0 response.
         *
         * @param response The JSON-RPC 2.0 response to handle. Must not be
         *                 {@code null}.
         */
        void process(final JSONRPC2Response response, HashMap<Object, String> mResponseMap);
    }

    /**
     * Receives the accessory info decoded from the handshake reply and supplies the width and
     * height sent in the videoformat request.
     */
    public interface ConfigListener {
        void updateAccessory(AccessoryInfo accessoryInfo);
        int getWidth();
        int getHeight();
    }

    /**
     * Called at most once per registration, because handleException clears the listener after
     * calling it.
     */
    public interface OnExceptionListener {
        void onException(Client client, Exception e);
    }

    /**
     * onRequestOTAData returns the text placed in the "new-fw-binary-base64" field of the
     * request-ota-data reply.
     */
    public interface OTAStatusListener {

        void onOTAReady();

        void onOTAStart();

        String onRequestOTAData(int dataOffset, int dataLength);

        void onUpdateOTAProgress(int progress);

        void onOTAComplete();
    }

    /**
     * On API 24 and above, permitAll lifts StrictMode thread checks for the constructing thread.
     * registerRPC runs last, so the dispatcher handlers and mResponseHandler exist before any
     * message is processed.
     */
    public Client(Context context, ConfigListener configListener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        }
        mContext = context;
        mConfigListener = configListener;
        registerRPC();
    }

    public abstract void connect();

    public abstract void disconnect();

    /**
     * Receives buffers flipped for reading; sendJSONRpc calls it twice per message, header then
     * body, so the two writes must reach the peer in that order.
     */
    protected abstract void sendDataToServer(ByteBuffer byteBuffer) throws IOException;

    /**
     * The id is recorded through sendJSONRpc, so the reply is recognised as "handshake". A send
     * failure is only printed, and the pingServer loop resends on its next tick.
     */
    public void sendHandShake() {
        Log.d(TAG, "try to sendHandShake");
        HashMap<String, Object> map = new HashMap<>();
        map.put("app_id", mContext.getPackageName());
        map.put("app_version", AppUtils.getAppVersion(mContext));
        map.put("os_type", AppUtils.getAppOs());
        map.put("os_version", AppUtils.getBuildVersion());
        map.put("manufacturer", AppUtils.getManufacture());
        map.put("model", AppUtils.getAppModel());
        map.put("country_code", AppUtils.getLocale());

        JSONRPC2Request request = new JSONRPC2Request("handshake", map, generateRpcId());
        try {
            sendJSONRpc(request);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply to this "videoformat" request sets mIsVideoFormatSent and flushes the queued
     * frames.
     */
    public void sendH264ImageResolutionToServer(int width, int height) {
        Log.d(TAG, "try to sendH264ImageResolutionToServer");
        HashMap<String, Object> map = new HashMap<>();
        map.put("width", width);
        map.put("height", height);

        JSONRPC2Request request = new JSONRPC2Request("videoformat", map, generateRpcId());
        try {
            sendJSONRpc(request);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an id-less "h264" notification whose data-length tells the receiver how many raw frame
     * bytes follow the framed JSON. For a 5000-byte frame: 4-byte prefix, the JSON text, then 5000
     * unframed bytes.
     */
    public void sendH264ImageBytesToServer(byte[] data) {
        long start = System.currentTimeMillis();
        Log.d(TAG, "try to sentImageToServer h264 size = " + data.length);
        HashMap<String, Object> map = new HashMap<>();
        map.put("data-length", data.length);
        JSONRPC2Notification notification = new JSONRPC2Notification("h264", map);
        // A frame larger than the buffer gets a buffer of its size, kept for later frames.
        if (data.length > h264Buffer.capacity()) {
            h264Buffer = ByteBuffer.allocate(data.length).order(ByteOrder.LITTLE_ENDIAN);
        }
        // clear, put, then flip leaves position 0 and limit data.length, so only this frame's
        // bytes are sent, not the whole capacity.
        h264Buffer.clear();
        h264Buffer.put(data);
        h264Buffer.flip();
        try {
            sendJSONRpc(notification.toString());
            sendDataToServer(h264Buffer);
        } catch (IOException e) {
            Log.e(TAG, "sentImageToServer fail", e);
        }
        Log.d(TAG, "sentImageToServer done. Elapse time =" + (System.currentTimeMillis() - start));
    }

    /**
     * The id is stored before sending, so even a reply that arrives at once finds its method.
     */
    protected void sendJSONRpc(JSONRPC2Request request) throws IOException {
        mResponseMap.put(request.getID(), request.getMethod());
        sendJSONRpc(request.toString());
    }

    /**
     * Builds the frame for one message. For "{}", the header holds bytes 02 00 00 00 and the body
     * holds 2 bytes.
     */
    protected void sendJSONRpc(String jsonStr) throws IOException {
        mHeaderBuffer.clear();
        // The 4-byte little-endian prefix holds the length in bytes of the body written after it,
        // the default-charset encoding of jsonStr.
        byte[] body = jsonStr.getBytes();
        mHeaderBuffer.putInt(body.length);
        mHeaderBuffer.flip();
        // A fresh direct buffer of exactly body.length bytes means there is no size limit on a
        // message.
        mBodyBuffer = ByteBuffer.allocateDirect(body.length).order(ByteOrder.LITTLE_ENDIAN);
        mBodyBuffer.clear();
        mBodyBuffer.put(body);
        mBodyBuffer.flip();
        sendDataToServer(mHeaderBuffer);
        sendDataToServer(mBodyBuffer);
    }

    /**
     * synchronized so that timer threads and callers never receive the same id; successive calls
     * return 1, 2, 3 and so on.
     */
    private synchronized long generateRpcId() {
        return ++mRpcId;
    }

    /**
     * Requests get the dispatcher's response written back on the same link, notifications are
     * dispatched with no reply, and responses go to mResponseHandler. Parse errors and send
     * failures are logged and the message is dropped.
     */
    protected void process(final String json) {
        JSONRPC2Message msg = null;
        try {
            msg = JSONRPC2Message.parse(json);
            if (msg instanceof JSONRPC2Request) {
                JSONRPC2Response resp = dispatcher.process((JSONRPC2Request) msg, null);
                Log.d(TAG, "JSONRPC2Response str " + resp.toString());
                sendJSONRpc(resp.toString());
            } else if (msg instanceof JSONRPC2Notification) {
                dispatcher.process((JSONRPC2Notification) msg, null);
            } else if (msg instanceof JSONRPC2Response) {
                mResponseHandler.process((JSONRPC2Response) msg, mResponseMap);
            }
        } catch (JSONRPC2ParseException e) {
            Log.e(TAG, "JSONRPC2ParseException", e);
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
        }
    }

    @SuppressWarnings("unchecked")
    private void registerRPC() {
        dispatcher.register(new RequestHandler() {
            @Override
            public String[] handledRequests() {
                return new String[]{"request-ota-data", "request-start-mirror", "request-stop-mirror"};
            }

            @Override
            public JSONRPC2Response process(JSONRPC2Request request, MessageContext requestCtx) {
                switch (request.getMethod()) {
                    case "request-ota-data":
                        Log.d(TAG, " request data");
                        Map params = request.getNamedParams();
                        Object offsetParam = params != null ? params.get("data-offset") : null;
                        Object lengthParam = params != null ? params.get("data-length") : null;
                        // Both parameters must be JSON numbers; a missing or non-numeric value
                        // gets an INVALID_PARAMS error.
                        if (!(offsetParam instanceof Number) || !(lengthParam instanceof Number)) {
                            return new JSONRPC2Response(JSONRPC2Error.INVALID_PARAMS, request.getID());
                        }
                        long offsetValue = ((Number) offsetParam).longValue();
                        long lengthValue = ((Number) lengthParam).longValue();
                        // The checks run on longs, so the sum cannot overflow. Example: offset
                        // 2000000000 and length 200000000 sum to 2200000000, which is over
                        // 2147483647, so the request is refused.
                        if (offsetValue < 0 || lengthValue < 0
                                || offsetValue > Integer.MAX_VALUE || lengthValue > Integer.MAX_VALUE
                                || offsetValue + lengthValue > Integer.MAX_VALUE) {
                            return new JSONRPC2Response(JSONRPC2Error.INVALID_PARAMS, request.getID());
                        }
                        int dataOffset = (int) offsetValue;
                        int dataLength = (int) lengthValue;
                        String binaryBase64;
                        // With no OTA listener set, the reply still succeeds but carries empty
                        // data.
                        if (mOTAStatusListener != null) {
                            binaryBase64 = mOTAStatusListener.onRequestOTAData(dataOffset, dataLength);
                        } else {
                            binaryBase64 = "";
                        }
                        // The reply echoes the validated offset and length next to the data.
                        Map map = new HashMap();
                        map.put("new-fw-binary-base64", binaryBase64);
                        map.put("data-offset", dataOffset);
                        map.put("data-length", dataLength);
                        return new JSONRPC2Response(map, request.getID());
                    case "request-start-mirror":
                        // Mirroring starts before "ok" is returned; the reply does not wait for
                        // the activity.
                        initMirror();
                        return new JSONRPC2Response("ok", request.getID());
                    case "request-stop-mirror":
                        stopMirror();
                        return new JSONRPC2Response("ok", request.getID());
                    default:
                        Log.d(TAG, "unhandled method " + request.getMethod());
                        return null;
                }
            }
        });
        dispatcher.register(new NotificationHandler() {
            @Override
            public String[] handledNotifications() {
                return new String[]{"notify-ota-started","notify-ota-progress", "notify-ota-complete"};
            }

            @Override
            public void process(JSONRPC2Notification notification, MessageContext notificationCtx) {
                switch (notification.getMethod()) {
                    case "notify-ota-started":
                        if (mOTAStatusListener != null) {
                            mOTAStatusListener.onOTAStart();
                        }
                        break;
                    case "notify-ota-progress":
                        if (mOTAStatusListener != null) {
                            Map params = notification.getNamedParams();
                            // The "percentage" value is read as a Long and narrowed to int before
                            // being passed to the listener.
                            int progress = ((Long) params.get("percentage")).intValue();
                            mOTAStatusListener.onUpdateOTAProgress(progress);
                        }
                        break;
                    case "notify-ota-complete":
                        if (mOTAStatusListener != null) {
                            mOTAStatusListener.onOTAComplete();
                            // Clearing the listener means later OTA notifications are ignored
                            // until sendRequestOta sets a new one.
                            mOTAStatusListener = null;
                        }
                        break;
                    default:
                        Log.d(TAG, "unhandled notification " + notification.getMethod());
                }
            }
        });
        mResponseHandler = new ResponseHandler() {
            @Override
            public void process(JSONRPC2Response msg, HashMap<Object, String> responseMap) {
                // A response whose id was never recorded yields null and is ignored.
                String method = responseMap.get(msg.getID());
                if (method != null) {
                    Log.d(TAG, "response method " + method + " resp " + msg);
                    switch (method) {
                        case "handshake":
                            Log.d(TAG, "Handshake replyed");
                            // A refused handshake carries no result; the resend loop tries again.
                            if (!msg.indicatesSuccess()) {
                                Log.e(TAG, "Handshake refused " + msg.getError());
                                break;
                            }
                            Gson gson = new Gson();
                            // The result object is turned back into JSON text and mapped by Gson
                            // onto AccessoryInfo. It is then stored in DeviceControllerManager and
                            // given to the config listener.
                            AccessoryInfo accessoryInfo = gson.fromJson(((JSONObject) msg.getResult()).toString(), AccessoryInfo.class);
                            DeviceControllerManager.getInstance().setAccessoryInfo(accessoryInfo);
                            if (mConfigListener != null) {
                                mConfigListener.updateAccessory(accessoryInfo);
                            }
                            // The pingServer timer sees this on its next tick, stops resending,
                            // and moves on to the video format.
                            mIsPinged = true;
                            break;
                        case "videoformat":
                            Log.d(TAG, "Video format replyed");
                            // The flag is set before the flush, so the videoformat loop stops on
                            // its next tick while queued frames go out now.
                            mIsVideoFormatSent = true;
                            dequeueH264Data();
                            break;
                        case "request-ota":
                            // After this callback the server pulls firmware data through
                            // request-ota-data requests.
                            if (mOTAStatusListener != null) {
                                mOTAStatusListener.onOTAReady();
                            }
                            break;
                    }
                }
            }
        };
    }

    /**
     * When byte 4, the byte the dequeue log reads as the NAL header, equals 103, older queued
     * frames are dropped and sending restarts from this frame. Frames shorter than 5 bytes are
     * just appended.
     */
    public void enqueueH264Data(byte[] data) {
        if (data.length >= 5 && data[4] == 103) {
            h264Queue.clear();
        }
        h264Queue.add(data);
    }

    /**
     * Sends from the head of the queue, so frames leave in the order they were added; synchronized
     * so two flushes cannot interleave.
     */
    public synchronized void dequeueH264Data() {
        while (h264Queue.size() > 0) {
            byte[] data = h264Queue.remove(0);
            Log.d(TAG, "dequeueH264Data nalType = " + (data[4] & 0x1F));
            sendH264ImageBytesToServer(data);
        }
    }

    /**
     * Uses a new Timer per call, with the first tick at once. Example: if the handshake reply
     * lands at 2.5 s, handshakes go out at 0, 1000 and 2000 ms, and the 3000 ms tick cancels the
     * timer and starts the video format and mirroring. A disconnect cancels the timer at any tick.
     */
    protected void pingServer() {
        final Timer timer = new Timer();
        final TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, "Is Pinged = " + mIsPinged);
                if (!isConnected()) {
                    timer.cancel();
                } else if (!mIsPinged) {
                    sendHandShake();
                } else {
                    timer.cancel();
                    sendVideoFormatToServer();
                    initMirror();
                }
            }
        };
        timer.scheduleAtFixedRate(timerTask, 0, RESEND_PERIOD);
    }

    /**
     * Repeats the videoformat request every RESEND_PERIOD until the reply sets mIsVideoFormatSent
     * or the link drops. Width and height are read from mConfigListener on each tick, so it must
     * not be null here.
     */
    public void sendVideoFormatToServer() {
        final Timer timer = new Timer();
        final TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, "Is VideoFormat send = " + mIsVideoFormatSent);
                if (!isConnected()) {
                    timer.cancel();
                } else if (!mIsVideoFormatSent) {
                    Log.d(TAG, "width " + mConfigListener.getWidth() + " height " + mConfigListener.getHeight());
                    sendH264ImageResolutionToServer(mConfigListener.getWidth(), mConfigListener.getHeight());
                } else {
                    timer.cancel();
                }
            }
        };
        timer.scheduleAtFixedRate(timerTask, 0, RESEND_PERIOD);
    }

    public void initMirror() {
        Intent intent = new Intent(mContext, ProjectionActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed for Android to start an activity from a context that is
        // not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    private void stopMirror() {
        // Asks UsbAccessoryMirrorService to stop by sending it an intent with the stop-mirror
        // action through startService.
        Intent intent = new Intent(mContext, UsbAccessoryMirrorService.class);
        intent.setAction("com.teltetix.ezdisplay.service.stopmirror");
        mContext.startService(intent);
    }

    protected abstract boolean isConnected();

    public boolean isVideoFormatSent() {
        return mIsVideoFormatSent;
    }

    /**
     * Resetting to false lets a new sendVideoFormatToServer call resend the format and keeps
     * frames from being flushed until the next reply.
     */
    public void setIsVideoFormatSent(boolean isVideoFormatSent) {
        this.mIsVideoFormatSent = isVideoFormatSent;
    }

    public void clearH264Queue() {
        h264Queue.clear();
    }

    public void sendRequestOta(long firmwareSize, OTAStatusListener listener) {
        // The listener is stored before the request is sent, so the "request-ota" reply and the
        // following OTA requests find it.
        mOTAStatusListener = listener;
        Log.d(TAG, "try to sendRequestOta");
        HashMap<String, Object> map = new HashMap<>();
        map.put("binary-size", firmwareSize);

        JSONRPC2Request request = new JSONRPC2Request("request-ota", map, generateRpcId());
        try {
            sendJSONRpc(request);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Notifies the listener once and then drops it; later exceptions are ignored until
     * setExceptionListener is called again.
     */
    protected void handleException(IOException e) {
        if (mExceptionListener != null) {
            mExceptionListener.onException(this, e);
            mExceptionListener = null;
        }
    }

    public void setExceptionListener(OnExceptionListener listener) {
        mExceptionListener = listener;
    }
}
