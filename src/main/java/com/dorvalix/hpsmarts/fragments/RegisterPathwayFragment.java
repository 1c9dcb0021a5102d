/*
 * Lets a registering user pick one of four account types, then loads the data needed by the next
 * registration step. onCreateView creates a fresh RegisteringUser, copies the email from the
 * launching intent, and maps type names to IDs with parseRegistrationTypes. A button click stores
 * the chosen type on the user, hands the user to RegisterActivity, shows a spinner and starts two
 * chained GET requests. The chain fetches the Twitter prompt text first, then the country list,
 * which is stored on the activity before it launches the country fragment. Any failure or
 * unparseable reply dismisses the spinner and shows a connection alert.
 */
package com.dorvalix.hpsmarts.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dorvalix.hpsmarts.Config;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.activities.RegisterActivity;
import com.dorvalix.hpsmarts.threads.GetTask;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterPathwayFragment extends HPFragment implements View.OnClickListener {

    private static final String TAG = "register_pathway_fragment";

    private Button retailButton;
    private Button agencyButton;
    private Button hpButton;
    private Button promoterButton;
    private SpinnerDialogFragment spinnerDialog;

    private RegisterActivity activity;
    private Bundle extras;
    /**
     * Maps type names to IDs and is filled from the "registrationTypes" extra. Clicks look up the
     * keys "Retail", "Agency", "Staff" and "Promoter".
     */
    private HashMap<String, Integer> typeIDs;
    private RegisterActivity.RegisteringUser user;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View v = inflater.inflate(R.layout.fragment_register_pathway, container, false);

        activity = (RegisterActivity) getActivity();
        // Each view creation starts a new inner-class user bound to the activity. The activity
        // only learns of it when a click calls setUser.
        user = activity.new RegisteringUser();

        retailButton = (Button) v.findViewById(R.id.submit_retail_button);
        agencyButton = (Button) v.findViewById(R.id.submit_agency_button);
        hpButton = (Button) v.findViewById(R.id.submit_hp_button);
        promoterButton = (Button) v.findViewById(R.id.submit_promoter_button);

        retailButton.setOnClickListener(this);
        agencyButton.setOnClickListener(this);
        hpButton.setOnClickListener(this);
        promoterButton.setOnClickListener(this);

        typeIDs = new HashMap<>();

        extras = getActivity().getIntent().getExtras();

        // Without extras, the email stays unset and typeIDs stays empty.
        if(extras != null){
            user.setEmail(extras.getString("email"));

            String regTypes = extras.getString("registrationTypes");

            parseRegistrationTypes(regTypes);
        }

        return v;
    }

    @Override
    public void onClick(View v) {

        if(v == retailButton) {

            user.setTypeID(typeIDs.get("Retail"));
            user.setTypeName("Retail");

        } else if (v == agencyButton){

            user.setTypeID(typeIDs.get("Agency"));
            user.setTypeName("Agency");

        } else if(v == hpButton){

            // The hp button maps to the "Staff" entry of the server's type list.
            user.setTypeID(typeIDs.get("Staff"));
            user.setTypeName("Staff");

        } else if(v == promoterButton){

            user.setTypeID(typeIDs.get("Promoter"));
            user.setTypeName("Promoter");

        }

        // The user is handed over before any request starts, so the activity keeps the chosen type
        // even if both requests fail.
        activity.setUser(user);

        GetTask getRegisteredCountries = new GetTask(getContext(), null);
        getRegisteredCountries.setDownloadListener(new GetTask.GetTaskDownloadListener() {
            @Override
            public void dataDownloadedSuccessfully(String data) {
                try {
                    JSONObject jsonObject = new JSONObject(data);

                    JSONArray jsonCountries = jsonObject.getJSONArray("data");

                    spinnerDialog.dismiss();

                    // Stored before the launch so that the activity already holds the countries
                    // when the next fragment is created.
                    activity.setJsonCountries(jsonCountries);
                    activity.launchRegisterCountryFragment();


                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that is not JSON, or that lacks a "data" array, takes the same path
                    // as a network failure.
                    dataDownloadFailed();
                }
            }

            @Override
            public void dataDownloadFailed() {
                spinnerDialog.dismiss();

                Bundle args = new Bundle();
                args.putString("title", getActivity().getResources().getString(R.string.error_connecting));
                args.putString("message", getActivity().getResources().getString(R.string.unable_to_connect));

                AlertDialogFragment frag = new AlertDialogFragment();
                frag.setArguments(args);
                frag.show(getActivity().getSupportFragmentManager(), TAG);

            }
        });

        // The country list is requested only once the Twitter prompt text has arrived
        GetTask getTwitterIntroText = new GetTask(getContext(), null);
        getTwitterIntroText.setDownloadListener(new GetTask.GetTaskDownloadListener() {
            @Override
            public void dataDownloadedSuccessfully(String data) {
                try {
                    JSONObject jsonObject = new JSONObject(data);

                    // Expects a "data" object with a "TwitterPrompt1" string. Any other shape goes
                    // to the failure path, and the country request is never made.
                    String twitterPromptText = jsonObject.getJSONObject("data").getString("TwitterPrompt1");

                    user.setTwitterPromptText(twitterPromptText);

                    getRegisteredCountries.makeRequest(Config.COUNTRIES_URL, null);

                } catch (JSONException e) {
                    e.printStackTrace();
                    dataDownloadFailed();
                }
            }

            @Override
            public void dataDownloadFailed() {
                spinnerDialog.dismiss();

                Bundle args = new Bundle();
                args.putString("title", getActivity().getResources().getString(R.string.error_connecting));
                args.putString("message", getActivity().getResources().getString(R.string.unable_to_connect));

                AlertDialogFragment frag = new AlertDialogFragment();
                frag.setArguments(args);
                frag.show(getActivity().getSupportFragmentManager(), TAG);
            }
        });

        // One spinner covers both requests and is dismissed by whichever callback ends the chain.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        spinnerDialog = new SpinnerDialogFragment();
        spinnerDialog.setTitle(getActivity().getResources().getString(R.string.downloading_countries));
        spinnerDialog.setMessage(getActivity().getResources().getString(R.string.downloading_possible_countries));
        spinnerDialog.show(fm, TAG);

        getTwitterIntroText.makeRequest(Config.TWITTER_PROMPT_URL, null);

    }

    @Override
    public String getFragmentType() {
        return TAG;
    }

    /**
     * Expects a JSON array of objects, each with a "Type" string and an integer "ID". For example,
     * [{"Type":"Retail","ID":1}] maps "Retail" to 1. A later duplicate type overwrites an earlier
     * one. A parse error stops the loop but keeps the entries already added.
     */
    public void parseRegistrationTypes(String regTypes){
        JSONArray types;

        try {
            types = new JSONArray(regTypes);

            for(int i = 0; i < types.length(); i++){
                JSONObject type = (JSONObject) types.get(i);

                typeIDs.put(type.getString("Type"), type.getInt("ID"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
