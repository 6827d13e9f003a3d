package com.teltetix.quattropod;

import android.content.Intent;

public class ActivityCallbackResult {
    /**
     * Told the result of an activity started through
     * LoopOverlayPermissionActivity.startActivityForResult: onAccept on RESULT_OK, onDenied
     * otherwise.
     */
    public interface ActivityResultCallback {
        void onAccept(int requestCode, int resultCode, Intent data);

        void onDenied(int requestCode, int resultCode, Intent data);
    }
}
