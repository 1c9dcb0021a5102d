/*
 * Shows a training home screen for the current profile's journeys, which are read as JSON from a
 * local DataSource. The journeys are split into three tabs (most popular, incomplete, complete)
 * that the left and right arrows step through. The list header holds three cascading spinners:
 * product area, then model range, then product name. Each choice narrows the options of the next
 * spinner, and the search button hands the three chosen IDs to the hosting activity. onCreateView
 * must call setupData before it builds the header or the adapter, because both read the maps and
 * popular IDs that setupData fills.
 */
package com.dorvalix.hpsmarts.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.activities.HPActivity;
import com.dorvalix.hpsmarts.activities.TrainingJourneyActivity;
import com.dorvalix.hpsmarts.data.DataSource;
import com.dorvalix.hpsmarts.data.Journey;
import com.dorvalix.hpsmarts.data.Module;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the two arrows, the search button and the clear-all row;
 * onClick tells them apart by identity.
 */
public class TrainingJourneyHomeFragment extends TrainingJourneyFragment implements View.OnClickListener {

    /**
     * Tab indices in arrow order; the arrows move the position by one, so these must stay
     * consecutive from 0 to 2.
     */
    public static final int MOST_POPULAR_POSITION = 0;
    public static final int INCOMPLETE_POSITION = 1;
    public static final int COMPLETE_POSITION = 2;

    private TextView positionTextView;
    private ImageView positionImageView;
    private Spinner productAreaSpinner;
    private Spinner modelRangeSpinner;
    private Spinner productNameSpinner;
    private Button searchJourneysButton;
    /**
     * -2 means no filter chosen or all filters cleared; when a parent level is picked, its child
     * levels become -1. All three values are passed unchanged to the search launch.
     */
    private int productAreaSearchID = -2;
    private int modelRangeSearchID = -2;
    private int productNameSearchID = -2;
    private LinearLayout modelRangeFilter;
    private LinearLayout productNameFilter;
    private TextView modelRangeUnavailable;
    private TextView productNameUnavailable;
    private LinearLayout clearAllView;

    /**
     * journeysListAll keeps every parsed journey. journeysList starts as the same instance and is
     * replaced by the product-area subset that feeds the model range options. The adapter keeps
     * its own reference taken at construction, so that replacement does not change the rows shown.
     */
    private CopyOnWriteArrayList<Journey> journeysListAll;
    private CopyOnWriteArrayList<Journey> journeysList;
    /**
     * Each map is keyed by title and holds an ID. Because HashMap.put overwrites, two entries with
     * the same title collapse to the ID of the later one.
     */
    private HashMap<String, Integer> productAreas;
    private HashMap<String, Integer> modelRangesAll;
    private HashMap<String, Integer> productNamesAll;
    /**
     * Maps a product title to its RangeID; this is joined to productNamesAll by title so a product
     * is offered only under its own range.
     */
    private HashMap<String, Integer> productNamesAllRangeIDs;
    private HashMap<String, Integer> modelRanges;
    private HashMap<String, Integer> productNames;
    /**
     * IDs of popular journeys; the adapter tests membership against this list to build the most
     * popular tab.
     */
    private ArrayList<Integer> ids;
    private StableArrayAdapter adapter;

    private ArrayAdapter<String> productAreaSpinnerAdapter;
    private ArrayAdapter<String> modelRangeSpinnerAdapter;
    private ArrayAdapter<String> productNameSpinnerAdapter;
    private ImageView leftButton;
    private ImageView rightButton;
    /**
     * The current tab index; -1 until it comes from the arguments or from the first non-empty tab.
     */
    private int horizontalScrollPosition;
    private TextView noJourneysTextView;


