/*
 * Runs an Android service that mirrors the phone screen to a USB accessory as an H.264 stream,
 * driven by intent actions. An init action opens a client for the accessory, or a fake one in test
 * mode. A start action takes the accessory's resolution and the capture grant, goes foreground
 * with a notification and starts a ScreenCapture whose encoded buffers are queued on the device
 * controller. Stop and cancel actions end the session and set the controller's state. Output size
 * follows orientation, and orientation changes resend the video format and restart capture.
 */
package com.teltetix.aoa.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import com.teltetix.aoa.api.DeviceState;
import com.teltetix.aoa.api.jrpc.Client;
import com.teltetix.aoa.bluetooth.BtConnectActivity;
import com.teltetix.aoa.device.AccessoryInfo;
import com.teltetix.aoa.device.DeviceControllerManager;
import com.teltetix.aoa.helper.MediaCodecHelper;
import com.teltetix.util.DebugUtil;
import com.teltetix.util.DumpH264Screen;
import com.teltetix.quattropod.R;
import com.teltetix.screen.ScreenCapture;
import com.teltetix.util.DeviceUtils;
import com.teltetix.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;

import org.jcodec.common.model.Size;

public class UsbAccessoryMirrorService extends Service {
    private static final String TAG = "UsbAccessoryMirrorService";
    private static final String WEB_HELP_URL = "https://support.example/service/aoa";
    public static final int RESEND_PERIOD = 1000;
    public static final int STOP_MIRROR_NOTIFICATION_ID = 1001;

    public static final String ACTION_INIT_MIRROR = "com.teltetix.ezdisplay.service.initaccessorymirror";
    public static final String ACTION_INIT_MIRROR_TEST = "com.teltetix.ezdisplay.service.initaccessorymirrortest";
    public static final String ACTION_START_MIRROR = "com.teltetix.ezdisplay.service.startmirror";
    public static final String ACTION_STOP_MIRROR = "com.teltetix.ezdisplay.service.stopmirror";
    public static final String ACTION_CANCEL_MIRROR = "com.teltetix.ezdisplay.service.cancelmirror";

    public static final String KEY_USB_ACCESSORY = "com.teltetix.ezdisplay.service.usb_accessory";

    /**
     * Holds -10001, the same value onStartCommand uses as the default when the result-code extra
     * is absent.
     */
    private int mResultCode = -10001;
    private Intent mResultData = null;
    private Intent mResultIntent;

    /**
     * Set true when a capture starts and false again in releaseResource; a second start while it
     * is true is ignored.
     */
    private boolean mIsMirroring = false;

    private int mTargetWidth;
    private int mTargetHeight;
    private int mLandScapeWidth;
    private int mLandScapeHeight;

    private int mPortraitWidth;
    private int mPortraitHeight;
    private int mScreenDensity;
    private Notification mNotification;
    /**
     * Set true after a stop so that encoder buffers arriving late are dropped; each new start
     * resets it.
     */
    private boolean mStoppingScreenCapture;
    private int mStartId;
    private PowerManager.WakeLock mWakeLock;
    /**
     * Raised on every start action and cleared after the first encoded output has reported
     * MIRROR_ON.
     */
    private boolean mNeedInformMirrorStatus;
    private AccessoryInfo mAccessoryInfo;
    /**
     * Stays null until an init action arrives; while it is null, getWidth and getHeight fall back
     * to the landscape size.
     */
    private Configuration mConfig;
    private DisplayManager mDisplayManager;


    /**
     * Shared by all instances. The post-increment returns the current value and then advances it,
     * so the first call returns 0; past Integer.MAX_VALUE it wraps to negative.
     */
    private static int commandSequenceNumber;
    protected static int getCommandSequenceNumber() {
        return commandSequenceNumber++;
    }
    private static final int QUALITY_DEFAULT = 0;
    private static final int QUALITY_HIGH = 1;

