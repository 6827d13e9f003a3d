/*
 * Repaints the mirror and reply buttons whenever StateGateway reports a connection, role or mirror
 * change. Every listener callback only posts one shared Runnable to a Handler on the main looper.
 * That Runnable reads the current mirror state and role and hands them to the two buttons, so
 * callbacks arriving on other threads never touch views directly. registerButton must run before
 * any refresh, because the Runnable uses both buttons without a null check. destroy unhooks the
 * listener and drops any posts still queued.
 */
package com.teltetix.quattropod.buttonlogic;

import android.content.Context;
import android.os.Handler;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.DisplayApi;
import com.teltetix.quattropod.state.StateGateway;

/**
 * Keeps the registered buttons' looks in step with StateGateway, on the main thread (buttons are
 * also registered again from the host-control link's reading thread).
 */
public class ButtonStateManager implements StateGateway.StateListener {
    private final Handler handler;
    private MirrorButton mirrorButton;
    private ReplyButton replyButton;
    /**
     * The same Runnable is posted each time and reads StateGateway when it runs, not when the
     * event arrived, so several quick changes each repaint from the latest state.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            StateGateway stateGateway = StateGateway.getInstance();
            if (stateGateway != null) {
                mirrorButton.refresh(stateGateway.getMirrorState());
                replyButton.refresh(stateGateway.getRole());
            }
        }
    };

    public ButtonStateManager(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    public void registerButton(MirrorButton mirrorButton, ReplyButton replyButton) {
        this.mirrorButton = mirrorButton;
        this.replyButton = replyButton;
        StateGateway.getInstance().addListener(this);
        refreshButtons();
    }

    public void destroy() {
        if (StateGateway.getInstance() != null) {
            StateGateway.getInstance().removeListener(this);
        }
        handler.removeCallbacks(refresh);
    }

    private void refreshButtons() {
        handler.post(refresh);
    }

    @Override
    public void onConnected(DeviceInfo dongleDeviceInfo) {
        refreshButtons();
    }

    @Override
    public void onDisconnected() {
        refreshButtons();
    }

    @Override
    public void onRoleChanged(StateGateway.Role role) {
        refreshButtons();
    }

    @Override
    public void onMirrorStart(DisplayApi displayApi) {
        refreshButtons();
    }

    @Override
    public void onMirrorStop() {
        refreshButtons();
    }
}
