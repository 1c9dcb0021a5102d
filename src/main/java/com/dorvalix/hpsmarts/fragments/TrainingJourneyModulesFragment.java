/*
 * Builds the detail screen for one training journey and the list of its modules. setupData reads
 * the profile's stored journeys JSON from DataSource, picks the journey whose ID matches the
 * hosting activity's, and parses its modules, so onCreateView must run it before building the
 * header or the adapter. The header shows journey details and a progress bar based on completed
 * modules. Each row's button either saves the module JSON to the database and opens the module, or
 * does nothing. Completion is shared through SharedPreferences keys "MODULE" plus module ID and
 * "JOURNEY" plus journey ID.
 */
package com.dorvalix.hpsmarts.fragments;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.activities.HPActivity;
import com.dorvalix.hpsmarts.activities.TrainingJourneyActivity;
import com.dorvalix.hpsmarts.data.DataSource;
import com.dorvalix.hpsmarts.data.Journey;
import com.dorvalix.hpsmarts.data.Module;
import com.dorvalix.hpsmarts.data.ReportingEvent;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Contains whole journey information and lists modules which belong to it
 */
public class TrainingJourneyModulesFragment extends TrainingJourneyFragment implements View.OnClickListener{
	
	/**
	 * Set by setupData to the journey matching the activity's journey ID; the header, the adapter
	 * and the completion count all read it.
	 */
	private Journey journey;
	/**
	 * Holds modules in the order they were extracted; nextToComplete depends on this order,
	 * because it treats the entry just before a module as its prerequisite.
	 */
	private ArrayList<Module> modulesList;
	/**
	 * -1 means no journey was just completed; it is read from the "completedJourney" argument.
	 */
	private Integer completedJourneyID = -1;
	/**
	 * Kept as a field so row click listeners can open it again after setupData has closed it.
	 */
	private DataSource dataSource;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.fragment_training_home_search, container, false);
		// Must come first, since getHeaderView and the adapter both dereference journey and
		// modulesList.
		setupData();

		ListView moduleListView = (ListView) v.findViewById(R.id.search_modules_list);
		View header = getHeaderView(inflater.inflate(R.layout.training_journey_list_view_header, null));
		// The header is added before setAdapter because older Android ListViews throw when a
		// header is added after an adapter is set.
		moduleListView.addHeaderView(header);
		ModuleListAdapter moduleListAdapter = new ModuleListAdapter(modulesList); 
		moduleListView.setAdapter(moduleListAdapter);
		moduleListView.setHeaderDividersEnabled(false);
		
		return v;
	}
	
	/*
	 * Setup all the data variables required and then parse JSON into model objects
	 */
	public void setupData() {
		// The cast needs the host to be a TrainingJourneyActivity, otherwise it throws
		// ClassCastException.
		Integer journeyID = ((TrainingJourneyActivity)getActivity()).getJourneyID();
		Integer completedModuleID = -1;
		Bundle bundle = getArguments();
		
		if (bundle != null) {
			completedJourneyID = bundle.getInt("completedJourney", -1);
			// The completed module ID is read only when arguments exist, and removing it from
			// preferences after reading makes it one-shot, so later recreations see -1.
			completedModuleID = ((TrainingJourneyActivity)getActivity()).getPrefs().getInt("completedModuleID", -1);
			
			// Reset the completed module back to -1
			if (completedModuleID != -1) {
				((TrainingJourneyActivity)getActivity()).getPrefs().edit().remove("completedModuleID").apply();
			}
		} 
		
		dataSource = new DataSource(getActivity());
		dataSource.open();
		// profile is inherited from the base fragment; the journeys come back as one raw JSON
		// string for that profile ID.
		String rawData = dataSource.getJourneys(profile.getID());
		
		// The cache is cleared only while the "refreshedJourneyData" flag is true, and the flag is
		// not reset here.
		if (((HPActivity)getActivity()).getPrefs().getBoolean("refreshedJourneyData", false)) {
			clearJourneyCache(rawData);
		}
		
		JSONArray journeys = parseJSONJourneysString(rawData);
		ArrayList<Journey> journeyList = extractJourneysFromJSON(journeys, completedJourneyID);
		
		// Linear search by ID in which the first match wins.
		for (Journey j : journeyList) {
			if (j.getID() == journeyID) {
				journey = j;
				break;
			}
		}
		
		modulesList = new ArrayList<Module>();
	    ArrayList<String> modulesJSON = journey.getModules();
	    modulesList = extractModulesFromJSON(modulesJSON,completedModuleID);
		// The database is closed once parsing is done; the row buttons open it again on each
		// click.
		dataSource.close();
		
		// A JOURNEYVIEW event with the journey ID as ObjectID is reported every time setupData
		// runs, so on every view creation.
		HashMap<String, Object> eventData = new HashMap<String, Object>();
		eventData.put("ObjectID", journey.getID());
		getReporter().createEvent(profile, ReportingEvent.Event.JOURNEYVIEW, eventData);
	}
	
	/**
	 * Fills the inflated header from journey and computes completion progress, so it needs
	 * setupData to have run first.
	 */
	public View getHeaderView(View v) {
		TextView titleView = (TextView)v.findViewById(R.id.journey_title);
		TextView releaseDateView = (TextView)v.findViewById(R.id.journey_release_date);
		TextView pointsView = (TextView)v.findViewById(R.id.journey_points);
		TextView bonusView = (TextView)v.findViewById(R.id.bonus_points_text_view);
		ImageView imageView = (ImageView)v.findViewById(R.id.journey_image);
		TextView detailsView = (TextView)v.findViewById(R.id.journey_details);
		TextView newTextView = (TextView)v.findViewById(R.id.new_text_view);
		
		ProgressBar progressBar = (ProgressBar)v.findViewById(R.id.progress);
		
		// Set data on views in the header of the list
		titleView.setText(journey.getTitle());
		releaseDateView.setText(getResources().getString(R.string.journey_release_date, journey.getDateStr()));
		// When points can't be displayed, the points line is removed from the layout instead of
		// being left blank.
		if (journey.canDisplayPoints()) {
			pointsView.setText(getResources().getString(R.string.journey_points, journey.getTotalPoints()));
		} else {
			pointsView.setVisibility(View.GONE);
		}

		// The description wins over the strapline, and both are rendered as HTML; if both are
		// null, the layout's default text stays.
		if (journey.getDescription() != null) {
			detailsView.setText(Html.fromHtml(journey.getDescription()));
		} else if (journey.getStrapline() != null) {
			detailsView.setText(Html.fromHtml(journey.getStrapline()));
		}

		// Set the bonus points bubble
		if (journey.getBonusPoints() > 0 && profile.canUsePoints()) {
			bonusView.setVisibility(View.VISIBLE);
			bonusView.setText(getResources().getString(R.string.bonus_points, journey.getBonusPoints()));

			if (journey.getBonusColour() != null && journey.getBonusColour().length() > 0) {
				// mutate() lets this view's background change colour without recoloring other
				// views that share the same drawable state; Color.parseColor accepts forms such as
				// "#RRGGBB" and throws IllegalArgumentException on anything it can't parse.
				GradientDrawable background = (GradientDrawable) bonusView.getBackground();
				background.mutate();
				background.setColor(Color.parseColor(journey.getBonusColour()));
			}
		}
		
		if (journey.canShowNewImage()) {
			newTextView.setVisibility(View.VISIBLE);
			
			if (journey.getNewLabel() != null && journey.getNewLabel().length() > 0) {
				((TextView)v.findViewById(R.id.new_text_view)).setText(journey.getNewLabel());
			}
		}
		 
		// The literal string "false" means the journey has no image, so the bundled no_image
		// drawable is shown; otherwise Glide loads the URL asynchronously.
		if (!journey.getJourneyImage().equals("false")) {
			Glide.with(getActivity()).load(journey.getJourneyImage()).into(imageView);
		} else {
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.no_image));
		}
		
		// Counts modules completed either by their own flag or by preference, from a fresh parse
		// that ignores the one-shot completed module ID.
		int noOfCompletedModules = getNumberOfCompletedModules();
		// Once every module is complete, "JOURNEY" plus the ID is stored as true; nothing here
		// ever sets it back to false.
		if (noOfCompletedModules == modulesList.size()) {
			((HPActivity)getActivity()).getPrefs().edit().putBoolean("JOURNEY" + journey.getID(), true).apply();
		}
        
		// Example: 3 of 4 modules gives 75.0, shown as "75%"; 1 of 3 gives 33.33…, truncated to
		// 33.
		double percent = (((double)noOfCompletedModules / modulesList.size())*100);
		int percentInt = (int) percent;
		String percentString = String.valueOf(percentInt);
		
		progressBar.setMax(100);
		progressBar.setProgress((int)(percent));
		
		// Example: 1 of 5 is exactly 20.0, so it uses the right-hand label; 2 of 5 (40) uses the
		// left-hand one.
		if (percent > 20) {
			v.findViewById(R.id.percentage_text_view_left).setVisibility(View.VISIBLE);
			
			((TextView)v.findViewById(R.id.percentage_text_view_left)).setText(percentString + "%");
		} else {
			v.findViewById(R.id.percentage_text_view_right).setVisibility(View.VISIBLE);

			((TextView)v.findViewById(R.id.percentage_text_view_right)).setText(percentString + "%");
		}
		
		// Example: 4 of 4 gives 100, which is above 99, so the completed progress drawable
		// replaces the default.
		if (percent > 99) {
			progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progress_bar_completed));
		}
		
		return v;
	}
	
	/**
	 * The three filter callbacks are required by the base fragment and do nothing, since this list
	 * is not filtered.
	 */
	@Override
	public void filterProductArea(ArrayList<Integer> filterIDs,
			boolean[] checkedItems) {
	}
	
	@Override
	public void filterModelRange(ArrayList<Integer> filterIDs,
			boolean[] checkedItems) {
	}
	
	@Override
	public void filterProductName(ArrayList<Integer> filterIDs,
			boolean[] checkedItems) {
	}
	
	/**
	 * Required by View.OnClickListener; row buttons use their own anonymous listeners instead.
	 */
	@Override
	public void onClick(View v) {
		
	}
	
	/*
	 * Determines whether the module can be completed based on the previous modules 
	 * completed using SharedPreferences. Always true if the module is the first one.
	 */
	boolean nextToComplete(Module module) {
		Module previousModule = null;
		
		// The scan stops at the first module with the same ID, so previousModule is the entry just
		// before it. Example: for [A, B, C] and module C, the result is the "MODULE" preference of
		// B.
		for (Module tempModule : modulesList) {
			if (tempModule.getID() == module.getID()) {
				break;
			}
			
			previousModule = tempModule;
		}
		
	    return (previousModule == null) ? true : ((HPActivity)getActivity()).getPrefs().getBoolean("MODULE" + previousModule.getID(), false);
	}
	
	/**
	 * Parses the journey's module JSON again on each call, and the local list shadows the field of
	 * the same name.
	 */
	int getNumberOfCompletedModules() {
		int noOfCompletedModules = 0;
		
		ArrayList<Module> modulesList = extractModulesFromJSON(journey.getModules(), -1);
		for (Module module : modulesList) {
			if (module.isCompleted() || ((HPActivity)getActivity()).getPrefs().getBoolean("MODULE" + module.getID(), false)) {
				noOfCompletedModules++;
			}
		}
		
		return noOfCompletedModules;
	}
		
	/**
	 * Turns modulesList into rows; each row's click listener captures its own module.
	 */
	class ModuleListAdapter extends BaseAdapter {

		private ArrayList<Module> moduleList;
		private LayoutInflater inflater;

		ModuleListAdapter(ArrayList<Module> moduleList) {
			this.moduleList = moduleList;
			inflater = LayoutInflater.from(getActivity());
		}

		@Override
		public int getCount() {
			return moduleList.size();
		}

		@Override
		public Module getItem(int position) {
			return moduleList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The item ID is simply the position, since modules need no separate stable ID here.
			return position; 
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Module module = moduleList.get(position);
			
			// convertView is not reused, so every call inflates a new row with no parent.
			View itemView = inflater.inflate(R.layout.training_journey_module_list_item, null);
			
			TextView moduleTitleTextView = (TextView) itemView.findViewById(R.id.module_title);
			TextView moduleReleaseDateTextView = (TextView) itemView.findViewById(R.id.module_date);
			TextView button = (TextView) itemView.findViewById(R.id.button_text);
			ImageView moduleImageView = (ImageView) itemView.findViewById(R.id.module_image);
		    
		    button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Before launchModuleFragment is called with the module ID, the module's
					// original JSON is stored, by insert if absent or by update if present.
					dataSource.open();
					
					boolean success;
					// If the module content is not yet in database, add it
					if (!dataSource.moduleContentIsInDatabase(module.getID())) {
						success = dataSource.createModuleContentEntry(module.getOriginalJSON(), module.getID());
					} else {
					// Else update the data
						success = dataSource.updateModuleContentEntry(module.getOriginalJSON(), module.getID());	
					}
					
					if (success) {
						((TrainingJourneyActivity) getActivity()).launchModuleFragment(module.getID());
						HashMap<String, Object> eventData = new HashMap<String, Object>();
						eventData.put("ObjectID", module.getID());
					} else {
						// If the store fails, an AlertDialogFragment with an error title and
						// message is shown under the tag "hp_fragment".
						Bundle args = new Bundle();
						args.putString("title", getActivity().getResources().getString(R.string.error_retrieving_modules));
						args.putString("message", getActivity().getResources().getString(R.string.error_downloading_module_content));

						AlertDialogFragment frag = new AlertDialogFragment();
						frag.setArguments(args);
						frag.show(getActivity().getSupportFragmentManager(), "hp_fragment");
					}
				}
		    	
		    });
		    
		    // If the module has been completed, show the button as red
		    if (module.isCompleted() || ((HPActivity)getActivity()).getPrefs().getBoolean("MODULE" + module.getID(), false)) {
		    	// Completed modules keep their click listener, so they can be opened again.
		    	button.setText(getString(R.string.completed));
		    	button.setBackgroundResource(R.drawable.red_background);
		    // If the module can be started, follows a completed module or is the last one left, show blue background
		    } else if (module.canStart() || nextToComplete(module) || getNumberOfCompletedModules() == (modulesList.size() - 1)) {
		    	button.setBackgroundResource(R.drawable.blue_background);
		    } else {
		    	// A locked row keeps its button but drops the listener, so taps do nothing.
		    	button.setOnClickListener(null);
		    }
		    
			if (module.canShowNewImage()) {
				itemView.findViewById(R.id.new_text_view).setVisibility(View.VISIBLE);
				
				if (module.getNewLabel() != null && module.getNewLabel().length() > 0) {
					((TextView)itemView.findViewById(R.id.new_text_view)).setText(module.getNewLabel());
				}
			}
			
			// When the module has no date, the layout's default date text stays.
			if (module.getDateStr() != null) {
		    	moduleReleaseDateTextView.setText(module.getDateStr());
		    }
		    
		    moduleTitleTextView.setText(module.getTitle());
		       
			// As in the header, "false" marks a module without an image.
			if (!module.getModuleImageURL().equals("false")) {
				Glide.with(getActivity()).load(module.getModuleImageURL()).into(moduleImageView);
			} else {
				moduleImageView.setImageDrawable(getResources().getDrawable(R.drawable.no_image));
			}
			
			return itemView;
		}

	}

	@Override
	public String getFragmentType() {
		// Fixed identifier string for this fragment type.
		return "training_journey_modules_fragment";
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// On each resume, a profile that is marked tainted and is not offline asks the activity to
		// refresh it.
		if (profile.isTainted() && !profile.isOffline()) {
			((HPActivity)getActivity()).refreshProfile();
		}
	}

}
