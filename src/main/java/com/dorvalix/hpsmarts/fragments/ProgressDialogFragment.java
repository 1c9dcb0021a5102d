/*
 * Wraps a horizontal, determinate ProgressDialog in a DialogFragment. Title and message are only
 * stored until the fragment builds its dialog, while progress and max go straight to the dialog,
 * so those two work only once onCreateDialog has run.
 */
package com.dorvalix.hpsmarts.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.dorvalix.hpsmarts.R;

public class ProgressDialogFragment extends DialogFragment {

    public ProgressDialog dialog;
    private String title;
    private String message;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Forwards to the dialog field, which is assigned only in onCreateDialog, so call this after
     * the fragment has been shown and created.
     */
    public void setProgress(int progress) {
        dialog.setProgress(progress);
    }

    public void setMax(int max) {
        dialog.setMax(max);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100);
        dialog.setProgress(0);
        // With no title or message set before creation, the dialog falls back to the logging-in
        // and please-wait strings.
        if (title != null) {
            dialog.setTitle(title);
        } else {
            dialog.setTitle(getActivity().getResources().getString(R.string.logging_in));
        }
        if (message != null) {
            dialog.setMessage(message);
        } else {
            dialog.setMessage(getActivity().getResources().getString(R.string.please_wait));
        }
        dialog.setIndeterminate(false);
        setCancelable(true);
        return dialog;
    }
}
