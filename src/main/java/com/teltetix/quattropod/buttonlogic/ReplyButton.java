package com.teltetix.quattropod.buttonlogic;

import android.widget.ImageButton;

import com.teltetix.quattropod.R;
import com.teltetix.quattropod.state.StateGateway;

/**
 * The reply button's look: enabled for the HOST only. It stays tappable, as MainActivity sends the
 * reply whatever the role. The manager refreshes it.
 */
public class ReplyButton {
    private final ImageButton button;

    public ReplyButton(ImageButton button, ButtonStateManager buttonStateManager) {
        this.button = button;
    }

    void refresh(StateGateway.Role role) {
        button.setImageResource(role == StateGateway.Role.HOST ? R.drawable.main_reply_button_enable : R.drawable.main_reply_button_disable);
    }
}
