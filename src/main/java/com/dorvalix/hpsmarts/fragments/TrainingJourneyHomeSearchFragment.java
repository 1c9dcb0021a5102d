/*
 * Shows the current profile's training journeys in a list that can be narrowed by three cascading
 * checkbox filters: product area, then model range, then product name. setupData loads the
 * journeys and the filter options from the local data source. The header buttons open checkbox
 * dialogs, and those dialogs report back through the filter methods. Each filter narrows the
 * adapter's list and then rebuilds the options of the next filter from the journeys still shown.
 * The fragment and its adapter share one journey list, which the adapter empties and refills from
 * a full copy on every filter pass, and each checked-state array is index-aligned with the key
 * order of its option map.
 */
package com.dorvalix.hpsmarts.fragments;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.activities.HPActivity;
import com.dorvalix.hpsmarts.activities.TrainingJourneyActivity;
import com.dorvalix.hpsmarts.data.DataSource;
import com.dorvalix.hpsmarts.data.Journey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.ListIterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class TrainingJourneyHomeSearchFragment extends TrainingJourneyFragment implements View.OnClickListener {
    /**
     * Read from the "completedJourney" argument in setupData; -1 when it is absent, and passed on
     * to extractJourneysFromJSON.
     */
    private Integer completedJourneyID = -1;
    /**
     * Each map holds ID to title, with the -1 "select all" entry first; the non-"All" maps are the
     * options currently offered, rebuilt as filters upstream change, while the "All" maps keep
     * every option.
     */
    private LinkedHashMap<Integer, String> productAreas, modelRanges, modelRangesAll, productNames, productNamesAll;
    /**
     * Product ID to its RangeID, used to keep only products that belong to a selected model range.
     */
    private HashMap<Integer, Integer> productNamesAllRangeIDs;
    private ArrayList<Journey> journeyList;

    private TextView productAreaFiltersTextView, modelRangeFiltersTextView, productNameFiltersTextView, noResultsTextView;
    private JourneyListAdapter journeyAdapter;
    /**
     * Entry i says whether the i-th key of the matching option map is ticked, so each array must
     * be rebuilt or realigned whenever its map changes.
     */
    private boolean[] checkedProductAreaItems, checkedModelRangeItems, checkedProductNameItems;
    private LinearLayout clearAllView;
    /**
     * Null when the argument was not supplied, -1 when it was supplied with no choice, otherwise
     * the ID to pre-select.
     */
    private Integer productAreaID, modelRangeID, productNameID;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_training_home_search, container, false);

        // Must run before the adapter is built, because it creates journeyList and the option maps
        // used below.
        setupData();

        ListView moduleListView = v.findViewById(R.id.search_modules_list);
        View header = getHeaderView(inflater.inflate(R.layout.training_home_search_list_view_header, null));
        moduleListView.addHeaderView(header);

        // The adapter keeps this same list object and mutates it, so the fragment's journeyList
        // always holds only the journeys currently shown.
        journeyAdapter = new JourneyListAdapter(this, journeyList);
        moduleListView.setAdapter(journeyAdapter);
        moduleListView.setHeaderDividersEnabled(false);

        ArrayList<Integer> productAreaIDs = new ArrayList<>();
        ArrayList<Integer> modelRangeIDs = new ArrayList<>();
        ArrayList<Integer> productNameIDs = new ArrayList<>();
        if(productAreaID != null && productAreaID != -1) {
            productAreaIDs.add(productAreaID);
        }
        if(modelRangeID != null && modelRangeID != -1) {
            modelRangeIDs.add(modelRangeID);
        }
        if(productNameID != null && productNameID != -1) {
            productNameIDs.add(productNameID);
        }
        // Product area goes first because it rebuilds the model range options, and model range in
        // turn rebuilds the product names; it runs even with an empty list so the "All" text and
        // the range options are set.
        filterProductArea(productAreaIDs, checkedProductAreaItems);
        // With no model range argument, filterModelRange is skipped, so productNames stays the
        // full set, and the adapter just receives the empty list that later range checks read.
        if(modelRangeIDs.size() > 0) {
            filterModelRange(modelRangeIDs, checkedModelRangeItems);
        } else {
            journeyAdapter.setModelRangeIDs(modelRangeIDs);
        }
        filterProductName(productNameIDs, checkedProductNameItems);

        return v;
    }

    /**
     * Reads the optional arguments and loads journeys and filter options; the data source is
     * opened before the reads and closed after the last one.
     */
    public void setupData() {
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            completedJourneyID = bundle.getInt("completedJourney", -1);

            // -2 is used as the default only to tell a missing key apart from -1, which the caller
            // can pass to mean "no choice".
            productAreaID = bundle.getInt("ProductAreaID", -2);
            modelRangeID = bundle.getInt("ModelRangeID", -2);
            productNameID = bundle.getInt("ProductNameID", -2);

            //Common approach in Java, to just re-assign 'NULL' if the condition is 'TRUE'
            productAreaID = (productAreaID == -2) ? null : productAreaID;
            modelRangeID = (modelRangeID == -2) ? null : modelRangeID;
            productNameID = (productNameID == -2) ? null : productNameID;
        }

        DataSource dataSource = new DataSource(getActivity());
        dataSource.open();

        String rawData = dataSource.getJourneys(profile.getID());
        // When the refresh flag is set in preferences, clearJourneyCache is given the raw data
        // before it is parsed.
        if(((HPActivity) getActivity()).getPrefs().getBoolean("refreshedJourneyData", false)) {
            clearJourneyCache(rawData);
        }

        JSONArray journeys = parseJSONJourneysString(rawData);
        journeyList = extractJourneysFromJSON(journeys, completedJourneyID);

        productAreas = parseJSONFilter(parseJSONCategories(rawData));
        modelRangesAll = parseJSONFilter(parseJSONRanges(rawData));
        productNamesAll = parseJSONFilter(parseJSONProducts(rawData));
        // The same products array is parsed twice: once for titles and once for each product's
        // range.
        productNamesAllRangeIDs = parseJSONFilterRangeID(parseJSONProducts(rawData));
        // These start as the very same map objects as the full sets and are replaced, not mutated,
        // when filters narrow them.
        modelRanges = modelRangesAll;
        productNames = productNamesAll;

        // Built from the full maps, so the arrays line up with the maps the dialogs first receive.
        checkedProductAreaItems = setUpCheckedItems(productAreas, productAreaID);
        checkedModelRangeItems = setUpCheckedItems(modelRangesAll, modelRangeID);
        checkedProductNameItems = setUpCheckedItems(productNamesAll, productNameID);

        dataSource.close();
    }

    /**
     * Binds the header views and wires each filter button to a checkbox dialog that receives this
     * fragment, the current option map, its checked array and a type constant.
     */
    public View getHeaderView(View v) {
        productAreaFiltersTextView = v.findViewById(R.id.product_area_filters_text_view);
        modelRangeFiltersTextView = v.findViewById(R.id.model_range_filters_text_view);
        productNameFiltersTextView = v.findViewById(R.id.product_name_filters_text_view);
        noResultsTextView = v.findViewById(R.id.no_results_text_view);
        clearAllView = v.findViewById(R.id.clear_all_view);
        LinearLayout productAreaButton = v.findViewById(R.id.product_area_button);
        productAreaButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The map and the checked array go together, so their sizes and orders must match.
                DialogFragment newFragment = CheckBoxAlertDialogFragment.newInstance(TrainingJourneyHomeSearchFragment.this, productAreas, checkedProductAreaItems, PRODUCT_AREA_TYPE);
                assert TrainingJourneyHomeSearchFragment.this.getFragmentManager() != null;
                newFragment.show(TrainingJourneyHomeSearchFragment.this.getFragmentManager(), "dialog");
            }
        });
        LinearLayout modelRangeButton = v.findViewById(R.id.model_range_button);
        modelRangeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty map means no journey left offers a model range, so no dialog opens.
                if(modelRanges.size() > 0) {
                    DialogFragment newFragment = CheckBoxAlertDialogFragment.newInstance(TrainingJourneyHomeSearchFragment.this, modelRanges, checkedModelRangeItems, MODEL_RANGE_TYPE);
                    assert TrainingJourneyHomeSearchFragment.this.getFragmentManager() != null;
                    newFragment.show(TrainingJourneyHomeSearchFragment.this.getFragmentManager(), "dialog");
                } else {
                    Log.d("Bugger", "model ranges == 0");
                }
            }
        });
        LinearLayout productNameButton = v.findViewById(R.id.product_name_button);
        productNameButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(productNames.size() > 0) {
                    DialogFragment newFragment = CheckBoxAlertDialogFragment.newInstance(TrainingJourneyHomeSearchFragment.this, productNames, checkedProductNameItems, PRODUCT_NAME_TYPE);
                    assert TrainingJourneyHomeSearchFragment.this.getFragmentManager() != null;
                    newFragment.show(TrainingJourneyHomeSearchFragment.this.getFragmentManager(), "dialog");
                }
            }
        });

        // Handled in onClick below, by comparing the clicked view with clearAllView.
        clearAllView.setOnClickListener(this);

        return v;
    }

    /**
     * Builds a checked array as long as the map, with -1 included, and ticks only the slot whose
     * key equals the initial ID; for example, the map {-1, 5, 9} with initial 9 gives [false,
     * false, true].
     */
    private boolean[] setUpCheckedItems(LinkedHashMap<Integer, String> hashMap, Integer initiallyCheckedItem) {
        boolean[] checkedItems = new boolean[hashMap.keySet().size()];

        Integer[] keys = new Integer[hashMap.keySet().size()];
        keys = hashMap.keySet().toArray(keys);
        // The key array comes from LinkedHashMap order, which is the same order the dialog lists
        // its items in.
        for (int i = 0; i < keys.length; i++) {
            Integer key = keys[i];
            // -1 from the arguments is no choice, not 'select all'
            checkedItems[i] = initiallyCheckedItem != null && initiallyCheckedItem != -1 && initiallyCheckedItem.equals(key);
        }
        return checkedItems;
    }

    @Override
    public void onClick(View v) {
        if(v == clearAllView) {
            clearAllFilters();
        }
    }

    /**
     * Returns the list and every filter to its unfiltered state without running doFilter.
     */
    private void clearAllFilters() {
        // This empties the adapter's ID lists in place, which are the same list objects earlier
        // passed to the filter methods.
        journeyAdapter.clearFilter();
        productAreaFiltersTextView.setText(getResources().getString(R.string.all));
        modelRangeFiltersTextView.setText(getResources().getString(R.string.all));
        productNameFiltersTextView.setText(getResources().getString(R.string.all));
        // the model range and product name filters offer all their items again
        modelRanges = modelRangesAll;
        productNames = productNamesAll;
        // New arrays are needed because the full maps may be larger than the narrowed ones the old
        // arrays were sized for.
        checkedModelRangeItems = new boolean[modelRanges.size()];
        checkedProductNameItems = new boolean[productNames.size()];
        // The product area array keeps its size, since its map never narrows.
        resetCheckItems(checkedProductAreaItems);
        resetCheckItems(checkedModelRangeItems);
        resetCheckItems(checkedProductNameItems);
        // clearFilter does not toggle the no-results text itself, and the full list is showing
        // again.
        hideNoResultsText();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A refresh is requested only for a profile that is marked tainted and is online.
        if(profile.isTainted() && !profile.isOffline()) {
            ((HPActivity)getActivity()).refreshProfile();
        }
    }

    /**
     * Builds an ordered ID to Title map, starting with a -1 "select all" entry; entries follow
     * JSON order, and a repeated ID keeps its first position but takes the later title.
     */
    public LinkedHashMap<Integer, String> parseJSONFilter(JSONArray json) {
        LinkedHashMap<Integer, String> map = new LinkedHashMap<>();
        Integer id;
        String name;

        //Add a select_all option
        map.put(-1, getString(R.string.select_all));

        try {
            // A JSONException stops the loop, so the map keeps the entries parsed before the bad
            // element.
            for (int i = 0; i < json.length(); i++) {
                id = json.getJSONObject(i).getInt("ID");
                name = json.getJSONObject(i).getString("Title");
                map.put(id, name);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Maps each product ID to its RangeID with no "select all" entry; on a JSONException it
     * returns what was parsed so far.
     */
    public LinkedHashMap<Integer, Integer> parseJSONFilterRangeID(JSONArray json) {
        LinkedHashMap<Integer, Integer> map = new LinkedHashMap<>();
        Integer id;
        Integer rangeID;

        try {
            for (int i = 0; i < json.length(); i++) {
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

    /**
     * Dialog callback for product areas: it applies the filter, shows the chosen names, and then
     * narrows the model range options to ranges used by the journeys still listed.
     */
    @Override
    public void filterProductArea(ArrayList<Integer> filterIDs, boolean[] checkedItems) {
        journeyAdapter.filterProductArea(filterIDs);
        productAreaFiltersTextView.setText(getFilterText(filterIDs, productAreas));
        checkedProductAreaItems = checkedItems;

        // The old map is kept so the old checked array can be realigned to the new one below.
        LinkedHashMap<Integer, String> modelRangesBefore = modelRanges;
        modelRanges = new LinkedHashMap<>();
        //'select all' comes first, as in the dialog
        modelRanges.put(-1, getString(R.string.select_all));

        /* Include all model ranges related to journeys under the product area filter */
        for (Journey journey : journeyList) {
            // Because journeyList is now already filtered, only ranges from the remaining journeys
            // are added; the order follows the first journey that uses each range.
            for (Integer key : modelRangesAll.keySet()) {
                if (journey.getRangeIDs().size() > 0 && journey.getRangeIDs().contains(key)) {
                    modelRanges.put(key, modelRangesAll.get(key));
                }
            }
        }
        //Only if there are model ranges then keep 'select all'
        if(modelRanges.size() == 1) {
            modelRanges.clear();
        }
        // The checked array's indices follow map order, so it is rebuilt from the old map, the old
        // array and the new map.
        checkedModelRangeItems = CheckBoxAlertDialogFragment.keepCheckedItems(modelRangesBefore, checkedModelRangeItems, modelRanges);
    }

    /**
     * Dialog callback for model ranges: it applies the filter and narrows the product name options
     * to products of the remaining journeys.
     */
    @Override
    public void filterModelRange(ArrayList<Integer> filterIDs, boolean[] checkedItems) {
        journeyAdapter.filterModelRange(filterIDs);
        modelRangeFiltersTextView.setText(getFilterText(filterIDs, modelRanges));
        checkedModelRangeItems = checkedItems;

        LinkedHashMap<Integer, String> productNamesBefore = productNames;
        productNames = new LinkedHashMap<>();
        //'select all' comes first, as in the dialog
        productNames.put(-1, getString(R.string.select_all));

        // For example, with range 3 selected, a listed journey's product 12 with RangeID 3 is
        // kept, while product 14 with RangeID 4 is left out.
        for (Journey journey : journeyList) {
            for (Integer key : productNamesAll.keySet()) {
                //Only include all the product names related to modules under the journey and the model range filter (every range when none is chosen)
                if (journey.getProductIDs().size() > 0 && journey.getProductIDs().contains(key)
                        && (journeyAdapter.getModelRangeIDs().isEmpty() || journeyAdapter.getModelRangeIDs().contains(productNamesAllRangeIDs.get(key)))) {
                    productNames.put(key, productNamesAll.get(key));
                }
            }
        }
        // As with model ranges, a lone "select all" entry is dropped so the button does nothing.
        if(productNames.size() == 1) {
            productNames.clear();
        }
        // Realigns the product name checks with the rebuilt map, as done for model ranges.
        checkedProductNameItems = CheckBoxAlertDialogFragment.keepCheckedItems(productNamesBefore, checkedProductNameItems, productNames);
    }

    /**
     * Last filter in the chain, so no other options need rebuilding.
     */
    @Override
    public void filterProductName(ArrayList<Integer> filterIDs, boolean[] checkedItems) {
        journeyAdapter.filterProductNames(filterIDs);
        productNameFiltersTextView.setText(getFilterText(filterIDs, productNames));
        checkedProductNameItems = checkedItems;
    }

    /**
     * Builds the label for a filter button by joining the titles of the selected IDs in selection
     * order.
     */
    private String getFilterText(ArrayList<Integer> filterIDs, HashMap<Integer, String> map) {
        String filterText = "";
        //Show 'All' when nothing or every item is selected, otherwise list the selected names.
        if(filterIDs.size() == 0 || filterIDs.size() == map.size()) {
            filterText =  getResources().getString(R.string.all);
        } else{
            // For example, IDs [5, 9] against the map {-1: select all, 5: A, 9: B} give "A, B"; an
            // empty list, or a count equal to the map size (which includes the -1 entry), gives
            // "All".
            for (int i = 0; i < filterIDs.size(); i++) {
                if (i == filterIDs.size() - 1) {
                    filterText += map.get(filterIDs.get(i));
                } else {
                    filterText += map.get(filterIDs.get(i)) + ", ";
                }
            }
        }
        return filterText;
    }

    public void showNoResultsText() {
        noResultsTextView.setVisibility(View.VISIBLE);
    }

    public void hideNoResultsText() {
        noResultsTextView.setVisibility(View.GONE);
    }

    /**
     * List adapter that filters journeys by category, range and product, and renders each
     * journey's row.
     */
    class JourneyListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        /**
         * This is the same list the fragment holds, so filtering here changes what the fragment
         * iterates over.
         */
        private ArrayList<Journey> journeyList = null;
        /**
         * Full copy taken at construction; every filter pass starts again from it.
         */
        private CopyOnWriteArrayList<Journey> arraylist;
        private TrainingJourneyFragment fragment;
        private ArrayList<Integer> productAreaIDs, modelRangeIDs, productNameIDs;

        JourneyListAdapter(TrainingJourneyFragment fragment, ArrayList<Journey> journeyList) {
            this.fragment = fragment;
            this.journeyList = journeyList;
            inflater = LayoutInflater.from(fragment.getActivity());
            arraylist = new CopyOnWriteArrayList<Journey>();
            arraylist.addAll(journeyList);
            productAreaIDs = new ArrayList<>();
            modelRangeIDs = new ArrayList<>();
            productNameIDs = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return journeyList.size();
        }

        @Override
        public Journey getItem(int position) {
            return journeyList.get(position);
        }

        /**
         * The ID is simply the row position, so it changes whenever filtering removes rows.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds a journey row showing the new label, bonus badge, image, progress and action
         * button.
         */
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            final Journey journey = journeyList.get(position);
            // Each row is inflated afresh, so no visibility or text from an earlier row carries
            // over.
            view = inflater.inflate(R.layout.journey_list_item, null);

            TextView moduleDetailsTextView = view.findViewById(R.id.journey_details);
            TextView moduleTitleTextView = view.findViewById(R.id.journey_title);
            ImageView moduleImageView = view.findViewById(R.id.journey_image);
            TextView moduleReleaseDateTextView = view.findViewById(R.id.journey_date);
            TextView points = view.findViewById(R.id.points_text);
            RelativeLayout completionView = view.findViewById(R.id.completion_view);
            ProgressBar progressBar = view.findViewById(R.id.progress);

            if(journey.canShowNewImage()) {
                view.findViewById(R.id.new_text_view).setVisibility(View.VISIBLE);
                if(journey.getNewLabel() != null && journey.getNewLabel().length() > 0) {
                    ((TextView)view.findViewById(R.id.new_text_view)).setText(journey.getNewLabel());
                }
            }

            // Bonus points show only when the journey has some and the profile can use points.
            if(journey.getBonusPoints() > 0 && profile.canUsePoints()) {
                TextView bonusView = view.findViewById(R.id.bonus_points_text_view);
                bonusView.setVisibility(View.VISIBLE);
                bonusView.setText(getResources().getString(R.string.bonus_points, journey.getBonusPoints()));
                if(journey.getBonusColour() != null && journey.getBonusColour().length() > 0) {
                    GradientDrawable background = (GradientDrawable)bonusView.getBackground();
                    // mutate gives this row its own drawable state, so the colour does not spread
                    // to other rows that share the same background resource.
                    background.mutate();
                    background.setColor(Color.parseColor(journey.getBonusColour()));
                }
            }

            if (journey.getStrapline() != null) {
                moduleDetailsTextView.setText(journey.getStrapline());
            }
            if (journey.getDateStr() != null) {
                moduleReleaseDateTextView.setText(journey.getDateStr());
            }
            moduleTitleTextView.setText(journey.getTitle());
            // The string "false" marks a journey with no image, which gets the placeholder
            // drawable instead.
            if (!journey.getJourneyImage().equals("false")) {
                Glide.with(fragment.getActivity()).load(journey.getJourneyImage()).into(moduleImageView);
            } else {
                moduleImageView.setImageDrawable(fragment.getResources().getDrawable(R.drawable.no_image));
            }

            int noOfCompletedModules = 0;
            // A module counts as completed if its own flag says so or if the preference key
            // "MODULE" followed by its ID is true.
            ArrayList<com.dorvalix.hpsmarts.data.Module> modulesList = extractModulesFromJSON(journey.getModules(), -1);

            //Count modules which have been completed (also via local pref)
            for (com.dorvalix.hpsmarts.data.Module module : modulesList) {
                if (module.isCompleted() || ((HPActivity) getActivity()).getPrefs().getBoolean("MODULE" + module.getID(), false)) {
                    noOfCompletedModules++;
                }
            }

            // For example, 3 of 8 modules gives 37.5, shown as "37%"; with no modules at all,
            // 0.0/0 is NaN, which fails both checks below, so no progress bar is shown.
            double percent = ((double) noOfCompletedModules / modulesList.size()) * 100;
            int percentInt = (int) percent;

            String percentString = String.valueOf(percentInt);

            //Show status bar if journey is in progress
            if (percent > 0 && percent < 100) {
                completionView.setVisibility(View.VISIBLE);
                progressBar.setMax(100);
                progressBar.setProgress((int) percent);

                // Above 20 the label goes on the left, and at 20 or less on the right; for
                // example, 1 of 8 modules gives 12.5 and a right-hand label.
                if(percent > 20) {
                    view.findViewById(R.id.percentage_text_view_left).setVisibility(View.VISIBLE);
                    ((TextView) view.findViewById(R.id.percentage_text_view_left)).setText(percentString + "%");
                } else {
                    view.findViewById(R.id.percentage_text_view_right).setVisibility(View.VISIBLE);
                    ((TextView) view.findViewById(R.id.percentage_text_view_right)).setText(percentString + "%");
                }
            }

            //Update view for journeys which have been completed (via local pref).
            if (journey.isCompleted() || ((HPActivity) getActivity()).getPrefs().getBoolean("JOURNEY" + journey.getID(), false)) {
                points.setText(getString(R.string.completed));
                points.setBackgroundResource(R.drawable.custom_long_red_button);
            } else {
                // An unfinished journey shows "continue" while in progress, otherwise its points
                // if it can display them, else its button text in upper case.
                if(percent > 0 && percent < 100) {
                    points.setText(getString(R.string.continue_text));
                } else {
                    if(journey.canDisplayPoints()) {
                        points.setText(journey.getTotalPoints() + " " + getResources().getString(R.string.points));
                    } else {
                        points.setText(journey.getButtonText().toUpperCase());
                    }
                }
            }

            // The button opens the modules screen for this journey; the host activity must be a
            // TrainingJourneyActivity for the cast to work.
            points.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((TrainingJourneyActivity) getActivity()).launchTrainingJourneyModulesFragment(journey.getID());
                }
            });

            return view;
        }

        /**
         * Each setter stores the new ID list and then re-runs every filter, not only the one that
         * changed.
         */
        void filterProductArea(ArrayList<Integer> productAreaIDs) {
            this.productAreaIDs = productAreaIDs;
            doFilter();
        }

        void filterModelRange(ArrayList<Integer> modelRangeIDs) {
            this.modelRangeIDs = modelRangeIDs;
            doFilter();
        }

        void filterProductNames(ArrayList<Integer> productNameIDs) {
            this.productNameIDs = productNameIDs;
            doFilter();
        }

        /**
         * Restores the full list and then removes each journey that fails any active filter; an
         * empty ID list means that filter is inactive, so active filters combine with AND.
         */
        private void doFilter() {
            journeyList.clear();
            // Refilling from the copy first lets a looser filter bring back journeys that an
            // earlier pass removed.
            journeyList.addAll(arraylist);
            boolean hasProductAreaFilter = productAreaIDs.size() > 0;
            boolean hasModelRangeFilter = modelRangeIDs.size() > 0;
            boolean hasProductNameFilter = productNameIDs.size() > 0;

            // The list iterator is used so journeys can be removed while iterating.
            if (hasProductAreaFilter || hasModelRangeFilter || hasProductNameFilter) {
                ListIterator<Journey> it = journeyList.listIterator();
                while(it.hasNext()) {
                    Journey j = it.next();
                    if((hasProductAreaFilter && !j.matchesCategoryFilter(productAreaIDs)) ||
                            (hasModelRangeFilter && !j.matchesRangeFilter(modelRangeIDs)) ||
                            (hasProductNameFilter && !j.matchesProductFilter(productNameIDs))) {
                        it.remove();
                    }
                }
            }
            // The list is notified before the no-results text is toggled, and the text appears
            // only when nothing survives.
            JourneyListAdapter.this.notifyDataSetChanged();
            if (journeyList.size() < 1) {
                if (fragment instanceof TrainingJourneyHomeSearchFragment) {
                    ((TrainingJourneyHomeSearchFragment) fragment).showNoResultsText();
                }
            } else {
                if (fragment instanceof TrainingJourneyHomeSearchFragment) {
                    ((TrainingJourneyHomeSearchFragment) fragment).hideNoResultsText();
                }
            }
        }

        /**
         * Read by filterModelRange to decide whether product names must match a selected range.
         */
        ArrayList<Integer> getModelRangeIDs() {
            return modelRangeIDs;
        }

        /**
         * Stores the IDs without re-filtering the list.
         */
        void setModelRangeIDs(ArrayList<Integer> modelRangeIDs) {
            this.modelRangeIDs = modelRangeIDs;
        }

        /**
         * Shows every journey again and empties all three ID lists, but does not change the
         * no-results text.
         */
        void clearFilter() {
            journeyList.clear();
            journeyList.addAll(arraylist);
            // The lists are cleared in place, so any caller holding the same list objects sees
            // them emptied too.
            productAreaIDs.clear();
            modelRangeIDs.clear();
            productNameIDs.clear();
            JourneyListAdapter.this.notifyDataSetChanged();
        }
    }
}
