/*
 * Opens the USB accessory through the system's UsbManager and wraps its single file descriptor in
 * the input and output streams that StreamClient reads and writes.
 */
package com.teltetix.aoa.api.jrpc;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Talks to the USB display over the accessory's file descriptor.
 */
public class AccessoryClient extends StreamClient {

    private final UsbAccessory mAccessory;

    public AccessoryClient(Context context, ConfigListener configListener, UsbAccessory accessory) {
        super(context, configListener);
        mAccessory = accessory;
    }

    @Override
    protected Closeable openLink() throws IOException {
        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        // A null descriptor means the accessory could not be opened; throwing lets connect report
        // the failure instead of leaving null streams behind.
        ParcelFileDescriptor descriptor = usbManager.openAccessory(mAccessory);
        if (descriptor == null) {
            throw new IOException("cannot open accessory " + mAccessory);
        }
        FileDescriptor fd = descriptor.getFileDescriptor();
        // Both streams share one descriptor; returning the ParcelFileDescriptor makes it the link
        // that disconnect closes, which ends reading and writing together.
        mInput = new FileInputStream(fd);
        mOutput = new FileOutputStream(fd);
        return descriptor;
    }
}
