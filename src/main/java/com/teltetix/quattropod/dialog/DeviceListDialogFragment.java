/*
 * Builds an AlertDialog whose list adapter starts empty and fills once DevicesGetWithinTime
 * reports its results, then retitles the dialog to say whether anything was found. deviceItems and
 * the adapter are appended in the same order, so a clicked position indexes the matching
 * DeviceItem. The hosting activity must implement DevicelistListener, since the click casts
 * getActivity() to it.
 */
package com.teltetix.quattropod.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.teltetix.device.item.DeviceItem;
import com.teltetix.quattropod.R;
import com.teltetix.quattropod.tool.DevicesGetWithinTime;

import java.util.ArrayList;

/**
 * Searches for the devices and lists them; a pick goes to the activity's DevicelistListener and
 * closes the list.
 */
public class DeviceListDialogFragment extends DialogFragment {
    public interface DevicelistListener {
        void onItemSelected(DeviceItem deviceItem);
    }

    private final ArrayList<DeviceItem> deviceItems = new ArrayList<>();
    private DevicesGetWithinTime devicesGetWithinTime;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.device_list_searching)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        ((DevicelistListener) getActivity()).onItemSelected(deviceItems.get(which));
                    }
                })
                .create();
        devicesGetWithinTime = new DevicesGetWithinTime();
        devicesGetWithinTime.setListener(new DevicesGetWithinTime.DeviceGetListener() {
            @Override
            public void result(ArrayList<DeviceItem> found) {
                // Both lists grow together, item by item, so a position in the adapter stays a
                // valid index into deviceItems even if results arrive more than once.
                deviceItems.addAll(found);
                for (DeviceItem deviceItem : found) {
                    adapter.add(deviceItem.getDeviceSSID());
                }
                dialog.setTitle(found.isEmpty() ? R.string.device_list_empty : R.string.device_list_pick);
            }
        });
        devicesGetWithinTime.start();
        return dialog;
    }

    @Override
    public void onDestroy() {
        // devicesGetWithinTime is set only in onCreateDialog, so this relies on the dialog having
        // been built before the fragment is destroyed.
        devicesGetWithinTime.cancel();
        super.onDestroy();
    }
}
