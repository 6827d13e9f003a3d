/*
 * Construction does all the setup: it registers for display events, rebuilds a MediaProjection
 * from the consent result carried in the intent's extras, starts an AVC encoder in callback mode,
 * and creates a virtual display that draws into the encoder's input surface. Each encoded output
 * buffer is copied into a new byte array and passed to the data callback with the current size
 * before the buffer is released. Three private forwarders pass display, virtual-display and
 * encoder events to whichever optional listeners the setters installed, so listeners can be set or
 * swapped after capture has begun. restart and stopScreenCapture replace or tear down the
 * pipeline, locking the instance as the output handler does.
 */
package com.teltetix.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.ImageView;

import com.teltetix.quattropod.R;
import com.teltetix.utils.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Captures the screen from construction on: the consented MediaProjection renders a virtual
 * display into an H.264 encoder, whose outputs go to the callbacks set afterwards.
 */
public class ScreenCapture {

    private static final String TAG = "ScreenCapture";
    private static final String VIRTUAL_DISPLAY_NAME = "SCREENCAST_VIRTUAL";
    /**
     * Bits per second, used only when no format supplier is given.
     */
    private static final int DEFAULT_BIT_RATE = 3840000;
    private static final int DEFAULT_FRAME_RATE = 30;

    public interface DataCallback {
        void dataBufferAvailable(byte[] buffer, int width, int height);
    }

    public interface MediaFormatI {
        MediaFormat getMediaFormat();
    }

    /**
     * Main-looper handler: display events, virtual-display callbacks and projection stop all
     * arrive on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final DisplayManager mDisplayManager;
    private final MediaFormatI mMediaFormatI;
    private final int mDensity;
    /**
     * Not final because restart changes them; the data callback reports these values with each
     * buffer.
     */
    private int mWidth;
    private int mHeight;
    private MediaProjection mMediaProjection;
    private MediaCodec mEncoder;
    private VirtualDisplay mVirtualDisplay;
    private ImageView mFloatingView;

    private DataCallback mDataCallback;
    private DisplayManager.DisplayListener mDisplayListener;
    private VirtualDisplay.Callback mVirtualCallback;
    private MediaCodec.Callback mMediaCallback;

