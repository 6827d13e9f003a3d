package com.teltetix.screen;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IBinder;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

/**
 * What the phone gives a screen capture under Robolectric: the consent result, an encoder, and a
 * frame that stands for the screen.
 */
public final class CaptureHost {

    /** A consent result holding a MediaProjection binder, as the system's consent screen gives. */
    public static Intent projectionData() {
        final Binder binder = new Binder();
        binder.attachInterface((IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) ->
                        method.getName().equals("asBinder") ? binder
                        : method.getName().equals("applyVirtualDisplayFlags") ? args[0]
                        : method.getReturnType() == boolean.class ? (Object) true
                        : method.getReturnType() == int.class ? (Object) 0 : null), IMediaProjection.Stub.DESCRIPTOR);
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, (IBinder) binder);
    }

    /** Lists an AVC encoder that encodes up to 1920 pixels a side, so 1080x1920 but not 4K. */
    public static void addAvcEncoder() {
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1920))
                        .build())
                .build());
    }

    /** Queues the frame into the service's capture encoder, which passes it through as its output. */
    public static void encodeFrame(Object service, byte[] frame) {
        shadowOf(getMainLooper()).idle();
        MediaCodec encoder = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "screenCapture"), "mEncoder");
        encoder.getInputBuffer(0).put(frame);
        encoder.queueInputBuffer(0, 0, frame.length, 0, 0);
        shadowOf(getMainLooper()).idle();
    }
}
