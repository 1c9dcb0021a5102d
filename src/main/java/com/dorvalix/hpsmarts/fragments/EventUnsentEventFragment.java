/*
 * Lists training events that were saved as JSON files and not yet sent, and lets the user either
 * start a new event or upload the saved ones. Each file is parsed by fileToEvent, and a file that
 * cannot be parsed yields null. Uploading walks the files array in order, one request at a time.
 * sendFile(i) posts one event's attendees, and only a server reply with Success deletes the file,
 * drops a list row and moves on to i + 1. The files array, the list, the adapter and spinnerDialog
 * are fields shared with the network callbacks.
 */
package com.dorvalix.hpsmarts.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvalix.hpsmarts.Config;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.activities.EventActivity;
import com.dorvalix.hpsmarts.data.TrainingEvent;
import com.dorvalix.hpsmarts.threads.PostTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventUnsentEventFragment extends HPFragment implements View.OnClickListener {
	
	private ListView unsentEvents;
	private Button createEvent;
	private Button sendUnsent;
	private UnsentEventsAdapter adapter;
	private EventActivity activity;
	private ArrayList<TrainingEvent> unsentEventsArrayList;
	private File[] files;
	private SpinnerDialogFragment spinnerDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.fragment_unsent_events, container, false);
		
		activity = (EventActivity) getActivity();
		
		unsentEventsArrayList = new ArrayList<TrainingEvent>();
		// These files fill the list shown now. sendExistingFiles fetches the array again before
		// uploading.
		files = activity.getFiles();
		
		for(int i = 0; i < files.length; i++) {
			TrainingEvent event = fileToEvent(files[i]);
			if(event != null) { // a file that cannot be read is not listed
				unsentEventsArrayList.add(event);
			}
		}
		
		unsentEvents = (ListView) v.findViewById(R.id.unsent_events_list_view);
		createEvent = (Button) v.findViewById(R.id.create_event_button);
		sendUnsent = (Button) v.findViewById(R.id.send_unsent_events);
		
		adapter = new UnsentEventsAdapter(getActivity(), R.layout.unsent_event_list_item, unsentEventsArrayList);
		unsentEvents.setAdapter(adapter);
		
		createEvent.setOnClickListener(this);
		sendUnsent.setOnClickListener(this);

		return v;
	}
	
	/**
	 * Reads the whole file with its lines joined and no separators, then expects lowercase keys
	 * id, type, title, description, points, location and attendees. Any IO or JSON error makes it
	 * return null.
	 */
	private TrainingEvent fileToEvent(File file) {
		
		TrainingEvent event = null;
		
		try {
			
			StringBuilder text = new StringBuilder();
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;

			while(( line = br.readLine()) != null) {
			    text.append(line);
			}
			
			JSONObject jsonEvent = new JSONObject(text.toString());
			event = new TrainingEvent(
			jsonEvent.getInt("id"),
			jsonEvent.getString("type"),
			jsonEvent.getString("title"),
			jsonEvent.getString("description"),
			jsonEvent.getInt("points"),
			jsonEvent.getString("location"));
			event.setAttendees(Config.jsonArrayToArrayList(jsonEvent.getJSONArray("attendees")));
			
			br.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return event;
		
	}

	
	/**
	 * A fresh file list is used, and with no files no dialog or request is started.
	 */
	public void sendExistingFiles() {
		
		files = activity.getFiles();
		if(files.length == 0) {
			return;
		}
		sendFile(0);
		
	}

	/**
	 * Requires i < files.length. For example, with three files where file 1 cannot be read, a
	 * successful send of file 0 calls sendFile(1), which passes straight on to sendFile(2).
	 */
	private void sendFile(final int i) {
		
		TrainingEvent event = fileToEvent(files[i]);
		if(event == null) { // a file that cannot be read stays, unsent: on to the next
			if(files.length > i + 1) {
				sendFile(i + 1);
			}
			return;
		}
		// Only the attendee list goes in the body, under "Users". The event is identified by its
		// ID in the URL.
		JSONArray users = new JSONArray(event.getAttendees());
		final HashMap<String,Object> data = new HashMap<String,Object>();
		data.put("Users",users);
		
		PostTask trainingEventTask = new PostTask(data);
		
		trainingEventTask.setDownloadListener(new PostTask.PostTaskDownloadListener() {
			
			@Override
			public void dataDownloadedSuccessfully(JSONObject data) {
				
				spinnerDialog.dismiss();
				
				try {
					
					// A reply without "Success" throws here and lands in the catch, which shows
					// the same error dialog.
					boolean success = data.getBoolean("Success");
					
					if(success) {
						// The file is deleted only after the server confirms, so a failed send
						// leaves it on disk for a later try.
						files[i].delete();
						unsentEventsArrayList.remove(0);
						adapter.notifyDataSetChanged();
						// At the last index the chain ends with a toast. Otherwise the next send
						// starts from inside this callback, after the current dialog is gone.
						if(files.length == i + 1) {
							Toast.makeText(getActivity(), "All training events sent", Toast.LENGTH_SHORT).show();
						} else {
							sendFile(i + 1);
						}
					} else {
						spinnerDialog.dismiss();
						// On a refused send the chain stops here, and the remaining files are left
						// untouched.
						Bundle args = new Bundle();
						args.putString("title", getResources().getString(R.string.error));
						args.putString("message", getResources().getString(R.string.error_connecting));
						AlertDialogFragment frag = new AlertDialogFragment();
						frag.setArguments(args);
						frag.show(getActivity().getSupportFragmentManager(), "hp_fragment");
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					Bundle args = new Bundle();
					args.putString("title", getResources().getString(R.string.error));
					args.putString("message", getResources().getString(R.string.error_connecting));
					AlertDialogFragment frag = new AlertDialogFragment();
					frag.setArguments(args);
					frag.show(getActivity().getSupportFragmentManager(), "hp_fragment");
				}
				
			}

			@Override
			public void dataDownloadFailed(String reason) {
				// A network failure also ends the chain, and the current file stays on disk.
				spinnerDialog.dismiss();
				Bundle args = new Bundle();
				args.putString("title", getResources().getString(R.string.error));
				args.putString("message", getResources().getString(R.string.error_connecting));
				AlertDialogFragment frag = new AlertDialogFragment();
				frag.setArguments(args);
				frag.show(getActivity().getSupportFragmentManager(), "hp_fragment");
			}
			
		});
		
		FragmentManager fm = getActivity().getSupportFragmentManager();
		// Each send replaces spinnerDialog, and the callbacks dismiss whichever dialog is stored
		// when they run. For i = 1 with three files, the message reads "... 2 ... 3".
		spinnerDialog = new SpinnerDialogFragment();
		spinnerDialog.setTitle(getActivity().getResources().getString(R.string.sending_details));
		spinnerDialog.setMessage(getResources().getString(R.string.sending_event) + " " + (i + 1) + " " + getResources().getString(R.string.of) + " " + files.length);
		spinnerDialog.show(fm, "hp_fragment");
		Log.d("Sending to","URL: https://www.service.example/api/3.0/training/event/" +event.getID());
		// The request starts only after the listener is set and the dialog is shown. It goes to
		// Config.BASE_URL + "training/event/" + ID, carrying the profile's auth value.
		trainingEventTask.execute(Config.BASE_URL + "training/event/"+event.getID(), profile.getAuth());
	}

	@Override
	public void onClick(View v) {
		
		if(v == createEvent) {
			activity.launchEventCreateEventFragment();
		} else if(v == sendUnsent) {
			sendExistingFiles();
		}
		
	}

	/**
	 * The adapter holds the same list the fragment edits, and getCount and getItem read from it.
	 * Removals therefore show once notifyDataSetChanged is called.
	 */
	public class UnsentEventsAdapter extends ArrayAdapter<TrainingEvent> {
		
		private ArrayList<TrainingEvent> unsentEvents;
		private Context context;

		public UnsentEventsAdapter(Context context, int resource, ArrayList<TrainingEvent> unsentEvents) {
			super(context, resource);
			this.unsentEvents = unsentEvents;
			this.context = context;
		}
		
		@Override
		public int getCount() {
			return unsentEvents.size();
		}

		@Override
		public TrainingEvent getItem(int position) {
			return unsentEvents.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A fresh row is inflated on every call, and convertView is not reused.
			v = inflater.inflate(R.layout.unsent_event_list_item, null);

			TrainingEvent event = getItem(position);

			TextView description = (TextView) v.findViewById(R.id.unsent_event_description);
			TextView location = (TextView) v.findViewById(R.id.unsent_event_location);
			TextView attendees = (TextView) v.findViewById(R.id.unsent_event_attendees);
			
			description.setText(event.getTitle());
			location.setText(event.getLocation());
			// The attendee count is shown as a plain number.
			attendees.setText(String.valueOf(event.getAttendees().size()));
			
			return v;
		}

	}

	@Override
	public String getFragmentType() {
		return null;
	}
}
