package com.teltetix.quattropod.hostcontrol;

/**
 * A guest's request as the dongle passes it to the host, under the stamp that the host's reply
 * names.
 */
public abstract class BaseStampedEnvelope {

    public enum REPLY {
        ALLOW, DENY
    }

    private final int stamp;

    protected BaseStampedEnvelope(int stamp) {
        this.stamp = stamp;
    }

    public int getStamp() {
        return stamp;
    }
}
