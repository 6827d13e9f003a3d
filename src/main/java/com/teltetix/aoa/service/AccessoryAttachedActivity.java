package com.teltetix.aoa.service;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

/**
 * Opened by the system when a display is attached over USB as an accessory: hands the accessory to
 * UsbAccessoryMirrorService, which starts the mirror, and finishes.
 */
public class AccessoryAttachedActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, UsbAccessoryMirrorService.class);
        intent.setAction(UsbAccessoryMirrorService.ACTION_INIT_MIRROR);
        UsbAccessory accessory = getIntent().getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
        intent.putExtra(UsbAccessoryMirrorService.KEY_USB_ACCESSORY, accessory);
        startService(intent);
        finish();
    }
}
