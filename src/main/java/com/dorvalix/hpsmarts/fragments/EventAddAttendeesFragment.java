/*
 * Lets the user add attendees to the host EventActivity's TrainingEvent by QR scanning, then
 * submit them to award points. onCreateView registers a local broadcast receiver for
 * "qr_result_broadcast". Each broadcast refreshes the count from the event and enables the
 * complete button by restyling it and attaching the click listener. awardPoints posts the attendee
 * list to the event endpoint behind a spinner. A false Success value or a failed request saves the
 * event as JSON to external storage, and success moves the activity to the created screen.
 */
package com.dorvalix.hpsmarts.fragments;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvalix.hpsmarts.Config;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.activities.EventActivity;
import com.dorvalix.hpsmarts.data.TrainingEvent;
import com.dorvalix.hpsmarts.threads.PostTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventAddAttendeesFragment extends HPFragment  implements View.OnClickListener{

	private static final String TAG = "add_attendees_fragment";
	private EventActivity activity;
	private TextView attendeesTextView;
	private TextView pointsTextView;
	private Button addAttendeeButton;
	private Button completeButton;
	private ArrayList<String> attendees;
	private SpinnerDialogFragment spinnerDialog;
	/**
	 * Set to true just before this fragment calls activity.onBackPressed, whether after
	 * confirmation or with no attendees; read through isWarningShown.
	 */
	private boolean warningShown = false;
	
	
	// Updates the attendee count and enables completing the event when a QR result arrives
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
	    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
	    public void onReceive(Context context, Intent intent) {
				
	    	// Reads the list from the event, not from the intent; this local variable hides the
	    	// field of the same name.
	    	ArrayList<String> attendees = activity.getEvent().getAttendees();
			
			Toast.makeText(EventAddAttendeesFragment.this.getActivity(), getResources().getString(R.string.user_added),
							Toast.LENGTH_SHORT).show();
			EventAddAttendeesFragment.this.attendeesTextView
					.setText(String.valueOf(attendees.size()));
			 // setBackground exists only from API 16, so older devices use the older
			 // setBackgroundDrawable call.
			 if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
		            completeButton.setBackgroundDrawable( getResources().getDrawable(R.drawable.custom_button) );
		        } else {
		        	completeButton.setBackground( getResources().getDrawable(R.drawable.custom_button) );
		        }
			 // Until the first scan result, the complete button has no click listener, so an event
			 // cannot be completed without at least one broadcast.
			 completeButton.setOnClickListener(EventAddAttendeesFragment.this);
	    	
	    }
	};
		
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_add_attendees, container, false);
		
		// Register to receive QR scan results.
	  	LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, 
	      		      new IntentFilter("qr_result_broadcast"));	
	
		// The host must be an EventActivity, or this cast throws.
		activity = (EventActivity) this.getActivity();
		attendeesTextView = (TextView) v.findViewById(R.id.added_attendees_text_view);
		pointsTextView = (TextView) v.findViewById(R.id.points_to_awards_text_view);
		addAttendeeButton = (Button) v.findViewById(R.id.add_attendee_button);
		completeButton = (Button) v.findViewById(R.id.complete_event_button);
		
		attendees = activity.getEvent().getAttendees();
		// The count starts from attendees the event already holds, so a recreated view shows
		// earlier additions.
		attendeesTextView.setText(String.valueOf(attendees.size()));
		pointsTextView.setText(String.valueOf(activity.getEvent().getPoints()));
		
		addAttendeeButton.setOnClickListener(this);
		
		return v;
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// registered in onCreateView: a view created again registers anew
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
	}

	@Override
	public void onClick(View v) {
		if(v == addAttendeeButton){
			activity.launchQRScanner();
		}
		else if(v == completeButton){
			awardPoints();
		}
		
	}
	
	/**
	 * With no attendees it goes back at once; otherwise it goes back only after the user confirms
	 * the dialog, and cancel just closes it.
	 */
	public void showBackWarning(){
		attendees = activity.getEvent().getAttendees();
		if(attendees.size() < 1){
			warningShown = true;
			activity.onBackPressed();
		}
		else{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setTitle(getResources().getString(R.string.warning));
			builder.setMessage(getResources().getString(
					R.string.are_you_sure_you_want_to_go_back));
			builder.setPositiveButton(getActivity().getResources().getString(R.string.okay),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							warningShown = true;
							activity.onBackPressed();
						}
					});

			builder.setNegativeButton(getActivity().getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();

						}
					});
			builder.create().show();
		}
	}
	
	/**
	 * Sends a body whose "Users" key holds the attendee list as a JSON array, with the URL and the
	 * profile's auth token as task arguments.
	 */
	private void awardPoints(){

		final TrainingEvent event = activity.getEvent();
		JSONArray users = new JSONArray(event.getAttendees());
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("Users", users);
		 
		PostTask trainingEventTask = new PostTask(data);
		trainingEventTask.setDownloadListener(new PostTask.PostTaskDownloadListener() {
			
			@Override
			public void dataDownloadedSuccessfully(JSONObject data) {
				spinnerDialog.dismiss();
				try {
					// A missing "Success" key throws and lands in the catch below, which shows an
					// error dialog but saves no file. A false value saves the event silently, with
					// no dialog.
					boolean success = data.getBoolean("Success");
					if(success){
						activity.launchEventCreatedFragment();
					}
					else{
						writeToFile(String.valueOf(event.getTimestamp()), event);
					}
				
				} catch (JSONException e) {
					e.printStackTrace();
					Bundle args = new Bundle();
					args.putString("title", EventAddAttendeesFragment.this.getResources().getString(R.string.error));
					args.putString("message", EventAddAttendeesFragment.this.getResources().getString(R.string.error_connecting));
					
					AlertDialogFragment frag = new AlertDialogFragment();
					frag.setArguments(args);
					frag.show(EventAddAttendeesFragment.this.getActivity().getSupportFragmentManager(), TAG);
				}
				
			}
			
			@Override
			public void dataDownloadFailed(String reason) {
				// On failure the event is saved locally first, then the connection error dialog is
				// shown.
				spinnerDialog.dismiss();
				writeToFile(String.valueOf(event.getTimestamp()), event);
				Bundle args = new Bundle();
				args.putString("title", EventAddAttendeesFragment.this.getResources().getString(R.string.error));
				args.putString("message", EventAddAttendeesFragment.this.getResources().getString(R.string.error_connecting));
				
				AlertDialogFragment frag = new AlertDialogFragment();
				frag.setArguments(args);
				frag.show(EventAddAttendeesFragment.this.getActivity().getSupportFragmentManager(), TAG);
			}
		});

		FragmentManager fm = getActivity().getSupportFragmentManager();
  	
      	// The spinner field is set before execute, so both callbacks can dismiss it.
      	spinnerDialog = new SpinnerDialogFragment();
      	spinnerDialog.setTitle(getActivity().getResources().getString(R.string.sending_details));
      	spinnerDialog.setMessage(getActivity().getResources().getString(R.string.updating_details));
      	spinnerDialog.show(fm, TAG);
	    Log.d("Sending to", "URL: https://www.training-portal.example/api/3.0/training/event/" + event.getID());  
      	trainingEventTask.execute(new String[]{Config.BASE_URL + "training/event/" + event.getID(), profile.getAuth()});


	}

	
	/**
	 * Writes the event's JSON to HPSmarts/data under external storage, creating the folders if
	 * needed. A timestamp of 1700 gives the file 1700.txt; opening the stream replaces any earlier
	 * content. An IOException is only printed.
	 */
	public void writeToFile(String fileName, TrainingEvent event) {

		String eventString = event.toJSON().toString();
		try {
			File dir = new File(
					Environment.getExternalStorageDirectory().getAbsolutePath()
							+ "/HPSmarts" + "/data" + "/");
			if (!dir.exists()) {
				dir.mkdirs();
			}

			File myFile = new File(dir, fileName + ".txt");
			if (!myFile.exists()) {
				myFile.createNewFile();
			}

			FileOutputStream fos = new FileOutputStream(myFile);

			// getBytes uses the platform default charset.
			fos.write(eventString.getBytes());
			fos.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String getFragmentType() {
	       return "add_attendees_fragment";
	}

	public boolean isWarningShown() {
		return this.warningShown;
	}

}
