/*
 * Reads the Bluetooth audio address from the display's handshake answer and starts pairing with
 * that device if it is not bonded yet; the activity finishes in onCreate whatever the outcome.
 */
package com.teltetix.aoa.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

import com.teltetix.aoa.device.AccessoryInfo;
import com.teltetix.aoa.device.DeviceControllerManager;
import com.teltetix.utils.Log;

/**
 * Pairs the phone with the USB display's Bluetooth audio device, then finishes.
 */
public class BtConnectActivity extends Activity {

    private static final String TAG = "BtConnectActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AccessoryInfo accessoryInfo = DeviceControllerManager.getInstance().getAccessoryInfo();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Each check covers a case with nothing to do: no handshake yet, no Bluetooth on the
        // phone, or a null or malformed address, which getRemoteDevice would reject.
        if (accessoryInfo != null && adapter != null
                && BluetoothAdapter.checkBluetoothAddress(accessoryInfo.getBtAudioDevice())) {
            BluetoothDevice device = adapter.getRemoteDevice(accessoryInfo.getBtAudioDevice());
            // Only an unbonded device is paired; createBond returns at once with whether pairing
            // began, and that result is only logged.
            if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                Log.d(TAG, "pair with " + device.getAddress() + ": " + device.createBond());
            }
        }
        finish();
    }
}
