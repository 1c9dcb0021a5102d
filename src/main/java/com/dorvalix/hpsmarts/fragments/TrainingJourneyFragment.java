package com.dorvalix.hpsmarts.fragments;

import android.os.Bundle;

import com.dorvalix.hpsmarts.activities.HPActivity;
import com.dorvalix.hpsmarts.data.Journey;
import com.dorvalix.hpsmarts.data.Module;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for training fragments: filter callbacks from the checkbox dialogs, plus parsing of journey
 * and module JSON.
 */
public abstract class TrainingJourneyFragment extends HPFragment{

    /**
     * Type codes passed to the checkbox dialog to say which filter it edits.
     */
    public static final int PRODUCT_AREA_TYPE = 1;
    public static final int MODEL_RANGE_TYPE = 2;
    public static final int PRODUCT_NAME_TYPE = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Called with the chosen IDs and the dialog's check array; implementations keep that array as
     * the filter's state.
     */
    public abstract void filterProductArea(ArrayList<Integer> filterIDs, boolean[] checkedItems);

    public abstract void filterModelRange(ArrayList<Integer> filterIDs, boolean[] checkedItems);

    public abstract void filterProductName(ArrayList<Integer> filterIDs, boolean[] checkedItems);

    /**
     * Removes the cached "JOURNEY"+ID and "MODULE"+ID preferences for every journey in the data,
     * then the refresh flag. A completed ID of -1 marks nothing completed.
     */
    protected void clearJourneyCache(String data){
        JSONArray json = parseJSONJourneysString(data);
        ArrayList<Journey> journeys = extractJourneysFromJSON(json, -1);
        for(Journey j : journeys) {
            // Removing Journey from local cache
            ((HPActivity) getActivity()).getPrefs().edit().remove("JOURNEY" + j.getID()).apply();

            ArrayList<String> modulesJSON = j.getModules();
            ArrayList<Module> modules = extractModulesFromJSON(modulesJSON, -1);
            for(Module m : modules) {
                // Removing Module from local cache
                ((HPActivity) getActivity()).getPrefs().edit().remove("MODULE" + m.getID()).apply();
            }
        }

        // Clearing the refreshed journey data flag from the shared preferences
        ((HPActivity) getActivity()).getPrefs().edit().remove("refreshedJourneyData").apply();
    }


    /**
     * Same as extractJourneysFromJSON, but a CopyOnWriteArrayList lets callers iterate while the
     * list is changed. A JSONException stops parsing and returns the journeys read so far.
     */
    protected CopyOnWriteArrayList<Journey> extractJourneyFromJSONInCopyOnWriteArray(JSONArray json, int completedJourneyID){
        CopyOnWriteArrayList<Journey> journeys = new CopyOnWriteArrayList<>();

        try {
            for (int i = 0; i < json.length(); i++) {
                JSONObject jsonJourney = json.getJSONObject(i);

                Journey j = jsonToJourney(jsonJourney);
                if(j.getID() == completedJourneyID)
                    j.setCompleted(true);

                journeys.add(j);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        return journeys;
    }


    protected ArrayList<Journey> extractJourneysFromJSON(JSONArray json, int completedJourneyID) {
        ArrayList<Journey> journeys = new ArrayList<>();

        try {
            for (int i = 0; i < json.length(); i++) {
                JSONObject jsonJourney = json.getJSONObject(i);

                Journey j = jsonToJourney(jsonJourney);
                if(j.getID() == completedJourneyID)
                    j.setCompleted(true);

                journeys.add(j);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        return journeys;
    }

    /**
     * The module right after the completed one gets canStart: if the completed one is at index 2,
     * the one at index 3 is set. If the completed module is last, none is set. A string that fails
     * to parse stops the loop and returns the earlier modules.
     */
    protected ArrayList<Module> extractModulesFromJSON(ArrayList<String> modules, int completedModuleID) {
        ArrayList<Module> modulesList = new ArrayList<>();

        int posOfModuleToMakeAvailable = -1;
        int moduleIndex = 0;
        try {
            while (moduleIndex < modules.size()) {
                JSONObject jsonModule = new JSONObject(modules.get(moduleIndex));

                Module m = jsonToModule(jsonModule);
                if(posOfModuleToMakeAvailable == moduleIndex)
                    m.setCanStart(true);

                // The module after the completed one becomes available
                if(m.getID() == completedModuleID){
                    m.setCompleted(true);
                    posOfModuleToMakeAvailable = moduleIndex + 1;
                }

                modulesList.add(m);
                moduleIndex++;
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        return modulesList;
    }


}
