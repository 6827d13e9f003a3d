/*
 * Each start command replaces any window already showing with a new one whose message follows the
 * connection-type extra. The buttons send the reply through HostControlGateway and stop the
 * service, and onDestroy then removes the window. windowManager and floatView are set together, so
 * later removals find the manager the view was added to.
 */
package com.teltetix.quattropod;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltetix.quattropod.hostcontrol.BaseStampedEnvelope;
import com.teltetix.quattropod.hostcontrol.HostControlGateway;

/**
 * While the app is in the background, shows a guest's request in a float window over other apps;
 * Allow or Deny answers it and closes the window. Stopping the service removes the window.
 */
public class GuestRequestFloatService extends Service {
    private WindowManager windowManager;
    private View floatView;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the exact extra "full" picks the full-screen message; any other value, or no extra,
        // shows the split message.
        boolean full = "full".equals(intent.getStringExtra("com.teltetix.quattropod.CONNECTION_TYPE_KEY"));
        // Removing first keeps at most one window on screen: a second start while one is showing
        // replaces it instead of stacking another overlay.
        removeFloatWindow();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.parseColor("#212121"));
        TextView message = new TextView(this);
        message.setTextColor(Color.WHITE);
        message.setText(full ? R.string.guest_request_full : R.string.guest_request_split);
        layout.addView(message);
        layout.addView(replyButton(R.string.guest_request_allow, BaseStampedEnvelope.REPLY.ALLOW));
        layout.addView(replyButton(R.string.guest_request_deny, BaseStampedEnvelope.REPLY.DENY));
        // From Android 8.0 (O), TYPE_APPLICATION_OVERLAY is the overlay type apps must use; older
        // releases use TYPE_PHONE. Both need the draw-over-other-apps permission.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // FLAG_NOT_FOCUSABLE leaves key input with the app beneath while the buttons still get
        // touches; WRAP_CONTENT sizes the window to the layout.
        windowManager.addView(layout, new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT));
        floatView = layout;
        // START_NOT_STICKY: if the process is killed, the service is not recreated, so an old
        // request does not come back on its own.
        return START_NOT_STICKY;
    }

    private Button replyButton(int text, final BaseStampedEnvelope.REPLY reply) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HostControlGateway.getInstance().hostReply(reply);
                // The reply goes out first; stopSelf then leads to onDestroy, which takes the
                // window down.
                stopSelf();
            }
        });
        return button;
    }

    private void removeFloatWindow() {
        if (floatView != null) {
            // windowManager is assigned whenever floatView is, so it is set here.
            windowManager.removeView(floatView);
            floatView = null;
        }
    }

    @Override
    public void onDestroy() {
        removeFloatWindow();
        super.onDestroy();
    }
}
