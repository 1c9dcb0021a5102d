/*
 * Lets the user type a new email address and sends it to the profile endpoint with a PutTask.
 * onCreateView wires the save button to onClick. onClick trims and checks the text, builds a
 * one-entry map, attaches success and failure callbacks, shows a progress dialog and then starts
 * the task. Both callbacks dismiss the shared spinnerDialog field, so that field is assigned
 * before execute is called.
 */
package com.dorvalix.hpsmarts.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.dorvalix.hpsmarts.Config;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.threads.PutTask;

import java.util.HashMap;

import org.json.JSONObject;

public class RewardsChangeEmailFragment extends HPFragment implements View.OnClickListener{
	private Button saveEmailChange;
	private EditText emailEditText;
	/**
	 * Assigned in onClick just before the request starts and dismissed by whichever PutTask
	 * callback runs.
	 */
	private SpinnerDialogFragment spinnerDialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.fragment_change_email, container, false);
		
		saveEmailChange = (Button) v.findViewById(R.id.save_email_change);
		emailEditText = (EditText) v.findViewById(R.id.new_email_edit_text);
		
		saveEmailChange.setOnClickListener(this);
		
		return v;
	}
	
	@Override
	public String getFragmentType() {
		return null;
	}

	@Override
	public void onClick(View v) {
		if (v == saveEmailChange) {
			String newEmail = emailEditText.getText().toString().trim();
			
			// Text that fails the platform email pattern, including an empty field, is dropped
			// silently: no request is made and no message is shown.
			if (Patterns.EMAIL_ADDRESS.matcher(newEmail).matches()) {
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("Email", newEmail);
				
				// The map holds only the new address under the key Email.
				PutTask postDetails = new PutTask(data, null);
				postDetails.setDownloadListener(new PutTask.PutTaskDownloadListener() {					
					@Override
					public void dataDownloadedSuccessfully(JSONObject data) {
						spinnerDialog.dismiss();
						// update was successful. set profile to tainted
						profile.setTainted(true);
					}
					
					@Override
					public void dataDownloadFailed() {
						spinnerDialog.dismiss();
						// alert user to connection problem
						Bundle args = new Bundle();
						// The error texts are read through getActivity(), so this callback needs
						// the fragment to still be attached to its activity when it runs.
						args.putString("title", getActivity().getResources().getString(R.string.error_connecting));
						args.putString("message", getActivity().getResources().getString(R.string.unable_to_connect));
						
						AlertDialogFragment frag = new AlertDialogFragment();
						frag.setArguments(args);
						frag.show(getActivity().getSupportFragmentManager(), "hp_fragment");
					}
				});
				
				// The spinner is created and shown before execute, so the field is set before
				// either callback can dismiss it.
				FragmentManager fm = getActivity().getSupportFragmentManager();
				spinnerDialog = new SpinnerDialogFragment();
				spinnerDialog.setTitle(getActivity().getResources().getString(R.string.sending_details));
				spinnerDialog.setMessage(getActivity().getResources().getString(R.string.updating_details));
				spinnerDialog.show(fm, "hp_fragment");
				// The URL is built from the profile ID, and the profile's auth value is passed as
				// the second execute argument.
				postDetails.execute(Config.getProfileInfoUrl(profile.getID()), profile.getAuth());
			}
		}
	}
}
