package com.dorvalix.hpsmarts.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;

import com.dorvalix.hpsmarts.R;

/**
 * Simple dialog with a title, a message and an OK button that dismisses it.
 * Arguments: "title" and "message" (either may be empty or null).
 */
public class AlertDialogFragment extends DialogFragment {

	private String mTitle;
	private String mMessage;

	public AlertDialogFragment() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Bundle args = getArguments();
		// Without arguments the fields keep their earlier values, which are null on first
		// creation.
		if (args != null) {
			mTitle = args.getString("title");
			mMessage = args.getString("message");
		}

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (mTitle != null) {
			// Html.fromHtml renders markup in the title and message, so a literal "<" or "&" must
			// be escaped.
			builder.setTitle(Html.fromHtml(mTitle));
		}
		if (mMessage != null) {
			builder.setMessage(Html.fromHtml(mMessage));
		}
		// This is the only button, and its listener just dismisses the dialog.
		builder.setPositiveButton(getActivity().getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		// Create the AlertDialog object and return it
		return builder.create();
	}
}
