/*
 * Mirrors the device screen to a remote display and can add Bluetooth audio to the session. A
 * start intent builds a display session, which is a Bluetooth-audio variant when the extras list
 * an "a2dp" type. The service connects it, starts displaying and starts a ScreenCapture whose
 * encoded H.264 frames go to the session, under a partial wake lock and a foreground notification.
 * Stop intents, a remote stop request and a connection failure all end in stopScreenCapture, which
 * tears down capture, notification, mirror state, session and wake lock in that order. An audio
 * intent sets up Bluetooth audio, and a looper thread then retries startAudio until Bluetooth
 * reports connected or the retry limit is hit.
 */
package com.teltetix.quattropod.screencast;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.teltetix.androidkit.ezcast.Api;
import com.teltetix.androidkit.ezcast.ConnectionManager;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.DisplayApi;
import com.teltetix.androidkit.ezcast.DisplayApiBuilder;
import com.teltetix.androidkit.ezcast.EzCastSdk;
import com.teltetix.quattropod.apiitem.QuattroDisplayApi;
import com.teltetix.quattropod.apiitem.QuattroDisplayBtApi;
import com.teltetix.quattropod.bluetooth.BtInfoItem;
import com.teltetix.quattropod.screencast.notification.NotificationControl;
import com.teltetix.quattropod.state.StateGateway;
import com.teltetix.screen.ScreenCapture;
import com.teltetix.util.DebugUtil;
import com.teltetix.util.DumpH264Screen;
import com.teltetix.util.OrientationUtil;
import com.teltetix.aoa.helper.MediaCodecHelper;
import com.teltetix.utils.Log;

public class ScreenCastService extends Service {

    /**
     * Id of the notification cancelled by stopNotification; the foreground notification is posted
     * under the startId instead.
     */
    public static final int STOP_MIRROR_NOTIFICATION_ID = 1001;

    /* Constant */
    public static final int H264Width_1080 = 1080;
    /**
     * Default encode size, 1080 by 1920, used unless MediaCodecHelper reports it unsupported.
     */
    public static final int H264Height_1920 = 1920;
    /**
     * Fallback size of 720 by 1280, switched to by startScreenCapture when the default is
     * rejected.
     */
    public static final int H264FallbackWidth_720 = 720;
    public static final int H264FallbackHeight_1280 = 1280;
    public static final String TAG = "ActionScreenCastService";

    /** Intent Action Keys */
    public static final String ACTION_START_SCREENCAST = "com.teltetix.quattropod.screencast.action.start";
    public static final String ACTION_START_AUDIO_SCREENCAST = "com.teltetix.quattropod.screencast.action.audio.start";
    public static final String ACTION_STOP_SCREENCAST = "com.teltetix.quattropod.screencast.action.stop";
    public static final String ACTION_STOP_SCREENCAST_FROM_NOTIFICATION = "com.teltetix.quattropod.screencast.action.stop.notification";
    public static final String KEY_SCREENCAST_DEVICE_INFO = "com.teltetix.quattropod.screencast.deviceinfo.key";
    public static final String KEY_SCREENCAST_BT_AUDIO_ADDRESS = "com.teltetix.quattropod.screencast.btaddress.key";
    public static final String KEY_SCREENCAST_BT_AUDIO_TYPE = "com.teltetix.quattropod.screencast.bttype.key";


    /**
     * Current encode size; once lowered to the fallback it is never raised again here, and
     * onConfigurationChanged derives the rotated size from it.
     */
    private int width = H264Width_1080, height = H264Height_1920;

    /**
     * Created only when DebugUtil.shouldRecordScreen is true; the codec output callback checks the
     * same flag before writing to it.
     */
    private DumpH264Screen dumpH264Screen;
    private ScreenCapture screenCapture;
    /**
     * Bound client's listener, told of remote display events after the session's own handling;
     * releaseDisplay clears it, so it has to be set again for each session.
     */
    private DisplayApi.DisplayListener displayListener;

    /**
     * Null when no session is active; set by createDisplayApi and cleared by releaseDisplay, and
     * the audio path casts it to QuattroDisplayBtApi.
     */
    private QuattroDisplayApi displayApi;
    private IBinder binder = new ScreenCastBinder();

