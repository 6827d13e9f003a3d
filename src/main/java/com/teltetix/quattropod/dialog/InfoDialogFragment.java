/*
 * Builds a read-only info dialog from up to five string arguments, one labelled line each, and
 * skips any key whose argument is absent.
 */
package com.teltetix.quattropod.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.teltetix.quattropod.R;

/**
 * Shows the dongle's and the phone's values put in its arguments; a value left out has no row.
 */
public class InfoDialogFragment extends DialogFragment {
    /**
     * KEYS and LABELS are parallel arrays: the argument under KEYS[i] is formatted into LABELS[i],
     * so both must keep the same order and length.
     */
    private static final String[] KEYS = {
            "com.teltetix.quattropod.dialog.INFO_DIALOG_SSID_KEY",
            "com.teltetix.quattropod.dialog.INFO_DIALOG_QUATTRO_VER_KEY",
            "com.teltetix.quattropod.dialog.INFO_DIALOG_QUATTRO_IP_KEY",
            "com.teltetix.quattropod.dialog.INFO_DIALOG_APP_VER_KEY",
            "com.teltetix.quattropod.dialog.INFO_DIALOG_DEVICE_KEY"
    };
    private static final int[] LABELS = {
            R.string.info_dongle_name,
            R.string.info_dongle_version,
            R.string.info_dongle_ip,
            R.string.info_app_version,
            R.string.info_phone_model
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < KEYS.length; i++) {
            String value = getArguments().getString(KEYS[i]);
            if (value != null) {
                // Each label is a format string that takes the value, so the IP argument fills
                // R.string.info_dongle_ip. The trim below drops the final newline.
                text.append(getString(LABELS[i], value)).append('\n');
            }
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.info)
                .setMessage(text.toString().trim())
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
