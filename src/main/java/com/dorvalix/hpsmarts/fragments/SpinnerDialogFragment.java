/*
 * Wraps an indeterminate ProgressDialog in a DialogFragment the user cannot dismiss. A title or
 * message left null by the setters falls back to a string resource, so a caller that sets neither
 * gets the default logging-in text and please-wait message.
 */
package com.dorvalix.hpsmarts.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.dorvalix.hpsmarts.R;

public class SpinnerDialogFragment extends DialogFragment {
	private String title;
	private String message;
	
	public SpinnerDialogFragment() {}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		if (title != null)
			dialog.setTitle(title);
		else
			dialog.setTitle(getActivity().getResources().getString(R.string.logging_in));
		if (message != null)
			dialog.setMessage(message);
		else
			dialog.setMessage(getActivity().getResources().getString(R.string.please_wait));
		dialog.setIndeterminate(true);
		this.setCancelable(false);
		return dialog;
	}
	
}