    private ScreenCapture screenCapture;
    private String mWebUrl;
    /**
     * Acts only when the orientation class differs from the stored one; a size change within the
     * same orientation returns early and does not restart capture.
     */
    private BroadcastReceiver onConfigurationChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Configuration curConfig = getResources().getConfiguration();
            Log.d(TAG, "ACTION_CONFIGURATION_CHANGED, W = " + getWidth() + ", H = " + getHeight() + ", isMirroring: " + isMirroring());
            if (mConfig.orientation == curConfig.orientation) {
                Log.d(TAG, "Same orientation, return");
                return;
            } else {
                mConfig = curConfig;
                restartCapture();
            }
        }
    };
    private FileOutputStream mTestOutMp4;
    UsbAccessory mAccessory;
    private boolean isUsbReceiverRegistered = false;
    private boolean isTest;
    private Client mClient;

    /**
     * Lets the client push new accessory info, which recomputes both orientation sizes. It also
     * lets the client read the output size the service would use right now.
     */
    private Client.ConfigListener mConfigListener = new Client.ConfigListener() {
        @Override
        public void updateAccessory(AccessoryInfo accessory) {
            updateSupportResolution(accessory);
        }

        @Override
        public int getWidth() {
            return UsbAccessoryMirrorService.this.getWidth();
        }

        @Override
        public int getHeight() {
            return UsbAccessoryMirrorService.this.getHeight();
        }
    };
    /**
     * Any accessory detach stops capture. Only a detach of the opened accessory also closes the
     * client and sets the controller state to IDLE.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
                stopScreenCapture();
                UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                if (accessory != null && accessory.equals(mAccessory)) {
                    Toast.makeText(UsbAccessoryMirrorService.this, mAccessory.getDescription() + " DETACHED", Toast.LENGTH_SHORT).show();
                    closeAccessory();
                    DeviceControllerManager.getInstance().setState(DeviceState.IDLE);
                }
            }
        }
    };

    public UsbAccessoryMirrorService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Sets the default target size, so that a resolution is in place before any accessory info
        // arrives.
        initSreencastService();
        registerReceiver(onConfigurationChangedReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(onConfigurationChangedReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is used only through startService intents.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                Log.d(TAG, "State Action = " + action);
            }
            if (action != null) {
                if (action.equals(ACTION_INIT_MIRROR)) {
                    mWebUrl = WEB_HELP_URL;
                    mConfig = getResources().getConfiguration();
                    Bundle extras = intent.getExtras();
                    // The first init creates the client from the parcelled accessory. A later init
                    // reuses the existing client and asks it to set up mirroring again.
                    if (mClient == null) {
                        mAccessory = extras.getParcelable(UsbAccessoryMirrorService.KEY_USB_ACCESSORY);
                        openAccessory();
                    } else {
                        mClient.initMirror();
                    }
                    // Only the real init path listens for detach; the test path has no physical
                    // accessory to lose.
                    registerUsbReceiver();
                } else if (action.equals(ACTION_INIT_MIRROR_TEST)) {
                    isTest = true;
                    mWebUrl = WEB_HELP_URL;
                    mConfig = getResources().getConfiguration();
                    if (mClient == null) {
                        openAccessory();
                    } else {
                        mClient.initMirror();
                    }
                } else if (action.equals(ACTION_START_MIRROR)) {
                    mNeedInformMirrorStatus = true;
                    // A start goes ahead only when the result code differs from the -10001
                    // default, the result intent is present and the controller already holds
                    // accessory info. Otherwise the intent is dropped without a message.
                    int resultCode = intent.getIntExtra("actions.service.result.code.key", -10001);
                    mAccessoryInfo = DeviceControllerManager.getInstance().getAccessoryInfo();
                    Intent resultData = intent.getParcelableExtra("actions.service.result.intent.key");
                    if (resultCode != -10001 && resultData != null && mAccessoryInfo != null) {
                        updateSupportResolution(mAccessoryInfo);
                        setupResult(intent);
                        // The start id doubles as the id for startForeground, so buildNotification
                        // must run before startScreenCapture fills mNotification.
                        mStartId = startId;
                        buildNotification();
                        startScreenCapture(intent);

                    }
                } else if (action.equals(ACTION_STOP_MIRROR)) {
                    cancelNotification();
                    stopScreenCapture();
                    DeviceControllerManager.getInstance().setState(DeviceState.MIRROR_OFF);
                } else if (action.equals(ACTION_CANCEL_MIRROR)) {
                    DeviceControllerManager.getInstance().setState(DeviceState.MIRROR_OFF);
                } else {
                    Log.d(TAG, "receive action " + action + " is not supported");
                }
            }
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it; a new
        // init and start are needed.
        return START_NOT_STICKY;
    }

    /**
     * The accessory's size is adopted only if the H.264 encoder supports it; otherwise the
     * previous target stays. For example, an unsupported 1920x1080 on a device limited to 1280x720
     * keeps 1280x720. Both orientation sizes are then derived from the target.
     */
    private void updateSupportResolution(AccessoryInfo accessory) {
        int landscapeW = accessory.getWidth();
        int landscapeH = accessory.getHeight();
        if (MediaCodecHelper.isH264SizeSupported(landscapeW, landscapeH)) {
            mTargetWidth = landscapeW;
            mTargetHeight = landscapeH;
        }
        calculateLandscapeSize();
        calculatePortraitSize();
        Log.d(TAG, " landscape w " + mLandScapeWidth + " h " + mLandScapeHeight +
                " portrait w " + mPortraitWidth + " h " + mPortraitHeight);
    }

    public void setupResult( Intent resultData) {

        mResultIntent = resultData;
    }

    /**
     * Takes the wake lock and the foreground state first. It then replaces any old ScreenCapture
     * and wires its data, display, virtual-display and codec callbacks before returning.
     */
    private void startScreenCapture(Intent data) {

        if (mIsMirroring) {
            Log.d(TAG, "already capture");
            return;
        }
        createWakeLockIfNeed(this);
        startForeground(mStartId, mNotification);
        mStoppingScreenCapture = false;
        mIsMirroring = true;
        Log.d(TAG, "startScreenCapture");

        // A capture left running after its display turned off is stopped before the new one, and
        // its late onStopped no longer reaches this session.
        if (screenCapture != null) {
            screenCapture.setVirtualCallback(null);
            screenCapture.stopScreenCapture();
        }
        // The encoder format is built when ScreenCapture asks for it, always at high quality and
        // at the size getWidth and getHeight give at that moment.
        screenCapture = new ScreenCapture(this, data, getWidth(), getHeight(), new ScreenCapture.MediaFormatI() {
            @Override
            public MediaFormat getMediaFormat() {
                return getMediaFormatImp(QUALITY_HIGH);
            }
        });

        screenCapture.setDataCallback(new ScreenCapture.DataCallback() {
            @Override
            public void dataBufferAvailable(byte[] buffer, int length, int type) {

                // Runs for each encoded buffer. The buffer is optionally written to the dump file
                // and always handed to the device controller unless a stop is under way.
                if (!mStoppingScreenCapture) {
                    if (DebugUtil.shouldRecordScreen(getApplicationContext())) {
                        try {
                            if (mTestOutMp4 != null) {
                                mTestOutMp4.write(buffer, 0, buffer.length);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Until the controller reports the video format as sent, buffers only
                    // accumulate in its queue. After that, each new buffer is queued and followed
                    // by one dequeue call.
                    if(DeviceControllerManager.getInstance().isVideoFormatSent()) {
                        DeviceControllerManager.getInstance().enqueueH264Data(buffer);
                        DeviceControllerManager.getInstance().dequeueH264Data();
                    }else
                        DeviceControllerManager.getInstance().enqueueH264Data(buffer);
                }
            }
        });
        // Display Listener
        screenCapture.setDisplayListener(new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
                Log.d(TAG, "DisplayAdd");
            }

            @Override
            public void onDisplayChanged(int displayId) {
                Log.d(TAG, "DisplayChanged");
                Display ds = mDisplayManager.getDisplay(displayId);

                // Only the service's own virtual display is watched; when its state turns off, the
                // session leaves the foreground and releases its resources as if stopped.
                if ("SCREENCAST_VIRTUAL".equals(ds.getName()) && ds.getState() == Display.STATE_OFF) {
                    stopForeground(true);
                    releaseResource();
                }
            }

            @Override
            public void onDisplayRemoved(int displayId) {
                Log.d(TAG, "DisplayRemove");
            }
        });

        // onResumed opens a fresh dump file when screen recording is enabled, closing any previous
        // one. onStopped ends the session the same way a display turning off does.
        screenCapture.setVirtualCallback(new VirtualDisplay.Callback() {
            @Override
            public void onResumed() {
                Log.i(TAG, "onResumed");
                super.onResumed();
                if (DebugUtil.shouldRecordScreen(getApplicationContext())) {
                    try {
                        File dir = new File(Environment.getExternalStorageDirectory().getPath(), "testscreencapture");
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        // Dump files hold the raw H.264 stream, named after the time and size, for
                        // example <time>_1280_720.h264; a second dump within the minute appends.
                        if (mTestOutMp4 != null) {
                            mTestOutMp4.close();
                        }
                        mTestOutMp4 = new FileOutputStream(new File(dir, DumpH264Screen.getISO8601DateTime(new Date()) + "_" + getWidth() + "_" + getHeight() + ".h264"), true);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onPaused() {
                Log.i(TAG, "onPaused");
                super.onPaused();
            }

            @Override
            public void onStopped() {
                Log.i(TAG, "onStopped");
                super.onStopped();
                stopForeground(true);
                releaseResource();
            }

        });
        // Encoded data reaches the controller through the data callback. The codec callback set
        // here only logs and reports mirroring status.
        setMediecodecCallback(screenCapture);
    }

    /**
     * Installs a MediaCodec callback whose output handler copies each encoded buffer just to log
     * its size and NAL type. It then reports MIRROR_ON once per start through
     * informMirrorStatusIfNeed.
     */
    private void setMediecodecCallback(ScreenCapture screenCapture) {
        screenCapture.setMediaCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec mediaCodec, int i) {
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec mediaCodec, int i, MediaCodec.BufferInfo bufferInfo) {

                Log.d(TAG, "onOutputBufferAvailable");
                long start = System.currentTimeMillis();
                ByteBuffer encodedData = mediaCodec.getOutputBuffer(i);
                // Position and limit from BufferInfo select the valid bytes. With offset 0 and
                // size 3000, exactly 3000 bytes are copied into data.
                encodedData.position(bufferInfo.offset);
                encodedData.limit(bufferInfo.offset + bufferInfo.size);
                byte[] data = new byte[bufferInfo.size];
                encodedData.get(data);

                // Byte 4 follows a four-byte start code and is the NAL header, whose low five bits
                // give the type; for example 0x67 & 0x1f is 7, an SPS. The length check keeps the
                // index in range.
                if (data.length >= 5) {
                    Log.d(TAG, "H264 data size = " + data.length + ", nal type " + (data[4] & 0x1f));
                    Log.d(TAG, "elapse time = " + (System.currentTimeMillis() - start));
                }
                informMirrorStatusIfNeed();
            }

            @Override
            public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
                Log.e(TAG, "onError", e.getCause());
            }

            @Override
            public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {
            }
        });
    }


    /**
     * Quality maps to default 3.84 Mbit/s at 60 fps, high 7.68 Mbit/s at 60 fps, and any other
     * value 3.84 Mbit/s at 24 fps. Every case uses a one-second key-frame interval.
     */
    private MediaFormat getMediaFormatImp(int quality) {
        MediaFormat format;
        switch (quality) {
            case QUALITY_DEFAULT:
                format = getMediaFormat(3840000, 60, 1);
                break;
            case QUALITY_HIGH:
                format = getMediaFormat(7680000, 60, 1);
                break;
            default:
                format = getMediaFormat(3840000, 24, 1);
                break;
        }
        return format;
    }

    /**
     * Builds an AVC format at the current orientation's size. The surface color format makes the
     * encoder take frames from an input Surface rather than from byte buffers.
     */
    private MediaFormat getMediaFormat(int bitrate, int frameRate, int iFrameInterval) {

        MediaFormat mformat = MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC,
                getWidth(),
                getHeight());

        mformat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        mformat.setFloat(MediaFormat.KEY_FRAME_RATE, frameRate);
        mformat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        mformat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        return mformat;
    }

    /**
     * Closes the dump file only when recording is enabled. It always clears the mirroring flag and
     * cancels the stop notification, so it can run from both the stop path and the display
     * callbacks.
     */
    private void releaseResource() {
        if (DebugUtil.shouldRecordScreen(getApplicationContext()) && mTestOutMp4 != null) {
            try {
                mTestOutMp4.flush();
                mTestOutMp4.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        mIsMirroring = false;
        cancelNotification();
    }

    private void cancelNotification() {
        NotificationManager mm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mm.cancel(STOP_MIRROR_NOTIFICATION_ID);
    }

    /**
     * The Stop casting action sends ACTION_STOP_MIRROR back to this service through
     * onStartCommand. On API 26 and later a low-importance channel is created first and the
     * notification is tied to it.
     */
    private void buildNotification() {
        Intent stopIntent = new Intent(this, UsbAccessoryMirrorService.class);
        stopIntent.setAction(ACTION_STOP_MIRROR);
        PendingIntent stopPendingIntent = PendingIntent.getService(this,0,stopIntent,0);
        Bitmap largeIcon = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);

        Notification.Builder notificationBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            String NOTIFICATION_CHANNEL_ID = "ScreenMirrorChannelID";
            String channelName = "Mirror";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription("mirroring");
            mNotificationManager.createNotificationChannel(notificationChannel);
            notificationBuilder = new Notification.Builder(this)
                    .setLargeIcon(largeIcon)
                    .setSmallIcon(R.drawable.ani_screen_casting)
                    .setContentTitle("Screen casting")
                    .setChannelId(NOTIFICATION_CHANNEL_ID);
            notificationBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop casting", stopPendingIntent);
            mNotification = notificationBuilder.build();
        } else {

            notificationBuilder = new Notification.Builder(this)
                    .setLargeIcon(largeIcon)
                    .setSmallIcon(R.drawable.ani_screen_casting)
                    .setContentTitle("Screen casting");
            notificationBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop casting", stopPendingIntent);

            mNotification = notificationBuilder.build();
        }
    }

    /**
     * Defaults the target to 1280x720 and raises it to 1920x1080 when the encoder supports 1080p.
     * It also caches the display manager used by the display listener.
     */
    private void initSreencastService() {
        DisplayMetrics metrics = new DisplayMetrics();
        mDisplayManager = (DisplayManager)getSystemService(DISPLAY_SERVICE);
        WindowManager mWm = (WindowManager) getSystemService(WINDOW_SERVICE);
        mWm.getDefaultDisplay().getMetrics(metrics);
        mTargetWidth = 1280;
        mTargetHeight = 720;
        if(MediaCodecHelper.isH264Support1080p()) {
            mTargetWidth = 1920;
            mTargetHeight = 1080;
        }
        mScreenDensity = metrics.densityDpi;

    }

    /**
     * Does nothing unless a capture is running or left running. The steps run in order: stop the
     * encoder, release files and the notification, leave the foreground, then mark stopping for
     * late callbacks. The detach receiver stays until the accessory is closed.
     */
    public void stopScreenCapture() {

        // Returns early only when neither a session flag nor a capture object remains, so a
        // capture left running after mIsMirroring was cleared is still stopped.
        if (!mIsMirroring && screenCapture == null)
            return;

        if(screenCapture != null) {
            screenCapture.stopScreenCapture();
            screenCapture = null;
            releaseResource();
        }
        stopForeground(true);

        mStoppingScreenCapture = true;

        Log.d(TAG, "stopScreenCapture");

    }

    /**
     * The lock is created and acquired once. It is held across sessions until closeAccessory
     * releases it.
     */
    private void createWakeLockIfNeed(Context context) {
        if (mWakeLock == null) {
            PowerManager pm =
                    (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "usbdisplay:mirrorservice");
            if (!mWakeLock.isHeld()) {
                mWakeLock.acquire();
            }
        }
    }

    private void releaseWakeLock() {
        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            mWakeLock = null;
        }
    }

    /**
     * The flag and the synchronized methods keep register and unregister paired, so repeated init
     * actions add only one receiver.
     */
    public synchronized void registerUsbReceiver() {
        if(!isUsbReceiverRegistered) {
            final IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
            registerReceiver(mUsbReceiver, filter);
            isUsbReceiverRegistered = true;
        }
    }

    public synchronized void unregisterUsbReceiver() {
        if(isUsbReceiverRegistered) {
            unregisterReceiver(mUsbReceiver);
            isUsbReceiverRegistered = false;
        }
    }

    /**
     * Test mode builds a fake client with no accessory. Any client exception stops capture and
     * closes the accessory, leaving mClient null so the next init opens a new one.
     */
    private synchronized void openAccessory() {
        if(isTest)
            mClient = DeviceControllerManager.getInstance().createFakeClient(this, mConfigListener);
        else
            mClient = DeviceControllerManager.getInstance().createClient(this, mConfigListener,  mAccessory);
        mClient.setExceptionListener(new Client.OnExceptionListener() {
            @Override
            public void onException(Client client, Exception e) {
                stopScreenCapture();
                closeAccessory();
            }
        });
    }

    /**
     * Clears the controller's accessory info and releases its client, then drops the wake lock and
     * detach receiver. Nulling mClient makes the next init take the open path.
     */
    private synchronized void closeAccessory() {
        DeviceControllerManager.getInstance().setAccessoryInfo(null);
        DeviceControllerManager.getInstance().releaseClient();
        releaseWakeLock();
        unregisterUsbReceiver();
        mClient = null;
    }


    /**
     * A landscape configuration is never portrait. Otherwise display rotation 0 or 180 counts as
     * portrait, and 90 or 270 does not.
     */
    private boolean isPortrait() {
        if (mConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        } else {
            final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            int rotation = windowManager.getDefaultDisplay().getRotation();
            return rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
        }
    }

    /**
     * Returns zero until updateSupportResolution has computed the sizes; restartCapture relies on
     * that zero to skip sending a format.
     */
    private int getWidth() {
        if (mConfig != null && isPortrait()) {
            return mPortraitWidth;
        } else
        {
            return mLandScapeWidth;
        }
    }

    private int getHeight() {
        if (mConfig != null && isPortrait()) {
            return mPortraitHeight;
        } else
        {
            return mLandScapeHeight;
        }
    }

    public synchronized boolean isMirroring() {
        return mIsMirroring;
    }

    /**
     * Runs on each encoded output but acts once per start. When the accessory reports a Bluetooth
     * audio device it opens the Bluetooth connect screen, which needs FLAG_ACTIVITY_NEW_TASK
     * because it is started from a service.
     */
    private void informMirrorStatusIfNeed() {
        if (mNeedInformMirrorStatus) {
            DeviceControllerManager.getInstance().setState(DeviceState.MIRROR_ON);
            if(mAccessoryInfo.getBtAudioDevice() != null) {
                Intent intent = new Intent(this, BtConnectActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            mNeedInformMirrorStatus = false;
        }
    }


    /**
     * Fits the target size to the landscape aspect ratio through DeviceUtils; the portrait variant
     * below does the same for portrait.
     */
    private void calculateLandscapeSize() {
        Size size = DeviceUtils.calculateAspectRatioSize(this, mTargetWidth, mTargetHeight, Configuration.ORIENTATION_LANDSCAPE);
        mLandScapeWidth = size.getWidth();
        mLandScapeHeight = size.getHeight();
    }

    private void calculatePortraitSize() {
        Size size = DeviceUtils.calculateAspectRatioSize(this, mTargetWidth, mTargetHeight, Configuration.ORIENTATION_PORTRAIT);
        mPortraitWidth = size.getWidth();
        mPortraitHeight = size.getHeight();
    }

    /**
     * Unlike the broadcast receiver, this restarts on every configuration change without comparing
     * orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mConfig = newConfig;
        Log.d(TAG, "onConfigurationChanged , W = " + getWidth() + ", H = " + getHeight() + ", isMirroring: " + isMirroring());
        restartCapture();
    }

    /**
     * The video format is resent only once sizes are known, meaning both are nonzero. The capture
     * is restarted at the new size only while a session is mirroring and a ScreenCapture exists.
     */
    private void restartCapture() {
        if (getWidth() != 0 && getHeight() != 0) {
            DeviceControllerManager.getInstance().resetVideoFormat();
            DeviceControllerManager.getInstance().sendVideoFormatToServer();
        }
        if (isMirroring()) {
            if (screenCapture != null) {
                screenCapture.restart(getWidth(), getHeight());
            }
        }
    }
}
