/*
 * Collects a new store's name, address, town, postcode and country, and posts them as a store
 * registration request. onCreateView builds the country list from a JSON array held by the host
 * activity, which is either a RegisterActivity or an AccountActivity, and feeds the names to an
 * autocomplete field. Picking a suggestion records its index. The submit click checks that index
 * and the four text fields before registerNewStore sends the request. A spinner dialog covers the
 * request, and the reply either moves the host on to its registered-store screen or shows alert
 * dialogs.
 */
package com.dorvalix.hpsmarts.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dorvalix.hpsmarts.Config;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.activities.AccountActivity;
import com.dorvalix.hpsmarts.activities.RegisterActivity;
import com.dorvalix.hpsmarts.data.Country;
import com.dorvalix.hpsmarts.threads.PostTask;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterNewStoreFragment extends HPFragment implements View.OnClickListener{

    /**
     * Used as the fragment-manager tag for every spinner and alert dialog this fragment shows.
     */
    private static final String TAG = "register_new_store_fragment";

    private RegisterActivity registerActivity;
    /**
     * Kept parallel with countryNames: index i in one list is the same country as index i in the
     * other, and onClick relies on that to turn a picked name back into a Country.
     */
    private ArrayList<Country> countries;
    private ArrayList<String> countryNames;
    private JSONArray jsonCountries;
    private AutoCompleteTextView countryAutoText;
    private Button submitButton;
    private EditText storeNameEditText;
    private EditText addressEditText;
    private EditText townCityEditText;
    private EditText postcodeEditText;
    /**
     * Kept in a field so the download callbacks can dismiss the spinner that registerNewStore
     * opened.
     */
    private SpinnerDialogFragment spinnerDialog;
    /**
     * Set only under RegisterActivity. When it is null, registerNewStore takes the requester's
     * name and email from profile instead.
     */
    private RegisterActivity.RegisteringUser user;
    private Country selectedCountry;
    /**
     * Index into countryNames of the last suggestion picked, and -1 until one is picked, so submit
     * is ignored before any pick.
     */
    private int countryPosition = -1;
    private AccountActivity accountActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View v = inflater.inflate(R.layout.fragment_register_new_store, container, false);

        countryAutoText = (AutoCompleteTextView) v.findViewById(R.id.country_auto_text);
        submitButton = (Button) v.findViewById(R.id.register_new_country_submit);
        storeNameEditText = (EditText) v.findViewById(R.id.store_name_edit_text);
        addressEditText = (EditText) v.findViewById(R.id.address_edit_text);
        townCityEditText = (EditText) v.findViewById(R.id.town_city_edit_text);
        postcodeEditText = (EditText) v.findViewById(R.id.postcode_edit_text);

        submitButton.setOnClickListener(this);

        countries = new ArrayList<>();
        countryNames = new ArrayList<>();

        // Any host that is not a RegisterActivity is cast to AccountActivity, so the fragment
        // works only under one of the two. Under RegisterActivity, profile is cleared so that the
        // registering user is the requester; under AccountActivity, profile is left untouched.
        if(getActivity() instanceof RegisterActivity) {
            registerActivity = (RegisterActivity) getActivity();
            accountActivity = null;
            profile = null;
            user = registerActivity.getRegisteringUser();
            jsonCountries = registerActivity.getJsonCountries();
        }else{
            registerActivity = null;
            accountActivity = (AccountActivity) getActivity();
            user = null;
            jsonCountries = accountActivity.getJsonCountries();
        }

        // A null array leaves both lists empty, so the field offers no suggestions and submit can
        // never pass the country check.
        if(jsonCountries != null) {
            try {
                for (int i = 0; i < jsonCountries.length(); i++) {
                    // Each object needs Name, Code and Locale strings. The first entry missing one
                    // throws and ends the loop, keeping the countries parsed before it. The name
                    // and the country are added with nothing between them that can throw, so the
                    // two lists keep equal length.
                    JSONObject jsonCountry = jsonCountries.getJSONObject(i);

                    Country country = new Country();
                    country.setName(jsonCountry.getString("Name"));
                    country.setCode(jsonCountry.getString("Code"));
                    country.setLocale(jsonCountry.getString("Locale"));
                    countryNames.add(country.getName());

                    countries.add(country);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_dropdown_item_1line, countryNames);

        countryAutoText.setAdapter(adapter);

        countryAutoText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Hides the keyboard once a choice is made. This is done only when some view has
                // focus, because hiding needs that view's window token.
                View v = getActivity().getCurrentFocus();
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

                // The filtered list position differs from the full list, so look the name up again
                String country = (String) parent.getItemAtPosition(position);
                countryAutoText.setText(country);
                // For example, typing "Ge" may leave one suggestion at position 0 that sits at
                // index 20 of the full list, and indexOf returns 20. If two countries share a
                // name, the first one's index is used.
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
        // The checks run in a fixed order, and the first failing field shows its own toast and
        // stops the submit.
        if(v == submitButton) {
            // the country chosen from the list, as long as the field still shows it
            if(countryPosition != -1 && countryNames.get(countryPosition).equals(countryAutoText.getText().toString())) {
                // This is reached only while the field text still equals the picked name. If the
                // text is edited after the pick, for example to "Franc", the whole click is
                // ignored and no toast appears.
                selectedCountry = countries.get(countryPosition);

                // Each text field needs at least three characters: "AB" is rejected with that
                // field's toast, while "ABC" passes.
                if(storeNameEditText != null && storeNameEditText.getText().length() >= 3 ) {

                    if(addressEditText != null && addressEditText.getText().length() >= 3 ) {

                        if(townCityEditText != null && townCityEditText.getText().length() >= 3 ) {

                            if(postcodeEditText != null && postcodeEditText.getText().length() >= 3 ) {

                                registerNewStore();

                            } else {
                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.please_enter_store_postcode), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.please_enter_store_town_city), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.please_enter_store_address), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.please_enter_store_name), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Requires selectedCountry, which onClick sets just before calling this. The request body
     * combines the four trimmed-free field texts, the country's code and locale, and the
     * requester's full name as first name, a space, then last name, plus their email.
     */
    public void registerNewStore(){
        HashMap<String, Object> data = new HashMap<>();

        data.put("Title", storeNameEditText.getText().toString());
        data.put("Address", addressEditText.getText().toString());
        data.put("Town", townCityEditText.getText().toString());
        data.put("Postcode", postcodeEditText.getText().toString());
        data.put("Country", selectedCountry.getCode());
        data.put("Locale", selectedCountry.getLocale());
        if(user != null) {
            data.put("RequestedByName", user.getFirstName() + " " + user.getLastName());
            data.put("RequestedByEmail", user.getEmail());
        } else{
            data.put("RequestedByName", profile.getFirstName() + " " + profile.getLastName());
            data.put("RequestedByEmail", profile.getEmail());
        }


        // The map built above is handed to the PostTask, which runs against BASE_URL plus
        // "registration/store" at the end of this method.
        PostTask registerNewStore = new PostTask(data);

        registerNewStore.setDownloadListener(new PostTask.PostTaskDownloadListener() {
            @Override
            public void dataDownloadedSuccessfully(JSONObject data) {
                try {
                    // getBoolean throws if Success is missing or not a boolean. That sends the
                    // reply to the catch below, which reports it as a connection error.
                    Boolean success = data.getBoolean("Success");

                    if (success) {

                        spinnerDialog.dismiss();

                        // The next screen depends on the host: RegisterActivity has its own
                        // launcher method, while AccountActivity is given the fragment's type
                        // string.
                        if(registerActivity != null) {
                            registerActivity.launchRegisteredNewStoreFragment();
                        }else{
                            accountActivity.launchFragment("registered_new_store_fragment");
                        }

                    } else {
                        spinnerDialog.dismiss();

                        JSONArray response = data.getJSONArray("Errors");

                        // Shows one alert per entry in Errors, all under the same tag, so two
                        // errors stack two dialogs. Each entry must be an object with a "message"
                        // string, or the catch below takes over.
                        for(int i = 0; i < response.length(); i++){
                            String message = ((JSONObject) response.get(i)).getString("message");

                            Bundle args = new Bundle();
                            args.putString("title", getActivity().getResources().getString(R.string.error));
                            args.putString("message", message);

                            AlertDialogFragment frag = new AlertDialogFragment();
                            frag.setArguments(args);
                            frag.show(getActivity().getSupportFragmentManager(), TAG);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                    spinnerDialog.dismiss();

                    Bundle args = new Bundle();
                    args.putString("title", getActivity().getResources().getString(R.string.error_connecting));
                    args.putString("message", getActivity().getResources().getString(R.string.unable_to_connect));

                    AlertDialogFragment frag = new AlertDialogFragment();
                    frag.setArguments(args);
                    frag.show(getActivity().getSupportFragmentManager(), TAG);
                }
            }

            @Override
            public void dataDownloadFailed(String reason) {
                spinnerDialog.dismiss();

                Bundle args = new Bundle();
                args.putString("title", getActivity().getResources().getString(R.string.error_connecting));
                args.putString("message", getActivity().getResources().getString(R.string.unable_to_connect));

                AlertDialogFragment frag = new AlertDialogFragment();
                frag.setArguments(args);
                frag.show(getActivity().getSupportFragmentManager(), TAG);
            }
        });

        FragmentManager fm = getActivity().getSupportFragmentManager();
        // The spinner is created and shown before execute, so spinnerDialog already refers to it
        // by the time either callback dismisses it.
        spinnerDialog = new SpinnerDialogFragment();
        spinnerDialog.setTitle(getActivity().getResources().getString(R.string.sending_request));
        spinnerDialog.setMessage(getActivity().getResources().getString(R.string.sending_new_store_request));
        spinnerDialog.show(fm, TAG);

        registerNewStore.execute(Config.BASE_URL + "registration/store");
    }
}