    /**
     * Registered once in the constructor; the indirection lets mDisplayListener change without
     * registering again.
     */
    private final DisplayManager.DisplayListener mDisplayEvents = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
            if (mDisplayListener != null) {
                mDisplayListener.onDisplayAdded(displayId);
            }
        }

        @Override
        public void onDisplayRemoved(int displayId) {
            if (mDisplayListener != null) {
                mDisplayListener.onDisplayRemoved(displayId);
            }
        }

        @Override
        public void onDisplayChanged(int displayId) {
            if (mDisplayListener != null) {
                mDisplayListener.onDisplayChanged(displayId);
            }
        }
    };

    private final VirtualDisplay.Callback mVirtualEvents = new VirtualDisplay.Callback() {
        @Override
        public void onPaused() {
            if (mVirtualCallback != null) {
                mVirtualCallback.onPaused();
            }
        }

        @Override
        public void onResumed() {
            if (mVirtualCallback != null) {
                mVirtualCallback.onResumed();
            }
        }

        @Override
        public void onStopped() {
            if (mVirtualCallback != null) {
                mVirtualCallback.onStopped();
            }
        }
    };

    private final MediaCodec.Callback mEncoderEvents = new MediaCodec.Callback() {
        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {
            if (mMediaCallback != null) {
                mMediaCallback.onInputBufferAvailable(codec, index);
            }
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
            // Holds off stopScreenCapture, which may come from another thread, until the
            // buffer is handed on and released.
            synchronized (ScreenCapture.this) {
                // Events still queued for an encoder that restart or stop released are dropped.
                if (codec != mEncoder) {
                    return;
                }
                ByteBuffer encoded = codec.getOutputBuffer(index);
                // Narrows the buffer to the valid bytes: with offset 0 and size 5000, exactly 5000
                // bytes are copied.
                encoded.position(info.offset);
                encoded.limit(info.offset + info.size);
                // A fresh array, so the data callback may keep the bytes after the codec buffer is
                // released below.
                byte[] data = new byte[info.size];
                encoded.get(data);
                if (mDataCallback != null) {
                    mDataCallback.dataBufferAvailable(data, mWidth, mHeight);
                }
                if (mMediaCallback != null) {
                    mMediaCallback.onOutputBufferAvailable(codec, index, info);
                }
                // Released only after both callbacks have run, so mMediaCallback still sees a
                // valid buffer; false because an encoder has no output surface to render to.
                codec.releaseOutputBuffer(index, false);
            }
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            // The encoder is only logged and reported here, not released.
            Log.e(TAG, "encoder error", e);
            if (mMediaCallback != null) {
                mMediaCallback.onError(codec, e);
            }
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            if (mMediaCallback != null) {
                mMediaCallback.onOutputFormatChanged(codec, format);
            }
        }
    };

    public ScreenCapture(Context context, Intent intent, int width, int height) {
        // No format supplier, so startEncoder builds the default H.264 format.
        this(context, intent, width, height, null);
    }

    public ScreenCapture(Context context, Intent intent, int width, int height, MediaFormatI mediaFormatI) {
        mMediaFormatI = mediaFormatI;
        mWidth = width;
        mHeight = height;
        mDensity = context.getResources().getDisplayMetrics().densityDpi;
        mDisplayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        // Unregistered only in stopScreenCapture.
        mDisplayManager.registerDisplayListener(mDisplayEvents, mHandler);

        MediaProjectionManager projectionManager =
                (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The consent result is read from the two extras; a missing code counts as
        // RESULT_CANCELED.
        int resultCode = intent.getIntExtra("actions.service.result.code.key", Activity.RESULT_CANCELED);
        Intent resultData = intent.getParcelableExtra("actions.service.result.intent.key");
        mMediaProjection = projectionManager.getMediaProjection(resultCode, resultData);
        // From Android 14 a projection refuses to create a display until a callback is registered.
        mMediaProjection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                Log.d(TAG, "projection stopped");
                // Posted on mHandler; if stopScreenCapture already ran, the fields are null and
                // only the display listener is unregistered again.
                stopScreenCapture();
            }
        }, mHandler);

        // The encoder starts first because the virtual display needs its input surface; with no
        // encoder the surface is null.
        Surface surface = startEncoder();
        // AUTO_MIRROR lets the display show the default screen's contents when it has none of its
        // own.
        mVirtualDisplay = mMediaProjection.createVirtualDisplay(VIRTUAL_DISPLAY_NAME, width, height, mDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, mVirtualEvents, mHandler);
    }

    /**
     * Creates and starts an encoder for the current size and returns its input surface.
     */
    private Surface startEncoder() {
        MediaFormat format;
        // A supplied format is used as it stands and ignores mWidth and mHeight, so after restart
        // only the virtual display takes the new size.
        if (mMediaFormatI != null) {
            format = mMediaFormatI.getMediaFormat();
        } else {
            format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mWidth, mHeight);
            format.setInteger(MediaFormat.KEY_BIT_RATE, DEFAULT_BIT_RATE);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, DEFAULT_FRAME_RATE);
            // Surface input, which createInputSurface below requires.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            // One key frame per second.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        }
        try {
            mEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        } catch (IOException e) {
            Log.e(TAG, "no H.264 encoder", e);
            // Cleared so that output events from a previous encoder are dropped by the identity
            // check.
            mEncoder = null;
            return null;
        }
        // MediaCodec requires the callback before configure for asynchronous mode.
        mEncoder.setCallback(mEncoderEvents);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface must be created between configure and start.
        Surface surface = mEncoder.createInputSurface();
        mEncoder.start();
        return surface;
    }

    /**
     * Takes the codec as a parameter so callers can repoint mEncoder before it is released.
     */
    private static void releaseEncoder(MediaCodec encoder) {
        if (encoder != null) {
            encoder.stop();
            encoder.release();
        }
    }

    public void setDataCallback(DataCallback dataCallback) {
        mDataCallback = dataCallback;
    }

    public void setDisplayListener(DisplayManager.DisplayListener displayListener) {
        mDisplayListener = displayListener;
    }

    public void setVirtualCallback(VirtualDisplay.Callback virtualCallback) {
        mVirtualCallback = virtualCallback;
    }

    public void setMediaCallback(MediaCodec.Callback mediaCallback) {
        mMediaCallback = mediaCallback;
    }

    /**
     * Encodes at the new size: a new encoder takes over the virtual display, resized to match.
     */
    public synchronized void restart(int width, int height) {
        // After stopScreenCapture the display is null and a restart does nothing.
        if (mVirtualDisplay == null) {
            return;
        }
        // The old encoder is kept until the display draws into the new surface, so the display
        // never targets a released surface; events still queued for it fail the codec identity
        // check.
        MediaCodec oldEncoder = mEncoder;
        mWidth = width;
        mHeight = height;
        Surface surface = startEncoder();
        mVirtualDisplay.resize(width, height, mDensity);
        mVirtualDisplay.setSurface(surface);
        releaseEncoder(oldEncoder);
    }

    public synchronized void stopScreenCapture() {
        // The field is cleared before the release so a queued output event for this codec sees it
        // as stale.
        MediaCodec encoder = mEncoder;
        mEncoder = null;
        releaseEncoder(encoder);
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if (mMediaProjection != null) {
            mMediaProjection.stop();
            mMediaProjection = null;
        }
        mDisplayManager.unregisterDisplayListener(mDisplayEvents);
        if (mFloatingView != null) {
            // Uses the view's own context so the window manager that added it also removes it.
            stopFloatingSignal(mFloatingView.getContext());
        }
    }

    /**
     * Shows a small casting sign over other apps, if the user allows overlays.
     */
    public void startFloatingSignal(Context context) {
        // Does nothing while a sign is already shown; from Android M on it also needs the overlay
        // permission, and below M there is no check.
        if (mFloatingView != null
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context))) {
            return;
        }
        // Before Android O, overlays use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        // Top corner on the end side, which is the right side in left-to-right layouts.
        params.gravity = Gravity.TOP | Gravity.END;
        mFloatingView = new ImageView(context);
        mFloatingView.setImageResource(R.drawable.ani_screen_casting);
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(mFloatingView, params);
    }

    /**
     * The context must reach the same window manager that added the view.
     */
    public void stopFloatingSignal(Context context) {
        if (mFloatingView != null) {
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).removeView(mFloatingView);
            mFloatingView = null;
        }
    }
}
