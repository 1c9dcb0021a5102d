/*
 * Confirms a created training event by reusing the details-changed layout with event-created title
 * and intro text. Its one button finishes the hosting EventActivity, so the host must be an
 * EventActivity.
 */
package com.dorvalix.hpsmarts.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.activities.EventActivity;

public class EventCreatedFragment extends HPFragment implements View.OnClickListener {
	private TextView title;
	private TextView intro;
	private Button button;
	private EventActivity activity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_details_changed, container, false);
		activity = (EventActivity) this.getActivity();
		title = (TextView) v.findViewById(R.id.details_changed_title);
		intro = (TextView) v.findViewById(R.id.details_changed_intro);
		// The button ID comes from the reused layout; only the texts differ from that layout's
		// other use.
		button = (Button) v.findViewById(R.id.password_changed_confirm);
		title.setText(getResources().getText(R.string.training_event_created));
		intro.setText(getResources().getText(R.string.training_event_created_intro));
		button.setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		if(v == button){
			// Finishes the whole activity rather than popping this fragment.
			activity.finish();
		}
		
	}

	@Override
	public String getFragmentType() {
		return null;
	}

}
