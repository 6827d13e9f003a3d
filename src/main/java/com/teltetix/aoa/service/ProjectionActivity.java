/*
 * onCreate opens the system's capture prompt and onActivityResult turns the outcome into either a
 * start or a cancel action for the mirror service.
 */
package com.teltetix.aoa.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

/**
 * Asks the user for screen-capture consent, hands the answer to UsbAccessoryMirrorService and
 * finishes.
 */
public class ProjectionActivity extends Activity {

    private static final int REQUEST_MEDIA_PROJECTION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaProjectionManager projectionManager =
                (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // onActivityResult does not check the request code, since this is the only request this
        // activity starts.
        startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Intent intent = new Intent(this, UsbAccessoryMirrorService.class);
        // Consent counts only when the result is OK and carries an intent; a refusal or back press
        // gives RESULT_CANCELED, and that case or a null intent becomes ACTION_CANCEL_MIRROR.
        if (resultCode == RESULT_OK && data != null) {
            intent.setAction(UsbAccessoryMirrorService.ACTION_START_MIRROR);
            // These literal key strings are the only link to the side that reads the extras, so
            // changing one means matching it wherever the extras are read.
            intent.putExtra("actions.service.result.code.key", resultCode);
            intent.putExtra("actions.service.result.intent.key", data);
        } else {
            intent.setAction(UsbAccessoryMirrorService.ACTION_CANCEL_MIRROR);
        }
        startService(intent);
        finish();
    }
}
