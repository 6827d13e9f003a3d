package com.teltetix.quattropod.bluetooth;

import java.util.ArrayList;

/**
 * The dongle's Bluetooth audio device: its address and the profiles it offers (such as "a2dp").
 */
public class BtInfoItem {
    public String addr;
    public ArrayList<String> type;

    public BtInfoItem(String addr, ArrayList<String> type) {
        this.addr = addr;
        this.type = type;
    }
}
