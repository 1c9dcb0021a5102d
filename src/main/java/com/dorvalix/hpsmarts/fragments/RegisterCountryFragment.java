/*
 * Lets the user pick a country from an auto-complete list built from the host activity's country
 * JSON, then moves on according to which activity hosts it. Under RegisterActivity the choice is
 * stored on the registering user and the details step is launched. Under AccountActivity the
 * country is handed to the activity and its towns are downloaded behind a spinner. ParseTownsTask
 * then turns the reply into town names and possible stores before the activity launches its next
 * fragment. countryPosition is shared by the locale default, the list click handler and the Next
 * button.
 */
package com.dorvalix.hpsmarts.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import com.dorvalix.hpsmarts.Config;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.activities.AccountActivity;
import com.dorvalix.hpsmarts.activities.RegisterActivity;
import com.dorvalix.hpsmarts.data.Country;
import com.dorvalix.hpsmarts.data.PossibleStore;
import com.dorvalix.hpsmarts.threads.GetTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterCountryFragment extends HPFragment implements View.OnClickListener {

    private static final String TAG = "register_store_fragment";
    /**
     * Exactly one of the two activity fields is set in onCreateView, chosen by the host's type,
     * and onClick branches on which one is non-null; user is filled only under RegisterActivity.
     */
    private RegisterActivity registerActivity;
    private AccountActivity accountActivity;
    private RegisterActivity.RegisteringUser user;

    private Button nextButton;
    private AutoCompleteTextView countryAutoText;
    private ArrayList<Country> countries;
    /**
     * -1 means no usable choice; otherwise an index into countries, which holds the same order as
     * countryNames.
     */
    private int countryPosition = -1;

    /**
     * Reassigned twice in the account flow, first for the download and then in
     * ParseTownsTask.onPreExecute, so each dismiss acts on whichever spinner was stored last.
     */
    private SpinnerDialogFragment spinnerDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_register_country, container, false);

        countryAutoText = (AutoCompleteTextView) v.findViewById(R.id.country_auto_text);
        nextButton = (Button) v.findViewById(R.id.register_country_next);
        TextView introTextView = (TextView) v.findViewById(R.id.register_country_intro);
        TextView titleTextView = (TextView) v.findViewById(R.id.register_country_title);

        nextButton.setOnClickListener(this);

        countries = new ArrayList<>();
        final ArrayList<String> countryNames = new ArrayList<>();

        JSONArray jsonCountries;

        // Any host that is not a RegisterActivity is cast to AccountActivity; in that case the
        // intro and title views are hidden.
        if (getActivity() instanceof RegisterActivity) {
            registerActivity = (RegisterActivity) getActivity();
            accountActivity = null;
            user = registerActivity.getRegisteringUser();
            jsonCountries = registerActivity.getJsonCountries();

        } else {
            registerActivity = null;
            accountActivity = (AccountActivity) getActivity();
            jsonCountries = accountActivity.getJsonCountries();
            introTextView.setVisibility(View.GONE);
            titleTextView.setVisibility(View.GONE);
        }

        // Each entry must have Name, Code and Locale strings. A JSONException stops the loop but
        // keeps the countries parsed so far, and both lists stay aligned because the adds follow
        // all the reads.
        if (jsonCountries != null) {
            try {
                for (int i = 0; i < jsonCountries.length(); i++) {
                    JSONObject jsonCountry = jsonCountries.getJSONObject(i);
                    Country country = new Country();
                    country.setName(jsonCountry.getString("Name"));
                    country.setCode(jsonCountry.getString("Code"));
                    country.setLocale(jsonCountry.getString("Locale"));
                    // Matches the locale text against the device locale's toString form; for
                    // example "en_GB" is default on a device set to English (United Kingdom).
                    country.setDefault(country.getLocale().equals(Locale.getDefault().toString()));

                    countryNames.add(country.getName());
                    countries.add(country);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The loop does not break, so if several countries match the device locale, the last one
        // ends up in the field and in countryPosition.
        for (Country c : countries) {
            if (c.isDefault()) {
                countryAutoText.setText(c.getName());
                countryPosition = countries.indexOf(c);
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, countryNames);
        countryAutoText.setAdapter(adapter);
        countryAutoText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Hides the soft keyboard once a suggestion is picked.
                View v = getActivity().getCurrentFocus();
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

                // The position refers to the adapter's filtered suggestions, not the full list.
                // The name is therefore mapped back through countryNames; typing "Fra" and picking
                // the single suggestion gives position 0 while indexOf returns France's real
                // index. With duplicate names, the first index wins.
                String country = (String) parent.getItemAtPosition(position);
                countryAutoText.setText(country);
                countryPosition = countryNames.indexOf(country);
            }
        });
        return v;
    }

    @Override
    public String getFragmentType() {
        return "register_country_fragment";
    }

    @Override
    public void onClick(View v) {
        if (v == nextButton) {
            // the country chosen from the list (or the locale's), as long as the field still shows it
            if (countryPosition != -1 && countries.get(countryPosition).getName().equals(countryAutoText.getText().toString())) {
                // If the field text no longer equals the chosen country's name, for example after
                // the user edits it, the click does nothing.
                if (registerActivity != null) {
                    user.setCountry(countries.get(countryPosition));
                    registerActivity.setUser(user);
                    registerActivity.launchRegisterDetailsFragment();
                } else if (accountActivity != null) {
                    accountActivity.setCountryForChangeOfStore(countries.get(countryPosition));

                    // The country code is sent both as a parameter and inside the towns URL from
                    // Config.
                    HashMap<String, String> params = new HashMap<>();
                    params.put("country", countries.get(countryPosition).getCode());
                    GetTask getTowns = new GetTask(getContext(), params);
                    // Both callbacks first dismiss the download spinner, then handle the reply.
                    getTowns.setDownloadListener(new GetTask.GetTaskDownloadListener() {
                        @Override
                        public void dataDownloadedSuccessfully(String data) {
                            spinnerDialog.dismiss();
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                JSONArray towns = jsonObject.getJSONArray("data");

                                // A reply with an empty data array shows the no-cities alert; any
                                // other towns array is parsed off the UI thread.
                                if (towns.length() > 0) {
                                    ParseTownsTask parseTownsTask = new ParseTownsTask(towns);
                                    parseTownsTask.execute("");
                                } else {
                                    Bundle args = new Bundle();
                                    args.putString("title",
                                            getActivity().getResources().getString(R.string.error));
                                    args.putString("message",
                                            getActivity().getResources().getString(R.string.no_cities));
                                    AlertDialogFragment frag = new AlertDialogFragment();
                                    frag.setArguments(args);
                                    frag.show(getActivity().getSupportFragmentManager(), TAG);
                                }
                            } catch (JSONException e) {
                                // Malformed JSON or a missing data array in the reply is reported
                                // as a connection error.
                                e.printStackTrace();
                                Bundle args = new Bundle();
                                args.putString("title",
                                        getActivity().getResources().getString(R.string.error));
                                args.putString("message",
                                        getActivity().getResources().getString(R.string.error_connecting));
                                AlertDialogFragment frag = new AlertDialogFragment();
                                frag.setArguments(args);
                                frag.show(getActivity().getSupportFragmentManager(), TAG);
                            }
                        }

                        @Override
                        public void dataDownloadFailed() {
                            // Shown when GetTask reports that the request itself failed.
                            spinnerDialog.dismiss();
                            Bundle args = new Bundle();
                            args.putString("title",
                                    getActivity().getResources().getString(R.string.error_connecting));
                            args.putString("message",
                                    getActivity().getResources().getString(R.string.unable_to_connect));
                            AlertDialogFragment frag = new AlertDialogFragment();
                            frag.setArguments(args);
                            frag.show(getActivity().getSupportFragmentManager(), TAG);
                        }
                    });



                    // The spinner is assigned before makeRequest, so the callbacks' dismiss calls
                    // have a dialog to close.
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    spinnerDialog = new SpinnerDialogFragment();
                    spinnerDialog.setTitle(getActivity().getResources().getString(R.string.downloading_cities_and_towns));
                    spinnerDialog.setMessage(getActivity().getResources().getString(R.string.downloading_possible_cities));
                    spinnerDialog.show(fm, TAG);

                    getTowns.makeRequest(Config.getTownsUrl(countries.get(countryPosition).getCode()), null);
                }
            }
        }
    }

    /**
     * Runs the towns parse in the background. The UI-thread steps before and after it manage the
     * loading spinner and hand the results to the AccountActivity.
     */
    private class ParseTownsTask extends AsyncTask<String, String, Boolean> {

        private JSONArray json;
        private List<String> towns;
        private ArrayList<PossibleStore> stores;

        public ParseTownsTask(JSONArray json) {
            this.json = json;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Created here and filled in doInBackground; onPostExecute reads them afterwards.
            towns = new ArrayList<>();
            stores = new ArrayList<>();

            FragmentManager fm = getActivity().getSupportFragmentManager();
            spinnerDialog = new SpinnerDialogFragment();
            spinnerDialog.setTitle(getActivity().getResources().getString(R.string.loading));
            spinnerDialog.show(fm, TAG);
        }

        @Override
        protected Boolean doInBackground(String... params) {

            try {
                // Each town entry must have a Town string; a missing one stops the whole parse and
                // returns false.
                for (int i = 0; i < json.length(); i++) {
                    Log.d("HERE", "JSON: " + json.getJSONObject(i));
                    towns.add(json.getJSONObject(i).getString("Town"));
                    try { // Some towns don't have a store.
                        // A missing Stores array only logs the town. A bad store entry is skipped
                        // while the rest of that town's stores are kept.
                        JSONArray jsonStores = json.getJSONObject(i).getJSONArray("Stores");
                        for (int c = 0; c < jsonStores.length(); c++) {
                            try {
                                JSONObject jsonStore = jsonStores.getJSONObject(c);
                                PossibleStore store = new PossibleStore();
                                store.setName(jsonStore.getString("Title"));
                                store.setId(jsonStore.getInt("ID"));
                                store.setAddress(jsonStore.getString("Address"));
                                store.setTown(jsonStore.getString("Town"));
                                store.setPostcode(jsonStore.getString("Postcode"));
                                // Lat and Lng arrive as strings and are parsed to doubles, for
                                // example "51.5" to 51.5. Non-numeric text throws
                                // NumberFormatException and drops just that store.
                                store.setLatitude(Double.parseDouble(jsonStore.getString("Lat")));
                                store.setLongitude(Double.parseDouble(jsonStore.getString("Lng")));

                                stores.add(store);
                            } catch (JSONException | NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (JSONException e) {
                        Log.d(getTag(), "No stores for location " + json.getJSONObject(i).getString("Town"));
                    }
                }

                spinnerDialog.dismiss();
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
                spinnerDialog.dismiss();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // On false nothing further happens. On success the stores of all towns go to the
            // activity as one flat list in town order, and the next fragment is launched with TAG.
            if (success) {
                spinnerDialog.dismiss();
                accountActivity.setTowns(towns);
                accountActivity.setStores(stores);
                accountActivity.launchFragment(TAG);
            }
        }
    }
}