    /**
     * Builds the list with its filter header and opens on a tab. The tab is taken from the
     * startingPosition argument, or otherwise is the first tab that has journeys.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_training_home, container, false);


        // Both argument values fall back to -1 when there is no Bundle or the key is absent.
        Integer completedJourneyID;
        Bundle bundle = getArguments();
        if (bundle != null){
            completedJourneyID = bundle.getInt("completedModule", -1);
            horizontalScrollPosition = bundle.getInt("startingPosition", -1);
        }
        else{
            completedJourneyID = -1;
            horizontalScrollPosition = -1;
        }

        // If loading fails, the bare layout is returned without a header, adapter or listeners;
        // adapter stays null, which refreshListView checks for.
        try {
            setupData(completedJourneyID);
        } catch (Exception e){
            e.printStackTrace();
            return v;
        }

        ListView journeyListView = (ListView)v.findViewById(R.id.search_modules_list);

        // The header must be built after setupData, because the product area spinner is filled
        // from productAreas.
        View header = getHeaderView(inflater.inflate(R.layout.training_journey_home_list_view_header, null));
        journeyListView.addHeaderView(header);
        journeyListView.setHeaderDividersEnabled(false);

        // The adapter sorts journeys into tabs once, here, using ids from setupData.
        adapter = new StableArrayAdapter(this.getActivity(), journeysList);
        journeyListView.setAdapter(adapter);
        journeyListView.requestLayout();
        // Tabs are checked in order: popular, then incomplete, then complete. If all three are
        // empty the position stays -1, no switch branch matches, and the adapter keeps its initial
        // full list, which is then empty, since every journey falls into the incomplete or
        // complete tab.
        if (horizontalScrollPosition == -1){
            if (adapter.hasPopularJourneys())
                horizontalScrollPosition = MOST_POPULAR_POSITION;
            else if (adapter.hasIncompleteJourneys())
                horizontalScrollPosition = INCOMPLETE_POSITION;
            else if (adapter.hasCompleteJourneys())
                horizontalScrollPosition = COMPLETE_POSITION;
        }
        setJourneyListContent(horizontalScrollPosition);

        return v;

    }

    /**
     * Resets the search IDs each time the view is created, so a rebuilt view starts with no filter
     * whatever values the instance held before.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        productAreaSearchID = -2;
        modelRangeSearchID = -2;
        productNameSearchID = -2;
    }


    /**
     * Loads the profile's journeys and filter lists from the database, or sets every collection to
     * empty when nothing is stored for the profile. The cache-clearing step runs on the raw string
     * before parsing, when the refreshedJourneyData preference is true.
     */
    public void setupData(int completedJourneyID){

        DataSource dataSource = new DataSource(this.getActivity());
        dataSource.open();

        // The branch depends only on whether journeys exist for this profile ID; the popular
        // journeys are read only inside it.
        if (dataSource.journeysAreInDatabase(profile.getID())){

            String rawData = dataSource.getJourneys(profile.getID());
            boolean clearCache = ((HPActivity)this.getActivity()).getPrefs().getBoolean("refreshedJourneyData", false);

            if (clearCache){
                clearJourneyCache(rawData);
            }

            JSONArray journeys = parseJSONJourneysString(rawData);

            journeysListAll = extractJourneyFromJSONInCopyOnWriteArray(journeys, completedJourneyID);
            // Aliases the same list until a product area selection replaces journeysList with a
            // filtered copy.
            journeysList = journeysListAll;
            productAreas = parseJSONFilter(parseJSONCategories(rawData));
            modelRangesAll = parseJSONFilter(parseJSONRanges(rawData));
            productNamesAll = parseJSONFilter(parseJSONProducts(rawData));
            // The products array is parsed twice: once for title to ID and once for title to
            // RangeID, with titles as the shared key.
            productNamesAllRangeIDs = parseJSONFilterRangeID(parseJSONProducts(rawData));
            // The current range and product option maps start empty and are refilled by the
            // spinner listeners.
            modelRanges = new HashMap<>();
            productNames = new HashMap<>();

            ids = getPopularJourneyIDsFromJSON(dataSource.getPopularJourneys(profile.getID()));

        } else {

            journeysListAll = new CopyOnWriteArrayList<>();
            journeysList = new CopyOnWriteArrayList<>();
            productAreas = new HashMap<>();
            modelRangesAll = new HashMap<>();
            productNamesAll = new HashMap<>();
            productNamesAllRangeIDs = new HashMap<>();
            modelRanges = new HashMap<>();
            productNames = new HashMap<>();
            ids = new ArrayList<>();

        }

        dataSource.close();
    }

