package com.dorvalix.hpsmarts.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvalix.hpsmarts.ModuleListAdapter;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.activities.HPActivity;
import com.dorvalix.hpsmarts.data.DataSource;
import com.dorvalix.hpsmarts.data.Module;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Fragment implementing the searching of modules
 */
public class TrainingHomeSearchFragment extends TrainingFragment
        implements View.OnClickListener {

    private static final String TAG = "training_home_search_fragment";
    /**
     * null when the argument was absent and -1 when the caller passed no choice; setupData sets
     * it, and only other values preselect a filter.
     */
    private Integer productAreaID;
    private Integer modelRangeID;
    private Integer productNameID;
    /**
     * Stays -1 when there are no arguments; only the module whose ID equals this value is marked
     * completed.
     */
    private Integer completedModuleID = -1;

    // Variables to contain the Modules in order to display them in the ListView of Modules
    private ArrayList<Module> modulesList;
    private ModuleListAdapter modulesAdapter;

    // HashMaps to contain the Filter categories
    private LinkedHashMap<Integer, String> productAreas;
    private LinkedHashMap<Integer, String> modelRangesAll;
    /**
     * modelRanges and productNames hold the narrowed entries the dialogs offer, while the All maps
     * keep every entry for resets and lookups.
     */
    private LinkedHashMap<Integer, String> modelRanges;
    private LinkedHashMap<Integer, String> productNamesAll;
    private LinkedHashMap<Integer, String> productNames;
    /**
     * Maps a product ID to its model range ID, so product names can be narrowed to the chosen
     * ranges.
     */
    private HashMap<Integer,Integer> productNamesAllRangeIDs;

    // TextViews of the Filters which need to be changed when filters have been selected
    private TextView productAreaFiltersTextView;
    private TextView modelRangeFiltersTextView;
    private TextView productNameFiltersTextView;
    private TextView noResultsTextView;

    // LinearLayout for Clearing the Filters
    private LinearLayout clearAllView;

    // Boolean arrays which check the status of all filters
    private boolean[] checkedProductAreaItems;
    /**
     * Index i of each array is the check state of the i-th key of its map, with the select-all
     * entry at index 0.
     */
    private boolean[] checkedModelRangeItems;
    private boolean[] checkedProductNameItems;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the Fragment's view
        View v = inflater.inflate(R.layout.fragment_training_home_search, container, false);

        // Must run first: it fills modulesList, the filter maps and the check arrays that the
        // adapter and filter calls below read.
        setupData();

        // ListView for the Modules
        ListView moduleListView = (ListView) v.findViewById(R.id.search_modules_list);

        // getHeaderView assigns the filter TextViews, so it has to run before the filter calls
        // below write to them.
        View header = getHeaderView(inflater.inflate(R.layout.training_home_search_list_view_header,
                null));
        // The header is added before setAdapter; older ListView versions reject addHeaderView once
        // an adapter is set.
        moduleListView.addHeaderView(header);

        // Creating the Modules list adapter and binding it to the ListView
        modulesAdapter = new ModuleListAdapter(this, modulesList, profile.canUsePoints());

        moduleListView.setAdapter(modulesAdapter);
        moduleListView.setHeaderDividersEnabled(false);

        // Setting up array lists to hold the IDs of the initially selected filter category
        // options passed in the arguments
        ArrayList<Integer> productAreaIDs = new ArrayList<>();
        ArrayList<Integer> modelRangeIDs = new ArrayList<>();
        ArrayList<Integer> productNameIDs = new ArrayList<>();

        if(productAreaID != null && productAreaID != -1)
            productAreaIDs.add(productAreaID);

        if(modelRangeID != null && modelRangeID != -1)
            modelRangeIDs.add(modelRangeID);

        if(productNameID != null && productNameID != -1)
            productNameIDs.add(productNameID);

        // Applying the filters to the ListView
        filterProductArea(productAreaIDs, checkedProductAreaItems);
        if(modelRangeIDs.size()>0)
            filterModelRange(modelRangeIDs, checkedModelRangeItems);
        else {
            // No model range preselected: the adapter only gets the empty list of model range IDs
            modulesAdapter.setModelRangeIDs(modelRangeIDs);

        }
        // productNames is narrowed here only when filterModelRange ran above; otherwise it is
        // still productNamesAll.
        filterProductName(productNameIDs, checkedProductNameItems);

        return v;
    }

    /**
     * Reads the arguments, loads the modules and filter maps from the database, and builds the
     * initial check arrays.
     */
    public void setupData() {
        Integer productAreaID, modelRangeID, productNameID;
        Bundle bundle = getArguments();

        if (bundle != null) {
            completedModuleID = bundle.getInt("completedModule", -1);
            // Uses -2 as the default to tell an absent key from -1, which callers send for no
            // choice; an absent key becomes null.
            productAreaID = bundle.getInt("ProductAreaID", -2);
            modelRangeID = bundle.getInt("ModelRangeID", -2);
            productNameID = bundle.getInt("ProductNameID", -2);
            this.productAreaID = (productAreaID == -2 ? null : productAreaID);
            this.modelRangeID = (modelRangeID == -2 ? null : modelRangeID);
            this.productNameID = (productNameID == -2 ? null : productNameID);
        }

        // Creating and opening the database
        DataSource dataSource = new DataSource(getActivity());
        dataSource.open();

        // Getting the raw Modules data from the database
        String rawData = dataSource.getModules(profile.getID());

        // Creating the list of all Modules
        JSONArray modules = parseJSONModulesString(rawData);
        modulesList = extractModulesFromJSON(modules, completedModuleID);

        // Setting up the HashMaps for the Filter categories

        // JSONArrays for the Filters
        JSONArray productAreasJSON;
        JSONArray modelRangesJSON;
        JSONArray productNamesJSON;

        // Parsing each of the categories JSON and creating LinkedHashMaps for
        // each Filter category

        // Categories
        productAreasJSON = parseJSONCategories(rawData);
        productAreas = parseJSONFilter(productAreasJSON);

        // Ranges
        modelRangesJSON = parseJSONRanges(rawData);
        modelRangesAll = parseJSONFilter(modelRangesJSON);

        //Products
        productNamesJSON = parseJSONProducts(rawData);
        productNamesAll = parseJSONFilter(productNamesJSON);
        productNamesAllRangeIDs = parseJSONFilterRangeID(productNamesJSON);

        // These share the All map objects. The filter methods replace these fields rather than
        // modify the maps, so the All maps stay complete.
        modelRanges = modelRangesAll;
        productNames = productNamesAll;

        // Setting up boolean arrays which check the status of all filters
        checkedProductAreaItems = setUpCheckedItems(productAreas, this.productAreaID);
        checkedModelRangeItems = setUpCheckedItems(modelRangesAll, this.modelRangeID);
        checkedProductNameItems = setUpCheckedItems(productNamesAll, this.productNameID);

        // Closing the database
        dataSource.close();
    }

    /**
     * Binds the header's filter fields and wires each filter button to open its
     * CheckBoxAlertDialogFragment.
     */
    public View getHeaderView(View v) {
        // Fields for updating the Filters when they have been applied
        productAreaFiltersTextView = (TextView) v.findViewById(R.id.product_area_filters_text_view);
        modelRangeFiltersTextView = (TextView) v.findViewById(R.id.model_range_filters_text_view);
        productNameFiltersTextView = (TextView) v.findViewById(R.id.product_name_filters_text_view);

        noResultsTextView = (TextView) v.findViewById(R.id.no_results_text_view);

        // Getting View for Clearing the Filters
        clearAllView = (LinearLayout) v.findViewById(R.id.clear_all_view);

        // Setting up Filter fields to pop up a CheckBoxAlertDialogFragment when clicked on

        // Linear Layout's content is clickable on the product area button
        LinearLayout productAreaButton = (LinearLayout) v.findViewById(R.id.product_area_button);
        // The listeners read the fields when clicked, so a dialog always gets the current narrowed
        // map and check array.
        productAreaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Product area DialogFrament
                DialogFragment newFragment = CheckBoxAlertDialogFragment.newInstance(
                        TrainingHomeSearchFragment.this, productAreas, checkedProductAreaItems,
                        PRODUCT_AREA_TYPE);

                newFragment.show(getFragmentManager(), "dialog");
            }
        });

        // Linear Layout's content is clickable on the model range button
        LinearLayout modelRangeButton = (LinearLayout) v.findViewById(R.id.model_range_button);
        modelRangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty map means no range is left (it is cleared when only select all
                // remains), so the click does nothing.
                if (modelRanges.size() > 0) {
                    // Model range DialogFragment
                    DialogFragment newFragment = CheckBoxAlertDialogFragment.newInstance(
                            TrainingHomeSearchFragment.this, modelRanges, checkedModelRangeItems,
                            MODEL_RANGE_TYPE);

                    newFragment.show(getFragmentManager(), "dialog");
                }
            }
        });

        // Linear Layout's content is clickable on the product name button
        LinearLayout productNameButton = (LinearLayout) v.findViewById(R.id.product_name_button);
        productNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (productNames.size() > 0) {
                    // Product name DialogFragment
                    DialogFragment newFragment = CheckBoxAlertDialogFragment.newInstance(
                            TrainingHomeSearchFragment.this, productNames, checkedProductNameItems,
                            PRODUCT_NAME_TYPE);

                    newFragment.show(getFragmentManager(), "dialog");
                }
            }
        });

        // Setting up the Clear All button's LinearLayout to be clickable
        clearAllView.setOnClickListener(this);

        return v;
    }

    private boolean[] setUpCheckedItems(LinkedHashMap<Integer, String> hashMap,
                                        Integer initiallyCheckedItem) {
        boolean[] checkedItems = new boolean[hashMap.keySet().size()];
        Integer[] keys = new Integer[hashMap.keySet().size()];
        // toArray with an exact-size array fills it in the map's insertion order, which is the
        // order the dialog shows.
        Integer[] sortedKeys = hashMap.keySet().toArray(keys);

        for (int i = 0; i < sortedKeys.length; i++) {
            Integer key = sortedKeys[i];

            // -1 from the arguments is no choice, not 'select all'
            if (initiallyCheckedItem != null && initiallyCheckedItem != -1 && initiallyCheckedItem.equals(key))
                checkedItems[i] = true;
            else
                checkedItems[i] = false;
        }

        return checkedItems;
    }

    // Implementation of the View.OnClickListener necessary to make the Clear All button's
    // LinearLayout clickable
    public void onClick(View v) {
        // Clear All field has been clicked on
        if (v == clearAllView) {
            clearAllFilters();
        }
    }

    // Method which clears all applied filters
    private void clearAllFilters() {
        modulesAdapter.clearFilter();

        // Changing the filter text and resetting the boolean arrays
        productAreaFiltersTextView.setText(getResources().getString(R.string.all));
        modelRangeFiltersTextView.setText(getResources().getString(R.string.all));
        productNameFiltersTextView.setText(getResources().getString(R.string.all));

        // the model range and product name filters offer all their items again
        modelRanges = modelRangesAll;
        productNames = productNamesAll;
        // New arrays are sized to the full maps, because the old ones match the narrowed maps. The
        // product area array keeps its length, since productAreas is never narrowed.
        checkedModelRangeItems = new boolean[modelRanges.size()];
        checkedProductNameItems = new boolean[productNames.size()];

        resetCheckItems(checkedProductAreaItems);
        resetCheckItems(checkedModelRangeItems);
        resetCheckItems(checkedProductNameItems);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes only when the profile is tainted and online; an offline tainted profile keeps
        // its current data.
        if(profile.isTainted() && !profile.isOffline())
            ((HPActivity) getActivity()).refreshProfile();
    }

    // Method which parses a Filter's JSON and returns its LinkedHashMap
    public LinkedHashMap<Integer, String> parseJSONFilter(JSONArray json) {
        LinkedHashMap<Integer, String> map = new LinkedHashMap<>();
        // The select-all entry goes in first with key -1, so it takes index 0 in the dialog and in
        // the check arrays. A JSON item with ID -1 would replace its label and keep that place.
        map.put(-1, getString(R.string.select_all));

        // A JSONException ends the loop and the entries read so far are returned. A duplicate ID
        // keeps its first position with the last title.
        try {
            for (int i = 0; i < json.length(); i++) {
                Integer id;
                String name;

                id = json.getJSONObject(i).getInt("ID");
                name = json.getJSONObject(i).getString("Title");

                map.put(id, name);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return map;
    }

    // Method which parses a Filter's JSON and returns a LinkedHashMap of its IDs to RangeIDs
    public LinkedHashMap<Integer, Integer> parseJSONFilterRangeID(JSONArray json) {

        // There is no select-all entry here, so looking up -1 returns null. A missing RangeID ends
        // the loop with the pairs read so far.
        LinkedHashMap<Integer, Integer> map = new LinkedHashMap<>();

        try {
            for (int i = 0; i < json.length(); i++) {
                Integer id;
                Integer rangeID;

                id = json.getJSONObject(i).getInt("ID");
                rangeID = json.getJSONObject(i).getInt("RangeID");

                map.put(id, rangeID);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return map;
    }

    @Override
    public String getFragmentType() {
        return "training_home_fragment";
    }

    // Implementation of the Filter methods
    public void filterProductArea(ArrayList<Integer> filterIDs, boolean[] checkedItems) {
        modulesAdapter.filterProductArea(filterIDs);
        productAreaFiltersTextView.setText(getFilterText(filterIDs, productAreas));
        this.checkedProductAreaItems = checkedItems;

        // The old map is kept so keepCheckedItems can carry check states from the old positions to
        // the new ones; it has to be read before the field is replaced.
        LinkedHashMap<Integer, String> modelRangesBefore = modelRanges;
        // A select all item comes first, as in the dialog
        modelRanges = new LinkedHashMap<>();
        modelRanges.put(-1, getString(R.string.select_all));
        // Walks the full modulesList, and the order follows the first module that uses each range.
        // For example, A uses {7} and B uses {3, 7}: the result is select all, 7, 3.
        for(Module module : modulesList){
            for(Integer key : modelRangesAll.keySet()){
                if(module.getRangeIDs().size()>0 && module.getRangeIDs().contains(key))
                        modelRanges.put(key, modelRangesAll.get(key));
            }
        }

        // If modelRanges has no model range, the select all item goes too
        if(modelRanges.size()==1)
            modelRanges.clear();
        checkedModelRangeItems = CheckBoxAlertDialogFragment.keepCheckedItems(modelRangesBefore, checkedModelRangeItems, modelRanges);
    }

    /**
     * Applies the range filter, then rebuilds productNames from the model range IDs the adapter
     * now holds.
     */
    public void filterModelRange(ArrayList<Integer> filterIDs, boolean[] checkedItems) {

        modulesAdapter.filterModelRange(filterIDs);
        modelRangeFiltersTextView.setText(getFilterText(filterIDs, modelRanges));
        this.checkedModelRangeItems = checkedItems;

        LinkedHashMap<Integer, String> productNamesBefore = productNames;
        // A select all item comes first, as in the dialog
        productNames = new LinkedHashMap<>();
        productNames.put(-1, getString(R.string.select_all));
        // the product names of the chosen model ranges, of every range when none is chosen
        for(Module module : modulesList){
            for(Integer key : productNamesAll.keySet()){
                // An empty range list on the adapter lets every product through. Otherwise the
                // product's range, looked up in productNamesAllRangeIDs, must be among the chosen
                // ones.
                if(module.getProductIDs().size()>0 && module.getProductIDs().contains(key)
                        && (modulesAdapter.getModelRangeIDs().isEmpty()
                        || modulesAdapter.getModelRangeIDs().contains(productNamesAllRangeIDs.get(key))))
                    productNames.put(key, productNamesAll.get(key));
            }
        }

        // If productNames has no product name, the select all item goes too
        if(productNames.size()==1)
            productNames.clear();
        checkedProductNameItems = CheckBoxAlertDialogFragment.keepCheckedItems(productNamesBefore, checkedProductNameItems, productNames);
    }

    /**
     * The last filter level: it narrows no other filter map.
     */
    public void filterProductName(ArrayList<Integer> filterIDs, boolean[] checkedItems) {
        modulesAdapter.filterProductNames(filterIDs);
        productNameFiltersTextView.setText(getFilterText(filterIDs, productNames));
        this.checkedProductNameItems = checkedItems;
    }

    // Method which returns the filter text based on the filterIDs passed in
    private String getFilterText(ArrayList<Integer> filterIDs, HashMap<Integer, String> map) {
        // "All" is shown for no IDs or as many IDs as map entries, and the map count includes
        // select all. For example, select all plus three ranges is size 4, so 0 or 4 IDs give
        // "All" and 2 IDs give "A, B".
        String filterText = "";

        // If no filter or all filters are selected, the text should be 'All'
        if (filterIDs.size() == 0 || filterIDs.size() == map.size())
            filterText = getResources().getString(R.string.all);
        else {
            // Creating the Module TextView on the Search screen with a comma separated
            // list of the selected filters
            for (int i = 0; i < filterIDs.size(); i++) {
                if (i == filterIDs.size() - 1)
                    filterText += map.get(filterIDs.get(i));
                else
                    filterText += map.get(filterIDs.get(i)) + ", ";
            }
        }

        return filterText;
    }

    public void showNoResultsText(){
        noResultsTextView.setVisibility(View.VISIBLE);
    }

    public void hideNoResultsText(){
        noResultsTextView.setVisibility(View.GONE);
    }
}