    /**
     * Retry limit and delay in milliseconds. With 5 and 7000, counts 0 to 4 each call startAudio,
     * 7 s apart, and the run with count 5 at about 35 s ends the loop unless Bluetooth connected
     * earlier.
     */
    private LooperThread tryStartAudioThread;
    private final int maxTry = 5;
    private int retryInterval = 7000;
    private int retryCount = 0;
    private tryStartAudioRunnable tryStartAudioRunnable = new tryStartAudioRunnable();
    /**
     * Start intent kept so createDisplayApi can pass it on to startDisplay and ScreenCapture;
     * onStartCommand stores it before calling createDisplayApi.
     */
    private Intent intent;
    private PowerManager.WakeLock wakeLock;


    public void setDisplayListener(DisplayApi.DisplayListener displayListener) {
        this.displayListener = displayListener;

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Takes a partial wake lock with no timeout, so the CPU keeps running while the screen is off
     * until releaseWakeLock runs.
     */
    private void acquireWakeLock() {
        // A lock from an earlier start is released, not left held.
        releaseWakeLock();
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "QuattroPod:QuattroWakeLock");
        if (wakeLock != null) {
            wakeLock.acquire();
        }

    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Picks a path from the intent's action. Both stop actions do the same thing, and
     * START_NOT_STICKY keeps the system from restarting the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START_SCREENCAST)){
            // get displayApi

            DeviceInfo deviceInfo = intent.getParcelableExtra(KEY_SCREENCAST_DEVICE_INFO);
            BtInfoItem btInfoItem = null;
            // Bluetooth details are used only when both the address and the type list are present;
            // otherwise the session is a plain one.
            if (intent.hasExtra(KEY_SCREENCAST_BT_AUDIO_ADDRESS) && intent.hasExtra(KEY_SCREENCAST_BT_AUDIO_TYPE)) {
                btInfoItem = new BtInfoItem(intent.getStringExtra(KEY_SCREENCAST_BT_AUDIO_ADDRESS),
                        intent.getStringArrayListExtra(KEY_SCREENCAST_BT_AUDIO_TYPE));
            }
            this.intent = intent;
            createDisplayApi(deviceInfo, startId, btInfoItem);
            // By this point createDisplayApi has connected the session and created screenCapture
            // through startDisplay, so the floating signal call has a capture to use.
            acquireWakeLock();
            screenCapture.startFloatingSignal(this);
        } else if (action.equals(ACTION_START_AUDIO_SCREENCAST)) {
            setupAndstartBluetoothAudio();
        } else if (action.equals(ACTION_STOP_SCREENCAST)){
            if (screenCapture != null)
                screenCapture.stopFloatingSignal(this);
            stopScreenCapture();
        } else if (action.equals(ACTION_STOP_SCREENCAST_FROM_NOTIFICATION)){
            if (screenCapture != null)
                screenCapture.stopFloatingSignal(this);
            stopScreenCapture();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Size for the new orientation, taken from the stored width and height; only a running
        // capture is restarted with it.
        OrientationUtil.rec square = OrientationUtil.getSquare(width, height, newConfig.orientation);

        if (screenCapture != null) {
            screenCapture.restart(square.width, square.height);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    /**
     * Synchronized with stopScreenCapture, so a capture is never created and torn down at the same
     * time.
     */
    public synchronized void startScreenCapture(Intent intent, int startId) {
        if (!MediaCodecHelper.isH264SizeSupported(width, height)) {
            width = H264FallbackWidth_720;
            height = H264FallbackHeight_1280;
        }

        // A capture from an earlier start is stopped before it is replaced.
        if (screenCapture != null) {
            screenCapture.stopScreenCapture();
        }
        screenCapture = new ScreenCapture(this, intent, width, height);
        // Each encoded frame goes straight to the current session. Any exception, including one
        // from a session that releaseDisplay has already nulled, is printed and that frame is
        // dropped.
        screenCapture.setDataCallback(new ScreenCapture.DataCallback() {
            @Override
            public void dataBufferAvailable(byte[] outData, int width, int height) {
                try {
                    displayApi.sendH264EncodedScreenData(outData, width, height);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

        screenCapture.setDisplayListener(new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {

            }

            @Override
            public void onDisplayRemoved(int displayId) {

            }

            @Override
            public void onDisplayChanged(int displayId) {
                // Any change to the capture display cancels the stop-mirroring notification.
                stopNotification();
            }
        });

        screenCapture.setVirtualCallback(new VirtualDisplay.Callback() {
            @Override
            public void onPaused() {
                super.onPaused();
            }

            @Override
            public void onResumed() {
                super.onResumed();

            }

            @Override
            public void onStopped() {
                // The notification is also cancelled when the virtual display stops.
                stopNotification();
                super.onStopped();
            }
        });

        // Codec callbacks are used only to copy output buffers into the debug dump; the other
        // events are ignored.
        screenCapture.setMediaCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {

            }

            @Override
            public void onOutputBufferAvailable(@NonNull MediaCodec codec, int index, @NonNull MediaCodec.BufferInfo info) {

                if (DebugUtil.shouldRecordScreen(ScreenCastService.this)) {
                    dumpH264Screen.write(codec, index, info);
                }
            }

            @Override
            public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {

            }

            @Override
            public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {

            }
        });

        // The dump file is sized to the final encode size, after any fallback to 720 by 1280.
        if (DebugUtil.shouldRecordScreen(this)) {
            dumpH264Screen = new DumpH264Screen();
            dumpH264Screen.init(width, height);
        }

        Notification notification = NotificationControl.buildNotificationControl(this);
        // Puts the service in the foreground, using startId as the notification id.
        startForeground(startId, notification);

    }


    /**
     * Every step checks for null, so a second call after teardown only repeats the notification
     * cancel, stopForeground, setMirrorStop and, in record mode, the dump save.
     */
    public synchronized void stopScreenCapture() {
        stopNotification();

        if (screenCapture != null) {
            screenCapture.stopScreenCapture();
            screenCapture = null;
        }
        // Removes the foreground notification posted by startScreenCapture.
        stopForeground(true);


        if (StateGateway.getInstance() != null) {
            StateGateway.getInstance().setMirrorStop();
        }

        // The debug dump is saved only while recording is still turned on.
        if (DebugUtil.shouldRecordScreen(this)) {

            if (dumpH264Screen != null) {
                dumpH264Screen.save();
            }
        }
        // Runs after capture has stopped, so no frame is sent to a disconnected display.
        releaseDisplay();
        releaseWakeLock();
    }

    /**
     * Requires a session built as QuattroDisplayBtApi, which means an earlier start intent must
     * have carried an a2dp type. The retry thread starts only once the Bluetooth profile connects
     * and the split count is at most 1.
     */
    private void setupAndstartBluetoothAudio() {
        ((QuattroDisplayBtApi)displayApi).initBtAudioControl(getApplicationContext(), new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                if (displayApi != null && displayApi.getSplitCount() <= 1) {
                    tryStartAudioThread = new LooperThread();
                    tryStartAudioThread.start();
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
                // Losing the profile stops pending retries before audio is stopped, so no retry
                // can restart it.
                stopTryAudioThread();
                if (displayApi != null)
                    displayApi.stopAudio();
            }
        });
    }

    /**
     * Order matters: displaying and audio stop, and retries are cancelled, before disconnect; the
     * field is nulled last, which also ends any retry that still runs.
     */
    private void releaseDisplay() {
        if (displayApi != null) {
            displayApi.stopDisplaying();
            stopTryAudioThread();
            displayApi.stopAudio();
            displayApi.disconnect();
            displayApi = null;
        }

        displayListener = null;
    }

    /**
     * True from startScreenCapture until stopScreenCapture, whatever state the session is in.
     */
    public boolean isCapturing() {
        return !(screenCapture == null);
    }

    private void stopNotification() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(STOP_MIRROR_NOTIFICATION_ID);
    }


    /**
     * An existing session is reused as is. The Bluetooth variant is chosen only when the type list
     * contains "a2dp", and a missing or non-a2dp type gives the plain wrapper.
     */
    private void createDisplayApi(DeviceInfo deviceInfo, int startId, BtInfoItem btInfoItem) {
        if (displayApi == null) {
            if (null == btInfoItem) {
                displayApi = new QuattroDisplayApi(buildDisplayApi(deviceInfo));
            } else {
                if(btInfoItem.type.contains("a2dp")) {
                    displayApi = new QuattroDisplayBtApi(buildDisplayApi(deviceInfo), btInfoItem);
                } else {
                    displayApi = new QuattroDisplayApi(buildDisplayApi(deviceInfo));
                }
            }
        }
        // Runs even for a reused session, so connect and startDisplaying are called again on it.
        startDisplay(intent, startId);
    }

    /**
     * Connects and starts displaying, records the mirror start in StateGateway, and only then
     * begins capture, so frames have a session to go to.
     */
    private void startDisplay(Intent intent, int startId) {
        if (displayApi != null) {
            displayApi.connect();
            displayApi.startDisplaying();
            StateGateway.getInstance().setMirrorStart(displayApi);
            startScreenCapture(intent, startId);
        }
    }

    /**
     * Every remote event is first passed to the wrapper if it implements
     * DisplayApi.DisplayListener, then handled here, then passed to the bound client's listener.
     */
    private DisplayApi buildDisplayApi(DeviceInfo deviceInfo) {
        return (DisplayApi) new DisplayApiBuilder(EzCastSdk.getSharedSdk(), deviceInfo)
                .setDisplayListener(new DisplayApi.DisplayListener() {

                    @Override
                    public void remoteRequestToStartDisplaying(DisplayApi display, int splitCount, int position) {
                        Log.d("displayApi log", "remoteRequestToStartDisplaying");
                        if (displayApi instanceof DisplayApi.DisplayListener) {
                            displayApi.remoteRequestToStartDisplaying(display, splitCount, position);
                        }

                        if (displayListener != null) {
                            displayListener.remoteRequestToStartDisplaying(display, splitCount, position);
                        }
                    }

                    @Override
                    public void remoteRequestToStopDisplaying(DisplayApi display) {
                        Log.d("displayApi log", "remoteRequestToStopDisplaying");
                        if (displayApi instanceof DisplayApi.DisplayListener) {
                            displayApi.remoteRequestToStopDisplaying(display);
                        }
                        // Kept before stopScreenCapture drops it with the session.
                        DisplayApi.DisplayListener listener = displayListener;
                        // Tears down the whole local session, after which the client is told using
                        // the saved reference.
                        stopScreenCapture();
                        if (listener != null) {
                            listener.remoteRequestToStopDisplaying(display);
                        }
                    }

                    @Override
                    public void remoteRequestToDisconnect(DisplayApi display) {
                        Log.d("displayApi log", "remoteRequestToDisconnect");
                        if (displayApi instanceof DisplayApi.DisplayListener) {
                            displayApi.remoteRequestToDisconnect(display);
                        }
                        // A disconnect request only reports a display error; it does not stop
                        // capture here.
                        StateGateway.getInstance().anounceDisplayError();
                        if (displayListener != null) {
                            displayListener.remoteRequestToDisconnect(display);
                        }
                    }

                    @Override
                    public void positionDidChange(DisplayApi display, int splitCount, int position) {
                        Log.d("displayApi log", "positionDidChange");
                        if (displayApi instanceof DisplayApi.DisplayListener) {
                            displayApi.positionDidChange(display, splitCount, position);
                        }

                        // Asks the display to resend its last image; a failure is printed and the
                        // client is still notified.
                        try {
                            display.resendLastImage();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (displayListener != null) {
                            displayListener.positionDidChange(display, splitCount, position);
                        }
                    }

                    @Override
                    public void roleDidChange(DisplayApi display, DisplayApi.Role newRole) {
                        if (displayApi instanceof DisplayApi.DisplayListener) {
                            displayApi.roleDidChange(display, newRole);
                        }
                        Log.d("displayApi log", "roleDidChange");

                        if (displayListener != null) {
                            displayListener.roleDidChange(display, newRole);
                        }
                    }
                }).setConnectionManager(new ConnectionManager() {
                    // A failed connection ends the session first, then reports the error through
                    // StateGateway.
                    @Override
                    public void onConnectionFailed(Api api, Exception error) {
                        stopScreenCapture();
                        StateGateway.getInstance().anounceDisplayError();
                    }
                })
                .build();
    }


    /**
     * Retry thread with its own looper, so the delays between audio attempts never block the main
     * thread.
     */
    private class LooperThread extends Thread {

        private Looper myLooper;


        private  Handler handler;
        protected Handler getHandler() {
            return handler;
        }



        @Override
        public void run() {
            // Sets up the looper and handler, posts the first attempt, then wakes any thread in
            // stopTryAudioThread waiting for the handler.
            Looper.prepare();
            myLooper = Looper.myLooper();
            handler = new Handler();
            // getLoopHandler reads the service's field, which points at this thread because
            // onServiceConnected assigns it before start.
            getLoopHandler().post(tryStartAudioRunnable);

            synchronized(this) {
                notifyAll();
            }

            Looper.loop();
        }

        public void stopLooper() {
            if(myLooper != null)
                myLooper.quit();
        }

    }

    /**
     * One audio attempt per run, posted again by tryToStartAudio after each attempt that is not
     * the last.
     */
    private class tryStartAudioRunnable implements Runnable {

        @Override
        public void run() {
            // Counted before the attempt, so a reset when the loop ends holds for the next one.
            tryToStartAudio(retryCount++);
        }
    }

    /**
     * Runs on the retry thread. No session stops the loop; reaching maxTry or a connected
     * Bluetooth state stops it after an optional debug toast; otherwise it calls startAudio and
     * schedules the next attempt after retryInterval.
     */
    private void tryToStartAudio(final int count) {

        if (displayApi == null) {
            stopTryAudioThread();
        }
        else if (count == maxTry || StateGateway.getInstance().getBluetoothState() == StateGateway.BluetoothState.CONNECTED) {

            if (DebugUtil.isDebugMode(ScreenCastService.this)) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                // Toasts are posted to the main looper because this runs on the retry thread. If
                // both conditions hold, the connected message wins because it is set last.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String msg = "";
                        if (count == maxTry) {
                            msg = "reached max try. Bluetooth connect failed.";
                        }
                        if (StateGateway.getInstance().getBluetoothState() == StateGateway.BluetoothState.CONNECTED) {
                            msg = "Successfully connect to Bluetooth device";
                        }
                        Toast.makeText(ScreenCastService.this, msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            stopTryAudioThread();
        }
        else {
            if (DebugUtil.isDebugMode(ScreenCastService.this)) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Shows the attempt number counted from 1, so count 0 is shown as 1.
                        String msg = "connect Bluetooth device, count : " + (count + 1);
                        Toast.makeText(ScreenCastService.this, msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            displayApi.startAudio();
            getLoopHandler().postDelayed(tryStartAudioRunnable, retryInterval);
        }
    }


    /**
     * Null when there is no retry thread or when its run has not yet created the handler.
     */
    protected Handler getLoopHandler() {
        return (tryStartAudioThread != null)? tryStartAudioThread.getHandler(): null;
    }

    /**
     * Cancels the pending attempt, quits the looper and waits up to 3 s for the thread to end. The
     * count is reset to 0 even when no thread exists.
     */
    private void stopTryAudioThread() {
        if (tryStartAudioThread != null) {
            // Waits for a just-started retry thread to set its handler and notify.
            synchronized (tryStartAudioThread) {
                while (getLoopHandler() == null) {
                    try {
                        tryStartAudioThread.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Removing the callback first keeps an attempt that is already queued from running
            // after the looper is told to quit.
            getLoopHandler().removeCallbacks(tryStartAudioRunnable);
            tryStartAudioThread.stopLooper();
            try {
                tryStartAudioThread.join(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            tryStartAudioThread = null;
        }
        retryCount = 0;
    }



    /**
     * Handed to bound clients so they can reach the service, for example to set the display
     * listener or check isCapturing.
     */
    public class ScreenCastBinder extends Binder {
        public ScreenCastService getService() {
            return ScreenCastService.this;
        }
    }



}
