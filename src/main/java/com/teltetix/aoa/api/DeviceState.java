package com.teltetix.aoa.api;

/**
 * The USB display's mirror state, as kept by DeviceControllerManager.
 */
public enum DeviceState {
    IDLE,
    MIRROR_ON,
    MIRROR_OFF
}
