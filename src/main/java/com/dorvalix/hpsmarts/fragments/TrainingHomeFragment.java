/*
 * Loads the current profile's training modules from DataSource, shows them in a list, and lets the
 * user pick search filters in a header above it. onCreateView reads the arguments and runs
 * setupData, which parses one modules JSON string into the module lists and the title-to-ID filter
 * maps. It then builds the header and the adapter, and picks a starting carousel page. Picking a
 * product area narrows the modules and fills the model range spinner, and picking a range fills
 * the product name spinner. The search button passes the three chosen IDs to TrainingActivity, and
 * the arrow buttons move between the popular, incomplete and complete pages.
 */
package com.dorvalix.hpsmarts.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.activities.HPActivity;
import com.dorvalix.hpsmarts.activities.TrainingActivity;
import com.dorvalix.hpsmarts.data.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrainingHomeFragment extends TrainingFragment implements View.OnClickListener{

	/**
	 * Carousel page indexes; the arrow buttons keep horizontalScrollPosition between 0 and 2, and
	 * setModuleListContent maps each value to one adapter list.
	 */
	public static final int MOST_POPULAR_POSITION = 0;
	public static final int INCOMPLETE_POSITION = 1;
	public static final int COMPLETE_POSITION = 2;
	
	private LinearLayout clearAllView;
	
	private Spinner productAreaSpinner;
	private LinearLayout modelRangeFilter;
	private Spinner modelRangeSpinner;
	private LinearLayout productNameFilter;
	private Spinner productNameSpinner;
	private TextView modelRangeUnavailable;
	private TextView productNameUnavailable;
	private Button searchModulesButton;
	/**
	 * Search IDs sent to TrainingActivity: -2 means nothing is chosen since the last reset, and -1
	 * is set on the lower levels once a higher level is picked. For example, choosing product area
	 * 7 gives (7, -1, -1).
	 */
	private int productAreaSearchID = -2;
	private int modelRangeSearchID = -2;
	private int productNameSearchID = -2;
	
	private TextView positionTextView;
	private ImageView positionImageView;
	private ImageView leftButton;
	private ImageView rightButton;
	private TextView noModulesTextView;
	
	private StableArrayAdapter adapter;
	
	private ArrayAdapter<String> productAreaSpinnerAdapter;
	private ArrayAdapter<String> modelRangeSpinnerAdapter;
	private ArrayAdapter<String> productNameSpinnerAdapter;
	
	private int horizontalScrollPosition;
	
	/**
	 * Maps are keyed by display title and hold the ID; the *All maps hold every entry parsed from
	 * the data, while modelRanges and productNames hold only the entries reachable from the
	 * current higher-level choice. If two entries share a title, the later one's ID wins because
	 * put overwrites.
	 */
	private HashMap<String, Integer> productAreas;
	private HashMap<String, Integer> modelRangesAll;
	private HashMap<String, Integer> modelRanges;
	
	private HashMap<String, Integer> productNamesAll;
	/**
	 * Maps each product's title to its RangeID, so product names can be kept to the chosen model
	 * range.
	 */
	private HashMap<String, Integer> productNamesAllRangeIDs;
	private HashMap<String, Integer> productNames;
	
	/**
	 * modulesList starts as the very same instance as modulesListAll and is replaced by a new
	 * filtered list when a product area is picked.
	 */
	private CopyOnWriteArrayList<com.dorvalix.hpsmarts.data.Module> modulesList;
	private CopyOnWriteArrayList<com.dorvalix.hpsmarts.data.Module> modulesListAll;
	
	/**
	 * Popular module IDs; setupData must fill this before StableArrayAdapter is built, because its
	 * constructor reads it.
	 */
	private ArrayList<Integer> ids;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.fragment_training_home, container, false);
		
		// The "startingPosition" argument selects the carousel page; a missing bundle or the
		// default of -1 leaves the choice to the fallback further down.
		Bundle bundle = getArguments();
		
		Integer completedModuleID;
		if(bundle != null){
			completedModuleID = bundle.getInt("completedModule", -1);
			horizontalScrollPosition = bundle.getInt("startingPosition", -1);
		}else{
			completedModuleID = -1;
			horizontalScrollPosition = -1;
		}
		// If loading fails, the bare layout is returned with no adapter, and onResume then
		// finishes the activity because adapter is null.
		try{
			setupData(completedModuleID);
		}catch(Exception e){
			e.printStackTrace();
			return v;
		}
		
		ListView moduleListView = (ListView) v.findViewById(R.id.search_modules_list);

		// getHeaderView needs productAreas, so it must run after setupData.
		View header = getHeaderView(inflater.inflate(R.layout.training_home_list_view_header, null));
		
		moduleListView.addHeaderView(header);
		moduleListView.setHeaderDividersEnabled(false);
		
		// The adapter splits modulesList into pages at construction, so it has to be created after
		// setupData has filled modulesList and ids.
		adapter = new StableArrayAdapter(getActivity(), modulesList);
		moduleListView.setAdapter(adapter);
		moduleListView.requestLayout();
		
		// Takes the first non-empty page in popular, incomplete, complete order; if all three are
		// empty the position stays -1 and no page matches in setModuleListContent.
		if(horizontalScrollPosition == -1){
			if(adapter.hasPopularModules()){
				horizontalScrollPosition = MOST_POPULAR_POSITION;
			}else if(adapter.hasIncompleteModules()){
				horizontalScrollPosition = INCOMPLETE_POSITION;
			}else if(adapter.hasCompleteModules()){
				horizontalScrollPosition = COMPLETE_POSITION;
			}
		}
		
		setModuleListContent(horizontalScrollPosition);
		
		return v;
	}
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Resets the search IDs each time the view is created, so a recreated view starts with no
		// filter chosen.
		productAreaSearchID = -2;
		modelRangeSearchID = -2;
		productNameSearchID = -2;
	}

	/**
	 * When arguments exist, their "completedModule" value is used and the parameter is ignored;
	 * the parameter counts only without a bundle. The modules string is read once and every list
	 * and map is derived from it before the DataSource is closed.
	 */
	public void setupData(int completedModuleID){
		
		Bundle bundle = getArguments();
		int completedID;
		if(bundle != null){
			completedID = bundle.getInt("completedModule", -1);
		}else{
			completedID = completedModuleID;
		}
		
		DataSource dataSource = new DataSource(getActivity());
		dataSource.open();
		
		String rawData = dataSource.getModules(profile.getID());
		JSONArray modules = parseJSONModulesString(rawData);
		modulesListAll = extractModulesFromJSONInCopyOnWriteArray(modules, completedID);
		
		// Shares the instance rather than copying it; later filtering assigns a new list instead
		// of removing items.
		modulesList = modulesListAll;
		
		productAreas = parseJSONFilter(parseJSONCategories(rawData));
		modelRangesAll = parseJSONFilter(parseJSONRanges(rawData));
		productNamesAll = parseJSONFilter(parseJSONProducts(rawData));
		// The products array is parsed twice, once for title to ID and once for title to RangeID.
		productNamesAllRangeIDs = parseJSONFilterRangeID(parseJSONProducts(rawData));
		
		// These subset maps start empty and are filled only by the spinner listeners.
		modelRanges = new HashMap<String, Integer>();
		productNames = new HashMap<String, Integer>();
		
		ids = getPopularModuleIDsFromJSON(dataSource.getPopularModules(profile.getID()));
		
		dataSource.close();
		
	}
	
	/**
	 * Binds the header views, registers this fragment for the four clickable views, and fills the
	 * product area spinner with the placeholder first and then every area title.
	 */
	public View getHeaderView(View v){
		
		clearAllView = (LinearLayout) v.findViewById(R.id.clear_all_view);
		productAreaSpinner = (Spinner) v.findViewById(R.id.product_area_spinner);
		modelRangeSpinner = (Spinner) v.findViewById(R.id.model_range_spinner);
		productNameSpinner = (Spinner) v.findViewById(R.id.product_name_spinner);
		modelRangeUnavailable = (TextView) v.findViewById(R.id.model_range_unavailable);
		productNameUnavailable = (TextView) v.findViewById(R.id.product_name_unavailable);
		searchModulesButton = (Button) v.findViewById(R.id.search_modules_button);
		modelRangeFilter = (LinearLayout) v.findViewById(R.id.model_range_filter);
		productNameFilter = (LinearLayout) v.findViewById(R.id.product_name_filter);
        
		positionTextView = (TextView) v.findViewById(R.id.position_text_view);
		positionImageView = (ImageView) v.findViewById(R.id.position_image_view);
		leftButton = (ImageView) v.findViewById(R.id.left_button);
		rightButton = (ImageView) v.findViewById(R.id.right_button);
		noModulesTextView = (TextView) v.findViewById(R.id.no_modules_text_view);
		
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		searchModulesButton.setOnClickListener(this);
		clearAllView.setOnClickListener(this);
		
		productAreaSpinnerAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, getSpinnerContent(productAreas.keySet()));
		productAreaSpinner.setAdapter(productAreaSpinnerAdapter);
		productAreaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The placeholder entry is skipped, including the selection a Spinner reports for
				// position 0 when its adapter is first set.
				if(!productAreaSpinnerAdapter.getItem(position).equals(getString(R.string.select_one))){
					productAreaSearchID = productAreas.get(productAreaSpinnerAdapter.getItem(position));
					clearAllView.setVisibility(View.VISIBLE);
					// A new area makes any earlier product choice stale, so the product name
					// filter is hidden until a range is chosen again.
					productNameFilter.setVisibility(View.GONE);
					
					modelRangeSearchID = -1;
					productNameSearchID = -1;
					
					// Rebuilds from modulesListAll, so choosing a second area does not narrow the
					// result of the first one.
					modulesList = new CopyOnWriteArrayList<com.dorvalix.hpsmarts.data.Module>();
					for(com.dorvalix.hpsmarts.data.Module module: modulesListAll){
						if(module.getCategoryIDs().contains(productAreaSearchID)){
							modulesList.add(module);
						}
					}
					
					modelRanges = new HashMap<String, Integer>();
					
					//=====Update filters=====//
					for(com.dorvalix.hpsmarts.data.Module module: modulesList){
						for(String key: modelRangesAll.keySet()){
							if( module.getRangeIDs().size()>0 &&
								module.getRangeIDs().contains((modelRangesAll.get(key)))){
									modelRanges.put(key, modelRangesAll.get(key));
							}
						}
					}
					
					// With no ranges, the filter row stays visible but shows the unavailable text
					// in place of the spinner.
					if(modelRanges.size() > 0){
						setUpModelRangeAdapter();
					}else{
						modelRangeFilter.setVisibility(View.VISIBLE);
						modelRangeFilter.setEnabled(false);
						modelRangeSpinner.setVisibility(View.GONE);
						modelRangeUnavailable.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		return v;
	}
	
	/**
	 * Shows the range spinner and rebuilds its adapter from the current modelRanges, attaching a
	 * new listener on every call.
	 */
	private void setUpModelRangeAdapter(){
		modelRangeFilter.setVisibility(View.VISIBLE);
		modelRangeFilter.setEnabled(true);
		modelRangeSpinner.setVisibility(View.VISIBLE);
		modelRangeUnavailable.setVisibility(View.GONE);
		modelRangeSpinnerAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, getSpinnerContent(modelRanges.keySet()));
		modelRangeSpinner.setAdapter(modelRangeSpinnerAdapter);
		modelRangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if(!modelRangeSpinnerAdapter.getItem(position).equals(getString(R.string.select_one))){
					// modelRanges is keyed by title, so the selected text is looked up to get the
					// range ID.
					modelRangeSearchID = modelRanges.get(modelRangeSpinnerAdapter.getItem(position));
					
					productNameFilter.setVisibility(View.VISIBLE);
					productNameSearchID = -1;
					
					// Narrows into tempList, not modulesList, so picking another range starts
					// again from the area's result.
					CopyOnWriteArrayList<com.dorvalix.hpsmarts.data.Module> tempList = new CopyOnWriteArrayList<com.dorvalix.hpsmarts.data.Module>();
					
					for(com.dorvalix.hpsmarts.data.Module module: modulesList){
						if(module.getRangeIDs().contains(modelRangeSearchID)){
							tempList.add(module);
						}
					}
					
					productNames = new HashMap<String, Integer>();
					
					for(com.dorvalix.hpsmarts.data.Module module: tempList){
						for(String key: productNamesAll.keySet()){
							// A product is kept only when a module in the chosen range lists its
							// ID and the product's own RangeID equals the chosen range. For
							// example, a product with RangeID 5 is dropped when range 3 is chosen,
							// even if a module lists it.
							if( module.getProductIDs().size()>0 && module.getProductIDs().contains(productNamesAll.get(key)) &&
								productNamesAllRangeIDs.get(key) == modelRangeSearchID){
									productNames.put(key, productNamesAll.get(key));
							}
						}
					}
					
					if(productNames.size() > 0){
						setUpProductNameAdapter();
					}else{
						productNameFilter.setVisibility(View.VISIBLE);
						productNameFilter.setEnabled(false);
						productNameSpinner.setVisibility(View.GONE);
						productNameUnavailable.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	/**
	 * Shows the product name spinner and rebuilds its adapter from productNames; this is the last
	 * filter level.
	 */
	private void setUpProductNameAdapter(){
		productNameFilter.setVisibility(View.VISIBLE);
		productNameFilter.setEnabled(true);
		productNameSpinner.setVisibility(View.VISIBLE);
		productNameUnavailable.setVisibility(View.GONE);
		productNameSpinnerAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, getSpinnerContent(productNames.keySet()));
		productNameSpinner.setAdapter(productNameSpinnerAdapter);
		productNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if(!productNameSpinnerAdapter.getItem(position).equals(getString(R.string.select_one))){
					// Only records the chosen ID; nothing further is filtered at this level.
					productNameSearchID = productNames.get(productNameSpinnerAdapter.getItem(position));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
	}
	
	/**
	 * Switches the adapter and the page label and indicator image for positions 0 to 2; any other
	 * value leaves them unchanged.
	 */
	private void setModuleListContent(int position){
		if(position == MOST_POPULAR_POSITION){
			adapter.switchToPopular();
			positionTextView.setText(getString(R.string.most_popular));
			positionImageView.setImageResource(R.drawable.nav_1);
		}else if(position == INCOMPLETE_POSITION){
			adapter.switchToIncomplete();
			positionTextView.setText(getString(R.string.incomplete));
			positionImageView.setImageResource(R.drawable.nav_2);
		}else if(position == COMPLETE_POSITION){
			adapter.switchToComplete();
			positionTextView.setText(getString(R.string.complete));
			positionImageView.setImageResource(R.drawable.nav_3);
		}
		
		// Shows the disabled arrow image at each end; onClick separately stops the position from
		// moving past 0 or 2.
		if(position == MOST_POPULAR_POSITION){
			leftButton.setImageResource(R.drawable.previous_item_disabled);
			rightButton.setImageResource(R.drawable.next_item);
		}else if(position == COMPLETE_POSITION){
			leftButton.setImageResource(R.drawable.previous_item);
			rightButton.setImageResource(R.drawable.next_item_disabled);
		}else{
			leftButton.setImageResource(R.drawable.previous_item);
			rightButton.setImageResource(R.drawable.next_item);
		}
	}
	
	/**
	 * Reads data.Modules[].ID; on a JSON error it returns the IDs gathered before the failure,
	 * possibly none.
	 */
	private ArrayList<Integer> getPopularModuleIDsFromJSON(String raw){
		ArrayList<Integer> ids = new ArrayList<Integer>();
		try {
			JSONObject jsonObject = new JSONObject(raw);
			JSONArray modules = jsonObject.getJSONObject("data").getJSONArray("Modules");
			
			for(int i=0; i<modules.length(); i++){
				ids.add(modules.getJSONObject(i).getInt("ID"));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return ids;
	}
	
	/**
	 * JSON Parsing for Filters
	 */
	public HashMap<String, Integer> parseJSONFilter(JSONArray json){
		
		// On a JSON error the loop stops, and the entries read before the failing one are kept.
		HashMap<String, Integer> ids = new HashMap<String, Integer>();
		
		try {
			for(int i=0; i<json.length(); i++){
				Integer id = (json.getJSONObject(i).getInt("ID"));
				String name = json.getJSONObject(i).getString("Title");
				ids.put(name, id);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return ids;
	}
	
	/**
	 * JSON Parsing for Filters
	 */
	public HashMap<String, Integer> parseJSONFilterRangeID(JSONArray json){
		
		HashMap<String, Integer> ids = new HashMap<String, Integer>();
		
		try {
			for(int i=0; i<json.length(); i++){
				Integer id = (json.getJSONObject(i).getInt("RangeID"));
				String name = json.getJSONObject(i).getString("Title");
				ids.put(name, id);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return ids;
	}
	
	/**
	 * The placeholder goes first, so spinner position 0 is never a real entry; the other titles
	 * follow HashMap iteration order, which is not sorted.
	 */
	private ArrayList<String> getSpinnerContent(Set<String> keys){
		ArrayList<String> list = new ArrayList<String>();
		list.add(getString(R.string.select_one));
		for(String s: keys){
			list.add(s);
		}
		return list;
	}
	
	@Override
	public void onClick(View v) {
		// Selecting position 0 puts each spinner back on the placeholder, which its listener
		// ignores, and the IDs return to -2.
		if(v == clearAllView){
			clearAllView.setVisibility(View.GONE);
			modelRangeFilter.setVisibility(View.GONE);
			productNameFilter.setVisibility(View.GONE);
			
			productAreaSpinner.setSelection(0);
			modelRangeSpinner.setSelection(0);
			productNameSpinner.setSelection(0);
			
			productAreaSearchID = -2;
			modelRangeSearchID = -2;
			productNameSearchID = -2;
			
		}else if(v == searchModulesButton){
			((TrainingActivity) getActivity()).launchTrainingHomeSearchFragment(productAreaSearchID, modelRangeSearchID, productNameSearchID);
		}else if(v == leftButton){
			// Steps one page left and stops at 0; the right button mirrors this and stops at 2.
			if(horizontalScrollPosition != MOST_POPULAR_POSITION){
				horizontalScrollPosition--;
				setModuleListContent(horizontalScrollPosition);
			}
		}else if(v == rightButton){
			if(horizontalScrollPosition != COMPLETE_POSITION){
				horizontalScrollPosition++;
				setModuleListContent(horizontalScrollPosition);
			}
		} 
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The profile is refreshed only when it is marked tainted and is not offline.
		if(profile.isTainted() && !profile.isOffline()){
			((HPActivity) getActivity()).refreshProfile();
		}
		
		/**
		 * Closes the screen when there are no modules to show
		 */
		if(modulesList == null || modulesList.size() < 1 ||
			adapter == null || adapter.allModules.size() < 1){
			
			getActivity().finish();
		}
		
	}
	
	/**
	 * Splits the module list once, at construction: each module goes to the complete or incomplete
	 * list by isCompleted, and also to the popular list if its ID is in ids. modulesList points at
	 * the page on show, and the switch methods repoint it and redraw.
	 */
	private class StableArrayAdapter extends BaseAdapter{

		Context context;
		CopyOnWriteArrayList<com.dorvalix.hpsmarts.data.Module> allModules;
		CopyOnWriteArrayList<com.dorvalix.hpsmarts.data.Module> modulesList;
		CopyOnWriteArrayList<com.dorvalix.hpsmarts.data.Module> mostPopularModules;
		CopyOnWriteArrayList<com.dorvalix.hpsmarts.data.Module> incompleteModules;
		CopyOnWriteArrayList<com.dorvalix.hpsmarts.data.Module> completeModules;
		
		public StableArrayAdapter(Context context, CopyOnWriteArrayList<com.dorvalix.hpsmarts.data.Module> objects) {
			super();
			this.context = context;
			this.allModules = objects;
			this.modulesList = allModules;
			
			this.mostPopularModules = new CopyOnWriteArrayList<com.dorvalix.hpsmarts.data.Module>();
			this.incompleteModules = new CopyOnWriteArrayList<com.dorvalix.hpsmarts.data.Module>();
			this.completeModules = new CopyOnWriteArrayList<com.dorvalix.hpsmarts.data.Module>();
			
			for(com.dorvalix.hpsmarts.data.Module module: allModules){
				if(module.isCompleted()){
					completeModules.add(module);
				}else{
					incompleteModules.add(module);
				}
				
				if(ids.contains(module.getID())){
					mostPopularModules.add(module);
				}
			}
		}

		@Override
		public com.dorvalix.hpsmarts.data.Module getItem(int position) {
			// Positions index the page on show, not allModules.
			return modulesList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).getID();
		}

		@Override
		public int getCount() {
			return modulesList.size();
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// A new row is inflated on every call, and the recycled view passed in is not reused.
			LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View myView = mInflater.inflate(R.layout.module_list_item, null);

			TextView moduleDetailsTextView = (TextView) myView.findViewById(R.id.module_details);
			TextView moduleTitleTextView = (TextView) myView.findViewById(R.id.module_title);
			ImageView moduleImageView = (ImageView) myView.findViewById(R.id.module_image);
			TextView moduleReleaseDateTextView = (TextView) myView.findViewById(R.id.module_date);
			TextView points = (TextView) myView.findViewById(R.id.points_text);
			
			final com.dorvalix.hpsmarts.data.Module module = modulesList.get(position);
			
			// A row counts as completed if the module says so or the stored preference "MODULE"
			// plus the ID, such as "MODULE42", is true.
			if(module.isCompleted() || ((HPActivity) getActivity()).getPrefs().getBoolean("MODULE" + module.getID(), false)){
				points.setText(getString(R.string.completed));
				points.setBackgroundResource(R.drawable.custom_long_red_button);
			}else{
				// The button text is shown when the module has zero points or the profile cannot
				// use points; otherwise the row shows, for example, "50 points".
				if(module.getPoints() == 0 || !profile.canUsePoints()){
					points.setText(module.getButtonText().toUpperCase());
				}else{
					points.setText(module.getPoints() + " " + getResources().getString(R.string.points));
				}
			}
			
			if(module.canShowNewImage()){
				myView.findViewById(R.id.new_text_view).setVisibility(View.VISIBLE);
				if(module.getNewLabel() != null && module.getNewLabel().length() > 0)
					((TextView) myView.findViewById(R.id.new_text_view)).setText(module.getNewLabel());
			}
			
			if(module.getStrapline() != null){
				moduleDetailsTextView.setText(module.getStrapline());
			}
			
			if(module.getDateStr() != null){
				moduleReleaseDateTextView.setText(module.getDateStr());
			}
			
			moduleTitleTextView.setText(module.getTitle());
			
			// The string "false" in place of a URL marks a module with no image, which gets the
			// placeholder drawable.
			if(!modulesList.get(position).getModuleImageURL().equals("false"))
				Glide.with(context)
		    	.load(modulesList.get(position).getModuleImageURL())
		    	.into(moduleImageView);
			else
				moduleImageView.setImageDrawable(getResources().getDrawable(R.drawable.no_image));
			
				// Tapping the points button opens this row's module through getModuleContent.
				points.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						getModuleContent(module);
					}
				});
			
			return myView;


		}
			
		/**
		 * Each switch repoints modulesList, redraws the list, and then updates the empty-page
		 * message.
		 */
		public void switchToPopular(){
			modulesList = mostPopularModules;
			notifyDataSetChanged();
			checkNoOfModules();
		}
		
		public void switchToIncomplete(){
			modulesList = incompleteModules;
			notifyDataSetChanged();
			checkNoOfModules();
		}
		
		public void switchToComplete(){
			modulesList = completeModules;
			notifyDataSetChanged();
			checkNoOfModules();
		}
		
		/**
		 * Shows the no-modules text when the selected page is empty, and hides it otherwise.
		 */
		private void checkNoOfModules(){
			if(modulesList.size() == 0){
				noModulesTextView.setVisibility(View.VISIBLE);
			}else{
				noModulesTextView.setVisibility(View.GONE);
			}
		}
		
		/**
		 * onCreateView uses these checks to choose the first non-empty page when no starting
		 * position was given.
		 */
		public boolean hasPopularModules(){
			return mostPopularModules.size() > 0;
		}
		
		public boolean hasIncompleteModules(){
			return incompleteModules.size() > 0;
		}
		
		public boolean hasCompleteModules(){
			return completeModules.size() > 0;
		}
	}

	/**
	 * These filter callbacks are left empty; filtering on this screen is done by the header
	 * spinners.
	 */
	@Override
	public void filterProductArea(ArrayList<Integer> filterIDs,
			boolean[] checkedItems) {
		
	}

	@Override
	public void filterModelRange(ArrayList<Integer> filterIDs,
			boolean[] checkedItems) {}

	@Override
	public void filterProductName(ArrayList<Integer> filterIDs,
			boolean[] checkedItems) {}
	
	@Override
	public String getFragmentType() {
		return "training_home_fragment";
	}
	
	/**
	 * Redraws the rows only while the fragment is visible and the adapter exists, so getView reads
	 * the completion preferences again.
	 */
	public void refreshListView(){
		if(isVisible() && adapter != null){
			adapter.notifyDataSetChanged();
		}
	}
}