    /**
     * Binds the header's views and click targets, then fills the product area spinner. Picking an
     * area filters journeys by category and works out which model ranges those journeys use.
     */
    public View getHeaderView(View v){

        clearAllView = (LinearLayout)v.findViewById(R.id.clear_all_view);
        productAreaSpinner = (Spinner)v.findViewById(R.id.product_area_spinner);
        modelRangeSpinner = (Spinner)v.findViewById(R.id.model_range_spinner);
        productNameSpinner = (Spinner)v.findViewById(R.id.product_name_spinner);
        modelRangeUnavailable = (TextView) v.findViewById(R.id.model_range_unavailable);
        productNameUnavailable = (TextView) v.findViewById(R.id.product_name_unavailable);
        searchJourneysButton = (Button)v.findViewById(R.id.search_modules_button);

        modelRangeFilter = (LinearLayout)v.findViewById(R.id.model_range_filter);
        productNameFilter = (LinearLayout)v.findViewById(R.id.product_name_filter);

        positionTextView = (TextView)v.findViewById(R.id.position_text_view);
        positionImageView = (ImageView)v.findViewById(R.id.position_image_view);

        leftButton = (ImageView)v.findViewById(R.id.left_button);
        rightButton = (ImageView)v.findViewById(R.id.right_button);

        noJourneysTextView = (TextView)v.findViewById(R.id.no_modules_text_view);

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        searchJourneysButton.setOnClickListener(this);
        clearAllView.setOnClickListener(this);

        // getSpinnerContent puts the prompt at index 0 and the titles after it, in HashMap
        // iteration order, which is unspecified.
        productAreaSpinnerAdapter = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_spinner_dropdown_item, getSpinnerContent(productAreas.keySet()));
        productAreaSpinner.setAdapter(productAreaSpinnerAdapter);
        productAreaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Any selection of the prompt, including index 0, is ignored, so picking it
                // changes neither the IDs nor the lists.
                if(!productAreaSpinnerAdapter.getItem(position).equals(getString(R.string.select_one))){
                    productAreaSearchID = productAreas.get(productAreaSpinnerAdapter.getItem(position));
                    clearAllView.setVisibility(View.VISIBLE);

                    // A new area makes any earlier product choice stale, so the product row is
                    // hidden and both lower IDs drop to -1.
                    productNameFilter.setVisibility(View.GONE);

                    modelRangeSearchID = -1;
                    productNameSearchID = -1;

                    // Rebuilt from the full list each time, so changing the area does not stack
                    // filters. For example, area ID 7 keeps a journey whose category IDs are [3,
                    // 7].
                    journeysList = new CopyOnWriteArrayList<>();

                    for (Journey journey : journeysListAll){
                        if (journey.getCategoryIDs().contains(productAreaSearchID))
                            journeysList.add(journey);
                    }

                    // Gathers every range referenced by the filtered journeys. If a kept journey
                    // has range IDs [5] and modelRangesAll maps "R" to 5, then "R" is offered.
                    modelRanges = new HashMap<>();

                    for (Journey journey: journeysList){
                        for (String key: modelRangesAll.keySet()){
                            if (journey.getRangeIDs().size() > 0) {
                                if (journey.getRangeIDs().contains(modelRangesAll.get(key))) {
                                    modelRanges.put(key, modelRangesAll.get(key));
                                }
                            }
                        }
                    }

                    // With no ranges, the row is still shown but disabled, with the spinner
                    // swapped for the unavailable text.
                    if (modelRanges.size() > 0){
                        setUpModelRangeAdapter();
                    } else{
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
     * Shows the model range row with a new adapter built from modelRanges and sets a listener that
     * works out the product name options for the chosen range.
     */
    private void setUpModelRangeAdapter(){

        modelRangeFilter.setVisibility(View.VISIBLE);
        modelRangeFilter.setEnabled(true);
        modelRangeSpinner.setVisibility(View.VISIBLE);
        modelRangeUnavailable.setVisibility(View.GONE);
        modelRangeSpinnerAdapter = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_spinner_dropdown_item, getSpinnerContent(modelRanges.keySet()));
        modelRangeSpinner.setAdapter(modelRangeSpinnerAdapter);
        modelRangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (!modelRangeSpinnerAdapter.getItem(position).equals(getString(R.string.select_one))) {
                    modelRangeSearchID = modelRanges.get(modelRangeSpinnerAdapter.getItem(position));
                    productNameFilter.setVisibility(View.VISIBLE);
                    productNameSearchID = -1;

                    // The range filter goes into a local list taken from the area subset, so
                    // picking another range always starts from the area results again.
                    CopyOnWriteArrayList<Journey> tempList = new CopyOnWriteArrayList<>();
                    for (Journey journey : journeysList) {
                        if (journey.getRangeIDs().contains(modelRangeSearchID))
                            tempList.add(journey);
                    }

                    productNames = new HashMap<>();

                    // A product is offered only if some journey in the range lists its ID and its
                    // own RangeID equals the chosen range. For example, product ID 12 with RangeID
                    // 5 appears for range 5, but not for range 6 even if a journey there lists 12.
                    for (Journey journey : tempList) {
                        for (String key : productNamesAll.keySet()) {
                            if (journey.getProductIDs().size() > 0) {
                                if (journey.getProductIDs().contains(productNamesAll.get(key)) &&
                                        productNamesAllRangeIDs.get(key) == modelRangeSearchID) {
                                    productNames.put(key, productNamesAll.get(key));
                                }
                            }

                        }
                    }

                    // With no products, the row is shown disabled with the unavailable text, as
                    // for ranges.
                    if (productNames.size() > 0) {
                        setUpProductNameAdapter();
                    } else {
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
     * Shows the product name row; this is the last level, so a selection only records its ID for
     * the search.
     */
    private void setUpProductNameAdapter(){

        productNameFilter.setVisibility(View.VISIBLE);
        productNameFilter.setEnabled(true);
        productNameSpinner.setVisibility(View.VISIBLE);
        productNameUnavailable.setVisibility(View.GONE);
        productNameSpinnerAdapter = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_spinner_dropdown_item, getSpinnerContent(productNames.keySet()));
        productNameSpinner.setAdapter(productNameSpinnerAdapter);
        productNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!productNameSpinnerAdapter.getItem(position).equals(getString(R.string.select_one))) {
                    productNameSearchID = productNames.get(productNameSpinnerAdapter.getItem(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Points the adapter at the tab's list and updates the tab label and indicator image. The
     * arrow images only look disabled at the ends; onClick enforces the bounds.
     */
    private void setJourneyListContent(int position){

        if (position == MOST_POPULAR_POSITION){
            adapter.switchToPopular();
            positionTextView.setText(getString(R.string.most_popular));
            positionImageView.setImageResource(R.drawable.nav_1);
        } else if (position == INCOMPLETE_POSITION){
            adapter.switchToIncomplete();
            positionTextView.setText(getString(R.string.incomplete));
            positionImageView.setImageResource(R.drawable.nav_2);
        } else if (position == COMPLETE_POSITION){
            adapter.switchToComplete();
            positionTextView.setText(getString(R.string.complete));
            positionImageView.setImageResource(R.drawable.nav_3);
        }


        // Any other position, including -1, shows both arrows as enabled.
        if (position == MOST_POPULAR_POSITION){
            leftButton.setImageResource(R.drawable.previous_item_disabled);
            rightButton.setImageResource(R.drawable.next_item);
        } else if (position == COMPLETE_POSITION){
            leftButton.setImageResource(R.drawable.previous_item);
            rightButton.setImageResource(R.drawable.next_item_disabled);
        } else {
            leftButton.setImageResource(R.drawable.previous_item);
            rightButton.setImageResource(R.drawable.next_item);
        }


    }

    /**
     * Reads IDs from data.Journeys[i].ID. A JSON error stops the loop and returns the IDs read so
     * far, so if the third element has no ID, the first two are kept.
     */
    private ArrayList<Integer> getPopularJourneyIDsFromJSON(String raw){

        ArrayList<Integer> ids = new ArrayList<>();

        JSONObject jsonObject;
        JSONArray modules;

        try {

            jsonObject = new JSONObject(raw);
            jsonObject = jsonObject.getJSONObject("data");
            modules = jsonObject.getJSONArray("Journeys");
            for(int i = 0; i < modules.length(); i++){
                ids.add(modules.getJSONObject(i).getInt("ID"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ids;
    }

    /**
     * Routes clicks by comparing the view with the stored header references.
     */
    @Override
    public void onClick(View v) {

        if (v == clearAllView){

            clearAllView.setVisibility(View.GONE);
            modelRangeFilter.setVisibility(View.GONE);
            productNameFilter.setVisibility(View.GONE);

            // Selecting index 0 picks the prompt, which the listeners ignore, so the IDs are reset
            // here instead. journeysList and the range and product maps keep their last filtered
            // contents until a new area is chosen.
            productAreaSpinner.setSelection(0);
            modelRangeSpinner.setSelection(0);
            productNameSpinner.setSelection(0);

            productAreaSearchID = -2;
            modelRangeSearchID = -2;
            productNameSearchID = -2;
        } else if (v == searchJourneysButton){

            ((TrainingJourneyActivity)this.getActivity()).launchTrainingJourneyHomeSearchFragment(productAreaSearchID, modelRangeSearchID, productNameSearchID);

        } else if (v == leftButton){

            // These guards keep the position between 0 and 2 when it starts inside that range.
            if (horizontalScrollPosition != MOST_POPULAR_POSITION){
                horizontalScrollPosition--;
                setJourneyListContent(horizontalScrollPosition);
            }


        } else if (v == rightButton){

            if (horizontalScrollPosition != COMPLETE_POSITION){
                horizontalScrollPosition++;
                setJourneyListContent(horizontalScrollPosition);
            }
        }
    }

    /**
     * When the profile reports isTainted and not isOffline, asks the hosting HPActivity to refresh
     * it each time the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(profile.isTainted() && !profile.isOffline()){
            ((HPActivity)this.getActivity()).refreshProfile();
        }
    }

    /**
     * Builds a map from Title to ID. A JSON error stops at the bad element but keeps the entries
     * added before it, and a repeated title keeps the later ID.
     */
    public HashMap<String, Integer> parseJSONFilter(JSONArray json){

        HashMap<String, Integer> map = new HashMap<>();
        Integer id;
        String name;

        try {

            for(int i = 0; i < json.length(); i++){
                id = json.getJSONObject(i).getInt("ID");
                name = json.getJSONObject(i).getString("Title");
                map.put(name, id);
            }

        } catch (JSONException e) {

            e.printStackTrace();

        }

        return map;
    }

    /**
     * Same as parseJSONFilter but reads RangeID. It is keyed by the same Title, so it lines up
     * with the product map built from the same array.
     */
    public HashMap<String, Integer> parseJSONFilterRangeID(JSONArray json){

        HashMap<String, Integer> map = new HashMap<>();
        Integer id;
        String name;

        try {

            for(int i = 0; i < json.length(); i++){
                id = json.getJSONObject(i).getInt("RangeID");
                name = json.getJSONObject(i).getString("Title");
                map.put(name, id);
            }

        } catch (JSONException e) {

            e.printStackTrace();

        }

        return map;
    }

    /**
     * The prompt at index 0 is the string that every spinner listener compares against to skip a
     * selection.
     */
    private ArrayList<String> getSpinnerContent(Set<String> keys){

        ArrayList<String> list = new ArrayList<>();
        list.add(getString(R.string.select_one));
        list.addAll(keys);

        return list;
    }

    /**
     * Splits the journeys once, at construction, into incomplete and complete (each journey goes
     * into exactly one) and popular (tested separately, so it can overlap both). The switch
     * methods then point journeysList at one of these three lists.
     */
    private class StableArrayAdapter extends BaseAdapter{

        Context context;
        CopyOnWriteArrayList<Journey> journeysList;
        CopyOnWriteArrayList<Journey> allJourneys;

        CopyOnWriteArrayList<Journey> mostPopularJourneys;
        CopyOnWriteArrayList<Journey> incompleteJourneys;
        CopyOnWriteArrayList<Journey> completeJourneys;


        StableArrayAdapter(Context context, CopyOnWriteArrayList<Journey> objects) {
            this.context = context;
            allJourneys = objects;

            journeysList = allJourneys;

            mostPopularJourneys = new CopyOnWriteArrayList<>();
            incompleteJourneys = new CopyOnWriteArrayList<>();
            completeJourneys = new CopyOnWriteArrayList<>();

            for (Journey journey : allJourneys){
                // A journey counts as complete if its own flag or the preference "JOURNEY" plus
                // its ID is true; for ID 42 the key is "JOURNEY42". getView uses the same test for
                // its button label.
                if(!journey.isCompleted() && !((HPActivity)getActivity()).getPrefs().getBoolean("JOURNEY" + journey.getID(), false)){
                    incompleteJourneys.add(journey);
                } else{
                    completeJourneys.add(journey);
                }
                if (ids.contains(journey.getID())){
                    mostPopularJourneys.add(journey);
                }
            }

        }

        @Override
        public Journey getItem(int position) {
            return journeysList.get(position);
        }

        /**
         * The row ID is the journey ID, not the list position.
         */
        @Override
        public long getItemId(int position) {
            Journey item = getItem(position);
            return item.getID();
        }

        @Override
        public int getCount() {
            return journeysList.size();
        }

        /**
         * Ignores the recycled view passed in and inflates a new row on each call, then fills in
         * the labels, image, progress and action button.
         */
        @Override
        @SuppressLint("ViewHolder")
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public View getView(final int position, View v, ViewGroup parent) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            assert vi != null;
            View view = vi.inflate(R.layout.journey_list_item, null);

            final TextView journeyDetailsTextView = (TextView) view.findViewById(R.id.journey_details);
            final TextView journeyTitleTextView = (TextView) view.findViewById(R.id.journey_title);
            final ImageView journeyImageView = (ImageView) view.findViewById(R.id.journey_image);
            final TextView journeyReleaseDateTextView = (TextView) view.findViewById(R.id.journey_date);
            final TextView points = (TextView) view.findViewById(R.id.points_text);

            final RelativeLayout completionView = (RelativeLayout) view.findViewById(R.id.completion_view);
            final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress);

            final Journey journey = journeysList.get(position);

            // Show the "new" label, with custom text if the journey has one
            if (journey.canShowNewImage()){
                view.findViewById(R.id.new_text_view).setVisibility(View.VISIBLE);
                if (journey.getNewLabel() != null && journey.getNewLabel().length() > 0){
                    ((TextView)view.findViewById(R.id.new_text_view)).setText(journey.getNewLabel());
                }
            }


            // The bonus badge appears only for positive bonus points when the profile allows
            // points.
            if (journey.getBonusPoints() > 0 && profile.canUsePoints()) {

                TextView bonusView = (TextView) view.findViewById(R.id.bonus_points_text_view);
                bonusView.setVisibility(View.VISIBLE);
                bonusView.setText(getResources().getString(R.string.bonus_points, journey.getBonusPoints()));

                if (journey.getBonusColour() != null && journey.getBonusColour().length() > 0){
                    GradientDrawable drawable = (GradientDrawable) bonusView.getBackground();
                    // mutate gives this row its own copy of the drawable state, so tinting one
                    // badge does not recolour the shared background on other rows.
                    drawable.mutate();
                    drawable.setColor(Color.parseColor(journey.getBonusColour()));
                }

            }

            if(journey.getStrapline() != null) {
                journeyDetailsTextView.setText(journey.getStrapline());
            }

            if (journey.getDateStr() != null){
                journeyReleaseDateTextView.setText(journey.getDateStr());
            }

            journeyTitleTextView.setText(journey.getTitle());

            // The string "false" marks a journey without an image and shows the placeholder; any
            // other value is given to Glide to load.
            if (!journeysList.get(position).getJourneyImage().equals("false")) {
                Glide.with(context)
                        .load(journeysList.get(position).getJourneyImage())
                        .into(journeyImageView);
            } else{
                journeyImageView.setImageDrawable(getResources().getDrawable(R.drawable.no_image));
            }

            // A module counts as done if its own flag or the preference "MODULE" plus its ID is
            // true.
            int noOfCompletedModules = 0;

            ArrayList<Module> modulesList = extractModulesFromJSON(journey.getModules(), -1);

            for (Module module : modulesList){
                if (module.isCompleted() ||
                        ((HPActivity)getActivity()).getPrefs().getBoolean("MODULE" + module.getID(), false)){
                    noOfCompletedModules++;
                }
            }

            // For example, 3 of 8 modules gives 37.5, which shows as a bar at 37 and the label
            // "37%". Above 20 the label goes on the left; at 12 it would go on the right.
            final double percent = ((double)noOfCompletedModules / modulesList.size()) * 100;
            final int percentInt = (int)percent;
            final String percentString = String.valueOf(percentInt);

            if (percent > 0 && percent < 100) {
                completionView.setVisibility(View.VISIBLE);

                progressBar.setMax(100);
                progressBar.setProgress((int)percent);

                if (percent > 20) {
                    view.findViewById(R.id.percentage_text_view_left).setVisibility(View.VISIBLE);
                    ((TextView)view.findViewById(R.id.percentage_text_view_left)).setText(percentString + "%");
                } else{
                    view.findViewById(R.id.percentage_text_view_right).setVisibility(View.VISIBLE);
                    ((TextView)view.findViewById(R.id.percentage_text_view_right)).setText(percentString + "%");
                }
            }

            // Label rules: completed journeys show the completed text on a red background; partly
            // done ones show continue; otherwise the total points show when allowed, else the
            // button text in upper case.
            if (journey.isCompleted() || ((HPActivity)getActivity()).getPrefs().getBoolean("JOURNEY" + journey.getID(), false)){
                points.setText(getString(R.string.completed));
                points.setBackgroundResource(R.drawable.custom_long_red_button);
            } else {
                if (percent > 0 && percent < 100) {
                    points.setText(getString(R.string.continue_text));
                } else if (journey.canDisplayPoints()){
                    points.setText(journey.getTotalPoints() + " " + getResources().getString(R.string.points));
                }else{
                    // Otherwise fall back to the journey's custom button text

                    points.setText(journey.getButtonText().toUpperCase());
                }
            }

            // Tapping the label opens the modules screen for this row's journey ID.
            points.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((TrainingJourneyActivity)getActivity()).launchTrainingJourneyModulesFragment(journey.getID());

                }
            });

            return view;
        }

        /**
         * Each switch replaces the shown list, redraws the rows and updates the empty-list
         * message.
         */
        void switchToPopular() {
            journeysList = mostPopularJourneys;
            notifyDataSetChanged();
            checkNoOfJourneys();


        }
        void switchToIncomplete() {
            journeysList = incompleteJourneys;
            notifyDataSetChanged();
            checkNoOfJourneys();

        }

        void switchToComplete() {
            journeysList = completeJourneys;
            notifyDataSetChanged();
            checkNoOfJourneys();

        }

        /**
         * Shows the fragment's no-journeys text exactly when the current tab's list is empty.
         */
        private void checkNoOfJourneys(){
            if (journeysList.size() == 0){
                noJourneysTextView.setVisibility(View.VISIBLE);
            } else{
                noJourneysTextView.setVisibility(View.GONE);
            }
        }

        /**
         * These checks let onCreateView pick the first non-empty tab.
         */
        boolean hasPopularJourneys(){
            return mostPopularJourneys.size() > 0;
        }

        boolean hasIncompleteJourneys(){
            return incompleteJourneys.size() > 0;
        }

        boolean hasCompleteJourneys(){
            return completeJourneys.size() > 0;
        }
    }

    /**
     * The identifier this fragment reports for its type.
     */
    @Override
    public String getFragmentType() {
        return "training_home_fragment";
    }

    /**
     * Redraws only when the fragment is visible and the adapter exists. Rows re-read the
     * preferences, so labels and progress update, but tab membership stays as it was when the
     * adapter was built.
     */
    public void refreshListView(){

        if (isVisible() && adapter != null){

            adapter.notifyDataSetChanged();

        }

    }

    /**
     * These three filter callbacks have empty bodies; on this screen filters are chosen through
     * the header spinners.
     */
    @Override
    public void filterProductArea(ArrayList<Integer> filterIDs, boolean[] checkedItems) {

    }

    @Override
    public void filterModelRange(ArrayList<Integer> filterIDs, boolean[] checkedItems) {

    }

    @Override
    public void filterProductName(ArrayList<Integer> filterIDs, boolean[] checkedItems) {

    }
}
