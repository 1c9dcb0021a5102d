/*
 * Lets the user choose a new password and sends it to the profile endpoint. onClick strips spaces
 * from both fields, checks length and that they match, and only then builds a PutTask whose body
 * holds just "Password". A spinner dialog is shown before execute and dismissed by whichever
 * listener callback runs. On success the activity switches to the password-changed screen and sets
 * "newPasswordSet" in its preferences; on failure an error dialog appears and the profile is
 * marked tainted.
 */
package com.dorvalix.hpsmarts.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dorvalix.hpsmarts.Config;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.activities.AccountActivity;
import com.dorvalix.hpsmarts.threads.PutTask;

import java.util.HashMap;

import org.json.JSONObject;

public class AccountNewPasswordFragment extends HPFragment implements View.OnClickListener {

	private EditText newPasswordEditText, confirmPasswordEditText;
	private Button savePasswordChange;
	private SpinnerDialogFragment spinnerDialog;
	private AccountActivity activity;

	private static final String TAG = "new_password_fragment";

	@Override
	public String getFragmentType() {
		// No type string is given for this screen.
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_new_password, container, false);
		activity = (AccountActivity) getActivity();
		savePasswordChange = (Button) v.findViewById(R.id.save_password_change);
		newPasswordEditText = (EditText) v.findViewById(R.id.new_password_edit_text);
		confirmPasswordEditText = (EditText) v.findViewById(R.id.confirm_password_edit_text);
		savePasswordChange.setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		if (v == savePasswordChange) {
			// Every space is removed, not just leading and trailing ones, so "ab cd e" becomes
			// "abcde".
			String password = newPasswordEditText.getText().toString().replace(" ", "");
			String confirmPassword = confirmPasswordEditText.getText().toString().replace(" ", "");
			// The length rule applies after stripping: "ab cd" counts as 4 characters and is
			// rejected.
			if (password.length() < 5) {
				Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.password_length), Toast.LENGTH_SHORT).show();
			} else if (password.equals("")) {
				Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.enter_password), Toast.LENGTH_SHORT).show();
			} else if (!password.equals(confirmPassword)) {
				Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.passwords_dont_match), Toast.LENGTH_SHORT).show();
			} else {
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("Password", password);

				// The second argument is null here; the profile image upload passes a file path in
				// that slot instead.
				PutTask postDetails = new PutTask(data, null);
				postDetails.setDownloadListener(new PutTask.PutTaskDownloadListener() {
					@Override
					public void dataDownloadedSuccessfully(JSONObject data) {
						spinnerDialog.dismiss();
						activity.launchFragment("password_changed_fragment");
						activity.getPrefs().edit().putBoolean("newPasswordSet", true).apply();
					}

					@Override
					public void dataDownloadFailed() {
						spinnerDialog.dismiss();
						Bundle args = new Bundle();
						args.putString("title", getActivity().getResources().getString(R.string.error_connecting));
						args.putString("message", getActivity().getResources().getString(R.string.unable_to_connect));
						AlertDialogFragment frag = new AlertDialogFragment();
						frag.setArguments(args);
						frag.show(getActivity().getSupportFragmentManager(), TAG);
						profile.setTainted(true);
					}
				});
				FragmentManager fm = getActivity().getSupportFragmentManager();
				// The spinner is assigned before execute, so the callbacks above dismiss this
				// instance.
				spinnerDialog = new SpinnerDialogFragment();
				spinnerDialog.setTitle(getActivity().getResources().getString(R.string.sending_details));
				spinnerDialog.setMessage(getActivity().getResources().getString(R.string.updating_password));
				spinnerDialog.show(fm, TAG);
				// The request goes to the current profile's info URL, authenticated with the
				// profile's auth value.
				postDetails.execute(Config.getProfileInfoUrl(profile.getID()), profile.getAuth());
			}
		}
	}
}
