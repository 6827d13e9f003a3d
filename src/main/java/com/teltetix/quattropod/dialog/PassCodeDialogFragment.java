/*
 * Shows the dongle's name and a single-line field, then compares the typed text with the passcode
 * argument when OK is pressed. A match dismisses the dialog and calls onSuccess. A mismatch clears
 * the field and shows an error without closing the dialog. The Cancel button and any other way of
 * cancelling reach onCancel, which forwards to the listener, so setListener must be called before
 * the dialog is shown.
 */
package com.teltetix.quattropod.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.teltetix.quattropod.R;

/**
 * Asks for the dongle's passcode: onSuccess only when the typed code equals the passcode
 * argument; a wrong code is refused and asked again; cancelling calls onCancel.
 */
public class PassCodeDialogFragment extends DialogFragment {
    public interface PassCodeDialogListener {
        void onSuccess();

        void onCancel();
    }

    private PassCodeDialogListener listener;

    public void setListener(PassCodeDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String dongleName = getArguments().getString("com.teltetix.quattropod.dialog.passcodedialog.PASSCODE_DIALOG_DONGLE_NAME_KEY");
        // The comparison uses exact equals, so case and spaces must match. If this argument is
        // null, no typed text ever matches.
        final String passcode = getArguments().getString("com.teltetix.quattropod.dialog.passcodedialog.PASSCODE_DIALOG_PASSCODE");
        final EditText input = new EditText(getActivity());
        input.setSingleLine();
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.passcode_title)
                .setMessage(getString(R.string.passcode_message, dongleName))
                .setView(input)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // cancel() is used rather than dismiss() so that the fragment's onCancel
                        // runs and the listener hears of the refusal.
                        dialogInterface.cancel();
                    }
                })
                .create();
        // The OK button is taken over once shown, so a wrong code keeps the dialog open.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (input.getText().toString().equals(passcode)) {
                            // dismiss() does not trigger onCancel, so a correct code reports
                            // onSuccess alone.
                            dismiss();
                            listener.onSuccess();
                        } else {
                            input.setText("");
                            input.setError(getString(R.string.passcode_wrong));
                        }
                    }
                });
            }
        });
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        listener.onCancel();
    }
}
