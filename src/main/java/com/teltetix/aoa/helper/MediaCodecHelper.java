/*
 * Answers whether some H.264 encoder on the phone can encode a given frame size, by scanning the
 * regular codec list.
 */
package com.teltetix.aoa.helper;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

public class MediaCodecHelper {

    /**
     * True when an H.264 encoder on this device supports encoding width x height.
     */
    public static boolean isH264SizeSupported(int width, int height) {
        // Walks every regular codec, skips decoders, and returns true at the first encoder that
        // lists the AVC type and whose video capabilities accept the size; false when none does,
        // including an empty list.
        MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        for (MediaCodecInfo info : codecList.getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (MediaFormat.MIMETYPE_VIDEO_AVC.equalsIgnoreCase(type)) {
                    MediaCodecInfo.VideoCapabilities caps = info.getCapabilitiesForType(type).getVideoCapabilities();
                    if (caps != null && caps.isSizeSupported(width, height)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks the full-HD size, 1920 x 1080.
     */
    public static boolean isH264Support1080p() {
        return isH264SizeSupported(1920, 1080);
    }
}
