/*
 * Decides whether to show a one-time notice about mirror resolution, and shows it. shouldShow is
 * true only while a private preference flag is unset and the H.264 check for 1080x1920 fails.
 * Building the dialog sets the flag, so later calls return false. The optional dismiss listener
 * lets the caller carry on after the notice closes.
 */
package com.teltetix.quattropod.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.teltetix.aoa.helper.MediaCodecHelper;
import com.teltetix.quattropod.R;
import com.teltetix.quattropod.screencast.ScreenCastService;

/**
 * Tells, once per phone, that mirroring runs at 720x1280 because the phone can't encode 1080x1920.
 */
public class ResolutionNotifyDlg extends DialogFragment {
    private static final String PREFS_NAME = "resolution_notify";
    private static final String KEY_SHOWN = "shown";

    private DialogInterface.OnDismissListener dismissListener;

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean shouldShow(Context context) {
        return !getPreferences(context).getBoolean(KEY_SHOWN, false)
                && !MediaCodecHelper.isH264SizeSupported(ScreenCastService.H264Width_1080, ScreenCastService.H264Height_1920);
    }

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The flag is written when the dialog is created, not when OK is tapped. The notice
        // therefore counts as shown even if the user leaves without tapping.
        getPreferences(getActivity()).edit().putBoolean(KEY_SHOWN, true).apply();
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.resolution_notify_title)
                .setMessage(R.string.resolution_notify_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A null listener is allowed; the fragment then only dismisses.
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
