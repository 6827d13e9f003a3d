package com.teltetix.aoa.device;

import com.google.gson.annotations.SerializedName;

/**
 * The USB display's answer to the handshake, mapped by Gson.
 */
public class AccessoryInfo {

    private int width;
    private int height;
    /**
     * Bluetooth address of the display's audio device, or null when it has none.
     */
    @SerializedName("bt_audio_device")
    private String btAudioDevice;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getBtAudioDevice() {
        return btAudioDevice;
    }
}
