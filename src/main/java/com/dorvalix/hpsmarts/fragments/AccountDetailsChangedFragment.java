/*
 * Shows a confirmation screen after an account change, with one button that finishes the hosting
 * AccountActivity. The "Type" argument chooses the message: "details" swaps in the details-changed
 * string, and any other value keeps the layout's own text.
 */
package com.dorvalix.hpsmarts.fragments;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.activities.AccountActivity;

public class AccountDetailsChangedFragment extends HPFragment implements View.OnClickListener{

	private Button confirmButton;
	private TextView confirmationText;
	private AccountActivity activity;

	@Override
	public String getFragmentType() {
		return "registered_fragment";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_details_changed, container, false);
		activity = (AccountActivity) getActivity();
		ActionBar actionBar = getActivity().getActionBar();
		// Standard mode drops any tab or list navigation the activity's action bar was using.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		// The "Type" argument must be supplied; if the arguments or the key are missing, type is
		// null and the equals call below throws.
		String type = getArguments().getString("Type");
		confirmButton = (Button) v.findViewById(R.id.password_changed_confirm);
		confirmationText = (TextView) v.findViewById(R.id.details_changed_intro);
		confirmButton.setOnClickListener(this);

		if (type.equals("details")) {
			confirmationText.setText(getResources().getString(R.string.details_changed));
		}

		return v;
	}

	@Override
	public void onClick(View v) {
		// Only the confirm button is wired to this listener, and tapping it closes the whole
		// activity rather than popping back to an earlier fragment.
		if (v == confirmButton) {
			activity.finish();
		}
	}

}
