/*
 * Loads the profile's training events as JSON from the local data source, shows their titles in a
 * spinner behind a "select one" placeholder, and hands the chosen event to EventActivity.
 * onCreateView builds the event list with getTrainingEvents and derives a title list from it for
 * the adapter. The spinner listener maps the picked title back to an event and stores it in
 * selectedEvent. onClick checks that field, stamps the event with the current time and asks the
 * activity to move on to adding attendees.
 */
package com.dorvalix.hpsmarts.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.activities.EventActivity;
import com.dorvalix.hpsmarts.activities.HPActivity;
import com.dorvalix.hpsmarts.data.DataSource;
import com.dorvalix.hpsmarts.data.TrainingEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventSelectEventFragment extends HPFragment implements View.OnClickListener {
	
	private Spinner eventSpinner;
	private Button selectEventButton;
	private ArrayList<TrainingEvent> events;
	private TrainingEvent selectedEvent;

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_select_event, container, false);
		
		DataSource dataSource = new DataSource(getActivity());
		// The raw JSON is parsed once here, and the data source is closed straight after the read.
		events = getTrainingEvents(dataSource.getTrainingEvents(profile.getID()));
		dataSource.close();
		
		eventSpinner = (Spinner) v.findViewById(R.id.event_spinner);
		selectEventButton = (Button) v.findViewById(R.id.next_button);

		// The titles are index-aligned with events, placeholder included, so spinner position p
		// names events.get(p).
		final ArrayList<String> titles = new ArrayList<String>();
		for(TrainingEvent event : events) {
			titles.add(event.getTitle());
		}
		
		final EventArrayAdapter adapter = new EventArrayAdapter((HPActivity) getActivity(), android.R.layout.simple_spinner_dropdown_item, titles);
		eventSpinner.setAdapter(adapter);
		eventSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
										int pos, long id) {
				// Picking the placeholder clears the selection, so the button cannot go on with a
				// stale choice.
				if(!adapter.getItem(pos).equals(getString(R.string.select_one))) {
					for(TrainingEvent event : events) {
						
						// Events are matched by title and the loop does not stop early, so if two
						// events share a title the last one wins.
						if(event.getTitle().equals(adapter.getItem(pos))) {
							selectedEvent = event;
						}
					
					}
				} else {
					selectedEvent = null;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
			
		});
		
		selectEventButton.setOnClickListener(this);

		return v;
	}

	/**
	 * The list always starts with the placeholder (ID -1). A JSONException stops parsing but keeps
	 * what came before it. For example, with three events where the second lacks "Title", the list
	 * holds the placeholder and the first event.
	 */
	private ArrayList<TrainingEvent> getTrainingEvents(String raw) {
	
		ArrayList<TrainingEvent> events = new ArrayList<TrainingEvent>();
		
		// Add placeholder so no event is selected by default
		events.add(new TrainingEvent(-1, null, getResources().getString(R.string.select_one), null, -1, null));
	
		try {
			
			// The expected shape is {"data":{"Events":[...]}}, and "Points" arrives as a string
			// that is converted to an int.
			JSONArray json = new JSONObject(raw).getJSONObject("data").getJSONArray("Events"); 

			for(int i = 0; i < json.length(); i++) {
				JSONObject object = json.getJSONObject(i);
				TrainingEvent event = new TrainingEvent(
						object.getInt("ID"),
						object.getString("Type"),
						object.getString("Title"),
						object.getString("Description"),
						Integer.valueOf(object.getString("Points")),
						object.getString("EventLocation")
						);
				events.add(event);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return events;
		
	}

	@Override
	public void onClick(View v) {
		if(v == selectEventButton) {
			// The ID check also rejects the placeholder, whose ID is -1.
			if(selectedEvent == null || selectedEvent.getID() == -1) {
				Toast.makeText(getActivity(), getString(R.string.select_event), Toast.LENGTH_SHORT).show();
			} else {
				EventActivity activity = (EventActivity) getActivity();
				// The timestamp records when the user confirmed, and it is set before the event is
				// handed to the activity.
				selectedEvent.setTimestamp(System.currentTimeMillis());
				activity.setEvent(selectedEvent);
				activity.launchEventAddAttendeesFragment();
			}
		}
	}
	
	class EventArrayAdapter extends ArrayAdapter<String> {

		private HPActivity activity;
		
		public EventArrayAdapter(HPActivity activity, int resource, List<String> events) {
			super(activity, resource, events);
			this.activity = activity;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// The title is read from the fragment's events list rather than the adapter's strings,
			// which relies on the two lists staying index-aligned.
			View view = activity.getLayoutInflater().inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
			((TextView) view).setText(events.get(position).getTitle());
			
			return view;
		}
	}

	@Override
	public String getFragmentType() {
		return "create_event_fragment";
	}

}
