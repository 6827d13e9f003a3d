package com.teltetix.quattropod.buttonlogic;

import android.widget.ImageButton;

import com.teltetix.quattropod.R;
import com.teltetix.quattropod.state.StateGateway;

/**
 * The mirror button's look: idle, or mirroring while a mirror runs. The manager refreshes it.
 */
public class MirrorButton {
    private final ImageButton button;

    public MirrorButton(ImageButton button, ButtonStateManager buttonStateManager) {
        this.button = button;
    }

    void refresh(StateGateway.MirrorState mirrorState) {
        boolean mirroring = mirrorState == StateGateway.MirrorState.MIRROR
                || mirrorState == StateGateway.MirrorState.MIRROR_AND_WAIT_FOR_REPLY;
        button.setImageResource(mirroring ? R.drawable.main_mirror_button_mirroring : R.drawable.main_mirror_button_idle);
    }
}
