package com.teltetix.doubleclick;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Tells one tap from two quick taps: a second tap within the double-tap timeout is a double
 * click; a single click fires only once that timeout passes with no second tap.
 */
public class onDoubleClick implements View.OnClickListener {
    private final DoubleClickListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private View pendingView;
    private final Runnable singleClick = new Runnable() {
        @Override
        public void run() {
            View view = pendingView;
            pendingView = null;
            listener.onSingleClick(view);
        }
    };

    public onDoubleClick(DoubleClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (pendingView == null) {
            pendingView = v;
            handler.postDelayed(singleClick, ViewConfiguration.getDoubleTapTimeout());
        } else {
            handler.removeCallbacks(singleClick);
            pendingView = null;
            listener.onDoubleClick(v);
        }
    }
}
