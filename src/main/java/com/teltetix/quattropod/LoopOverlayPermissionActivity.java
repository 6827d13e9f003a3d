/*
 * onCreate checks the permission once and reports the style to a one-shot listener. If the check
 * fails, a dialog that cannot be cancelled opens the system setting, and onActivityResult checks
 * again on return, looping until the permission is granted or the user picks "without". The
 * activity also routes results for other callers: startActivityForResult with a callback stores it
 * by request code, and onActivityResult hands each result to its callback once. The Bluetooth,
 * exit and audio-tip helpers are built from the same pieces.
 */
package com.teltetix.quattropod;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.SparseArray;

/**
 * Keeps asking for the overlay permission until it is granted or the user chooses to do without.
 * With it, guest requests are answered from a float window (FASHION); without it, the app comes
 * to the front instead (OLD_SCHOOL).
 */
public class LoopOverlayPermissionActivity extends Activity {
    /**
     * Callers' request codes passed to startActivityForResult share this space, so a caller using
     * 1001 would have its result taken as the return from the overlay setting.
     */
    private static final int REQUEST_OVERLAY_PERMISSION = 1001;
    private static final int REQUEST_ENABLE_BLUETOOTH = 1002;

    public enum BACKGROUND_REPLY_STYLE {
        FASHION,
        OLD_SCHOOL
    }

    public interface ResultListener {
        void onPermissionGet(BACKGROUND_REPLY_STYLE style);
    }

    private ResultListener resultListener;
    /**
     * Stays FASHION until the user opts out, so shouldShowPermissionDialog can ask again later;
     * after "without", OLD_SCHOOL stops further asks.
     */
    private BACKGROUND_REPLY_STYLE backgroundReplyStyle = BACKGROUND_REPLY_STYLE.FASHION;
    private AlertDialog permissionDialog;
    private final SparseArray<ActivityCallbackResult.ActivityResultCallback> resultCallbacks = new SparseArray<>();

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    public BACKGROUND_REPLY_STYLE getBackgroundReplyStyle() {
        return backgroundReplyStyle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkOverlayPermission();
    }

    private boolean hasOverlayPermission() {
        // Before Android 6.0 (M) the overlay permission is granted at install, so only M and later
        // ask Settings.canDrawOverlays.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this);
    }

    private void checkOverlayPermission() {
        if (hasOverlayPermission()) {
            permissionResult(BACKGROUND_REPLY_STYLE.FASHION);
        } else {
            showPermissionDialog();
        }
    }

    /**
     * The listener hears the first answer only; a later ask changes the style alone.
     */
    private void permissionResult(BACKGROUND_REPLY_STYLE style) {
        backgroundReplyStyle = style;
        if (resultListener != null) {
            // The field is cleared before the call, so a permissionResult made from inside
            // onPermissionGet finds null and does not notify a second time.
            ResultListener listener = resultListener;
            resultListener = null;
            listener.onPermissionGet(style);
        }
    }

    public boolean shouldShowPermissionDialog() {
        // True only while the user has not chosen to do without and the permission is still
        // missing; a granted permission or OLD_SCHOOL gives false.
        return backgroundReplyStyle == BACKGROUND_REPLY_STYLE.FASHION && !hasOverlayPermission();
    }

    public void showPermissionDialog() {
        // Posted to the UI thread because callers may be on other threads; the isShowing check
        // stops a second call from stacking another dialog on top.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (permissionDialog != null && permissionDialog.isShowing()) {
                    return;
                }
                // Not cancelable, so back or an outside tap cannot dismiss it; the user must
                // choose the setting or do without.
                permissionDialog = new AlertDialog.Builder(LoopOverlayPermissionActivity.this)
                        .setTitle(R.string.overlay_permission_title)
                        .setMessage(R.string.overlay_permission_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.overlay_permission_settings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // The package: URI opens the setting for this app directly; the
                                // result code that comes back is ignored, because onActivityResult
                                // rechecks the permission itself.
                                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + getPackageName())), REQUEST_OVERLAY_PERMISSION);
                            }
                        })
                        .setNegativeButton(R.string.overlay_permission_without, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                permissionResult(BACKGROUND_REPLY_STYLE.OLD_SCHOOL);
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Also called from the host-control link's reading thread.
     */
    public void startActivityForResult(final Intent intent, final int requestCode, final ActivityCallbackResult.ActivityResultCallback callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Storing the callback and starting in the same UI-thread runnable puts the
                // callback in place before any result can arrive; a second request with the same
                // code replaces the earlier callback.
                resultCallbacks.put(requestCode, callback);
                startActivityForResult(intent, requestCode);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_OVERLAY_PERMISSION) {
            // Back from the system setting: asks again until the permission is granted.
            checkOverlayPermission();
            return;
        }
        ActivityCallbackResult.ActivityResultCallback callback = resultCallbacks.get(requestCode);
        if (callback != null) {
            // Removed before the call, so each callback hears at most one result; an unknown code,
            // or one already answered, is ignored.
            resultCallbacks.remove(requestCode);
            if (resultCode == RESULT_OK) {
                callback.onAccept(requestCode, resultCode, data);
            } else {
                callback.onDenied(requestCode, resultCode, data);
            }
        }
    }

    public boolean phoneDeviceBlueToothOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void checkAndAskBlueTooothPermission(ActivityCallbackResult.ActivityResultCallback callback) {
        if (phoneDeviceBlueToothOn()) {
            // With Bluetooth already on, the callback is told at once, on the caller's thread,
            // with RESULT_OK and null data, as if the user had accepted.
            callback.onAccept(REQUEST_ENABLE_BLUETOOTH, RESULT_OK, null);
        } else {
            // Otherwise the system prompt asks to turn Bluetooth on; onActivityResult calls
            // onAccept only for RESULT_OK, so declining reaches onDenied.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH, callback);
        }
    }

    public void exitAppDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.exit_app_message)
                .setPositiveButton(R.string.exit_app_leave, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Only this activity finishes; the null listener on the stay button just
                        // closes the dialog.
                        finish();
                    }
                })
                .setNegativeButton(R.string.exit_app_stay, null)
                .show();
    }

    public void showAudioStreamTipDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.audio_tip_title)
                .setMessage(R.string.audio_tip_message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
