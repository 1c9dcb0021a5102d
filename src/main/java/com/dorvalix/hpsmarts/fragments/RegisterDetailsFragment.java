/*
 * Collects a registering user's name, email, password and optional social handle, checks them on
 * the device, then checks them with the server before handing them to the hosting activity and
 * choosing the next registration screen. On Next, onClick runs the local checks in order and, only
 * if all pass, shows a spinner and calls validateUser, which posts the email (plus the type id for
 * Staff) to the validate/email endpoint; non-Staff users may then pass through
 * validateTwitterHandle. setUserDetails copies the fields into the shared RegisteringUser and
 * branches on its type name: Retail fetches towns and parses them in ParseTownsTask, Agency and
 * Promoter go to the sponsor screen, Staff creates the user. The spinnerDialog field is shared by
 * all these asynchronous steps, and most branches that end the flow dismiss it.
 */
package com.dorvalix.hpsmarts.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvalix.hpsmarts.Config;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.activities.RegisterActivity;
import com.dorvalix.hpsmarts.data.PossibleStore;
import com.dorvalix.hpsmarts.threads.GetTask;
import com.dorvalix.hpsmarts.threads.PostTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that listens for clicks on three views itself: the Next button, the show-password box
 * and the wrong-pathway section, told apart by reference in onClick.
 */
public class RegisterDetailsFragment extends HPFragment implements View.OnClickListener {


    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private EditText emailEditText;
    private EditText passwordEditText;
    private EditText twitterHandleEditText;
    private CheckBox noTwitter;
    private CheckBox showPassword;
    private TextView detailsIntroTextView;
    private Button nextButton;
    private LinearLayout wrongPathwaySection;
    private TextView wrongPathwayText;
    /**
     * Created in onClick and replaced in ParseTownsTask.onPreExecute; callbacks dismiss whichever
     * instance the field holds when they run, so the order of these steps decides which dialog
     * closes.
     */
    private SpinnerDialogFragment spinnerDialog;

    /**
     * Set by casting the host in onCreateView, so this fragment only works inside a
     * RegisterActivity.
     */
    private RegisterActivity activity;
    /**
     * The activity's registering user, filled in by setUserDetails and passed back with setUser.
     */
    private RegisterActivity.RegisteringUser user;
    /**
     * Captured when Next is clicked and sent in validateUser's request body; setUserDetails reads
     * the edit text again instead of this field.
     */
    private String email;
    /**
     * Doubles as the fragment type returned by getFragmentType and as the tag for every dialog
     * shown here.
     */
    private final static String TAG = "register_details_fragment";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View v = inflater.inflate(R.layout.fragment_register_details, container, false);
        detailsIntroTextView = (TextView) v.findViewById(R.id.details_intro_text);
        firstNameEditText = (EditText) v.findViewById(R.id.register_first_name);
        lastNameEditText = (EditText) v.findViewById(R.id.register_last_name);
        emailEditText = (EditText) v.findViewById(R.id.register_email);
        passwordEditText = (EditText) v.findViewById(R.id.register_password);
        twitterHandleEditText = (EditText) v.findViewById(R.id.twitter_handle_edit_text);
        showPassword = (CheckBox) v.findViewById(R.id.register_details_show_password);
        noTwitter = (CheckBox) v.findViewById(R.id.no_twitter);
        wrongPathwaySection = (LinearLayout) v.findViewById(R.id.wrong_pathway_section);
        wrongPathwayText = (TextView) v.findViewById(R.id.wrong_pathway_text);

        activity = (RegisterActivity) getActivity();
        // May be null; the checks below guard only the prefill and intro text, while validateUser
        // and setUserDetails read it without a check.
        user = activity.getRegisteringUser();

        // Prefills the email and the handle prompt from what the user chose on earlier screens.
        if(user != null){

            emailEditText.setText(user.getEmail());

            TextView twitterIntroText = (TextView) v.findViewById(R.id.twitter_into);
            twitterIntroText.setText(user.getTwitterPromptText());
        }

        // Staff and Agency/Promoter both make the wrong-pathway section visible and tappable so
        // the user can go back; other types leave it as inflated and get no click listener on it.
        if(user != null && user.getTypeName().equals("Staff")){

            detailsIntroTextView.setText(getResources().getString(R.string.require_hp_address));
            wrongPathwaySection.setVisibility(View.VISIBLE);
            wrongPathwaySection.setOnClickListener(this);

        } else if(user != null && (user.getTypeName().equals("Agency") || user.getTypeName().equals("Promoter"))){

            detailsIntroTextView.setText(getResources().getString(R.string.as_you_work_on_behalf));
            wrongPathwaySection.setVisibility(View.VISIBLE);
            wrongPathwaySection.setOnClickListener(this);
            wrongPathwayText.setText(getResources().getString(R.string.i_dont_work_on_behalf_of_hp));
        }

        nextButton = (Button) v.findViewById(R.id.register_details_next);
        showPassword = (CheckBox) v.findViewById(R.id.register_details_show_password);


        nextButton.setOnClickListener(this);
        showPassword.setOnClickListener(this);

        return v;
    }

    @Override
    public String getFragmentType() {
        return TAG;
    }


    @Override
    public void onClick(View v) {

        // Views are matched by reference, so only the three views registered here reach a branch.
        if(v == showPassword){

            // Checked clears the transformation to show plain text; unchecked restores masking and
            // resets the text to its trimmed value, so e.g. " abc12 " becomes "abc12" after
            // toggling off.
            if(showPassword.isChecked() &&  passwordEditText.getText() != null){
                passwordEditText.setTransformationMethod(null);
            } else{
                String pw = passwordEditText.getText().toString().trim();
                passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                passwordEditText.setText(pw);
            }

        } else if(v == nextButton){

            // Validate Fields
            email = emailEditText.getText().toString();


            // Checks run in this order and only the first failure is toasted, so a user with
            // several empty fields sees one message at a time.
            if(firstNameEditText.getText().toString().equals("")){
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.enter_first_name), Toast.LENGTH_SHORT).show();
            } else if(lastNameEditText.getText().toString().equals("")){
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.enter_last_name), Toast.LENGTH_SHORT).show();
            }  else if(email.equals("")){
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.enter_email), Toast.LENGTH_SHORT).show();
            } else if(! android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()){
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.enter_valid_email), Toast.LENGTH_SHORT).show();
            } else if(passwordEditText.getText().toString().equals("")) {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.enter_password), Toast.LENGTH_SHORT).show();
            } else if(passwordEditText.getText().toString().length() < 5) {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.password_length), Toast.LENGTH_SHORT).show();
            } else {

                // The spinner is shown before validateUser so the network callbacks have a dialog
                // to dismiss.
                FragmentManager fm = getActivity().getSupportFragmentManager();
                spinnerDialog = new SpinnerDialogFragment();
                spinnerDialog.setTitle(getActivity().getResources().getString(R.string.validating_user));
                spinnerDialog.setMessage(getActivity().getResources().getString(R.string.please_wait));
                spinnerDialog.show(fm, TAG);

                validateUser();
            }

        } else if(v == wrongPathwaySection){
            // The only reaction to the wrong-pathway section, which has a listener only for Staff,
            // Agency and Promoter.
            activity.returnToPathwayFragment();
        }


    }


    /**
     * Sends the entered email to validate/email; the request body and the flags read back differ
     * for Staff and everyone else.
     */
    public void validateUser(){

        // Staff also sends its type id, and the server must confirm the address suits that type.
        if(user.getTypeName().equals("Staff")){

            // Validate email is correct for staff
            HashMap<String, Object> data = new HashMap<>();
            data.put("Email", email);
            data.put("TypeId", user.getTypeID().toString());
            data.put("Unique", "true");

            PostTask validateEmail = new PostTask(data);
            validateEmail.setDownloadListener(new PostTask.PostTaskDownloadListener() {
                @Override
                public void dataDownloadedSuccessfully(JSONObject data) {

                    boolean valid = false;
                    boolean validForType = false;
                    boolean unique = false;

                    // A missing key throws and skips the remaining reads, leaving those flags
                    // false; e.g. a reply with ValidForType and Valid true but no IsUnique leaves
                    // unique false and shows the already-exists dialog.
                    try{
                        validForType = data.getBoolean("ValidForType");
                        valid = data.getBoolean("Valid");
                        unique = data.getBoolean("IsUnique");

                    }catch(JSONException e){
                        e.printStackTrace();
                    }

                    // The type check is tested before uniqueness, so an address that fails both
                    // gets the wrong-address message.
                    if(valid && validForType && unique) {
                        // Save the details
                        setUserDetails();
                    } else if(!validForType){

                        // Email is not an HP address, notify & re enter
                        spinnerDialog.dismiss();

                        Bundle args = new Bundle();
                        args.putString("title", getActivity().getResources().getString(R.string.invalid_email_address));
                        args.putString("message", getActivity().getResources().getString(R.string.not_hp_email_address));

                        AlertDialogFragment frag = new AlertDialogFragment();
                        frag.setArguments(args);
                        frag.show(getActivity().getSupportFragmentManager(), TAG);

                    } else if(!unique){

                        // Email not unique, notify & re enter details
                        spinnerDialog.dismiss();

                        Bundle args = new Bundle();
                        args.putString("title", getActivity().getResources().getString(R.string.email_address_already_exists));
                        args.putString("message", getActivity().getResources().getString(R.string.use_different_address));

                        AlertDialogFragment frag = new AlertDialogFragment();
                        frag.setArguments(args);
                        frag.show(getActivity().getSupportFragmentManager(), TAG);
                    }
                    else {

                        // Something is invalid, explain they must try again
                        spinnerDialog.dismiss();

                        Bundle args = new Bundle();
                        args.putString("title", getActivity().getResources().getString(R.string.invalid_details));
                        args.putString("message", getActivity().getResources().getString(R.string.details_provided_are_invalid));

                        AlertDialogFragment frag = new AlertDialogFragment();
                        frag.setArguments(args);

                        frag.show(getActivity().getSupportFragmentManager(), TAG);
                    }

                }

                @Override
                public void dataDownloadFailed(String reason) {
                    // Only logs the reason and closes the spinner; the user gets no message and
                    // can press Next again.
                    Log.d("FAILED", "REASON: " + reason);
                    spinnerDialog.dismiss();
                }
            });
            // Staff never goes through the handle check, even if a handle was typed.
            validateEmail.execute(Config.BASE_URL + "validate/email");


        } else{

            // Only need to validate email address
            HashMap<String, Object> data = new HashMap<>();
            data.put("Email", email);
            data.put("Unique", "true");

            PostTask validateEmail = new PostTask(data);
            validateEmail.setDownloadListener(new PostTask.PostTaskDownloadListener() {
                @Override
                public void dataDownloadedSuccessfully(JSONObject data) {

                    boolean valid = false;
                    boolean unique = false;

                    try{
                        valid = data.getBoolean("Valid");
                        unique = data.getBoolean("IsUnique");

                    }catch(JSONException e){
                        e.printStackTrace();
                    }
                    // Save user details relating to credentials
                    if(valid && unique) {
                        // Validate Twitter details if given
                        if(noTwitter.isChecked() ||  twitterHandleEditText.getText().toString().trim().length() <= 0) {
                            if(noTwitter.isChecked()) user.setHasTwitter(false);
                            setUserDetails();
                        }
                        else validateTwitterHandle();
                        }

                        else if(!unique){

                        // Email not unique, notify & re enter details
                        spinnerDialog.dismiss();

                        Bundle args = new Bundle();
                        args.putString("title", getActivity().getResources().getString(R.string.email_address_already_exists));
                        args.putString("message", getActivity().getResources().getString(R.string.use_different_address));

                        AlertDialogFragment frag = new AlertDialogFragment();
                        frag.setArguments(args);
                        frag.show(getActivity().getSupportFragmentManager(), TAG);

                    } else {

                        // Something is invalid, explain they must try again
                        spinnerDialog.dismiss();

                        Bundle args = new Bundle();
                        args.putString("title", getActivity().getResources().getString(R.string.invalid_details));
                        args.putString("message", getActivity().getResources().getString(R.string.details_provided_are_invalid));

                        AlertDialogFragment frag = new AlertDialogFragment();
                        frag.setArguments(args);

                        frag.show(getActivity().getSupportFragmentManager(), TAG);
                    }
                }

                @Override
                public void dataDownloadFailed(String reason) {
                    spinnerDialog.dismiss();

                    Log.d("FAILED", "REASON: " + reason);
                }
            });
            // Same endpoint as the Staff branch; only the request body differs.
            validateEmail.execute(Config.BASE_URL + "validate/email");
        }
    }

    /**
     * Posts the trimmed handle to the handle-validation URL and, on a Valid reply, records it on
     * the user and continues with setUserDetails.
     */
    public void validateTwitterHandle(){

        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("Username", twitterHandleEditText.getText().toString().trim());

        PostTask validateTwitterHandle = new PostTask(data);
        validateTwitterHandle.setDownloadListener(new PostTask.PostTaskDownloadListener() {
            @Override
            public void dataDownloadedSuccessfully(JSONObject data) {

                Log.d("RESPONSE", "RESPONSE: " + data);

                try {
                    if(data.getBoolean("Valid")){
                        user.setHasTwitter(true);
                        // The handle is read again from the field at reply time rather than taken
                        // from the request.
                        user.setTwitterHandle(twitterHandleEditText.getText().toString().trim());
                        setUserDetails();

                    } else{
                        spinnerDialog.dismiss();
                        // The message comes from the reply's Error value; if that key is missing,
                        // the catch below only logs it.
                        Toast.makeText(getActivity(), data.getString("Error"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void dataDownloadFailed(String reason) {
                Log.d("FAILED", "REASON: " + reason);
                spinnerDialog.dismiss();
            }
        });
        validateTwitterHandle.execute(Config.VALIDATE_TWITTER_URL);

    }


    /**
     * Copies the form into the user, stores it on the activity and then chooses the next screen by
     * type name.
     */
    public void setUserDetails(){

        user.setFirstName(firstNameEditText.getText().toString());
        user.setLastName(lastNameEditText.getText().toString());
        // Email is taken from the edit text again, not from the email field captured on click.
        user.setEmail(emailEditText.getText().toString());
        user.setPassword(passwordEditText.getText().toString());

        // Save details to activity
        activity.setUser(user);

        // If retail, fetch towns to move to select retail location fragment
        if(user.getTypeName().equals("Retail")){

            HashMap<String, String> params = new HashMap<>();
            params.put("country", user.getCountry().getCode());


            GetTask getTowns =  new GetTask(getContext(), params);
            getTowns.setDownloadListener(new GetTask.GetTaskDownloadListener() {
                @Override
                public void dataDownloadedSuccessfully(String data) {

                    // This spinner is closed before parsing; ParseTownsTask shows its own loading
                    // dialog.
                    spinnerDialog.dismiss();
                    try {

                        final JSONObject jsonObj = new JSONObject(data);
                        JSONArray towns = jsonObj.getJSONArray("data");

                        // An empty data array gets a no-cities error instead of an empty store
                        // screen.
                        if(towns.length() > 0){

                            ParseTownsTask parseTownsTask = new ParseTownsTask(towns);
                            // The string argument is ignored by doInBackground; the towns array
                            // goes in through the constructor.
                            parseTownsTask.execute("");
                        } else {
                            Bundle args = new Bundle();
                            args.putString("title", getActivity().getResources().getString(R.string.error));
                            args.putString("message", getActivity().getResources().getString(R.string.no_cities));

                            AlertDialogFragment frag = new AlertDialogFragment();
                            frag.setArguments(args);
                            frag.show(getActivity().getSupportFragmentManager(), TAG);
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();

                        Bundle args = new Bundle();
                        args.putString("title", getActivity().getResources().getString(R.string.error));
                        args.putString("message", getActivity().getResources().getString(R.string.error_connecting));

                        AlertDialogFragment frag = new AlertDialogFragment();
                        frag.setArguments(args);
                        frag.show(getActivity().getSupportFragmentManager(), TAG);
                    }
                }

                @Override
                public void dataDownloadFailed() {
                    spinnerDialog.dismiss();

                    Bundle args = new Bundle();
                    args.putString("title", getActivity().getResources().getString(R.string.error));
                    args.putString("message", getActivity().getResources().getString(R.string.error_connecting));

                    AlertDialogFragment frag = new AlertDialogFragment();
                    frag.setArguments(args);
                    frag.show(getActivity().getSupportFragmentManager(), TAG);
                }
            });
             // The country code is both in the request parameters and in the URL built by
             // Config.getTownsUrl.
             getTowns.makeRequest(Config.getTownsUrl(user.getCountry().getCode()), null);

        } else if(user.getTypeName().equals("Agency") || user.getTypeName().equals("Promoter")){

            // Agency and Promoter go on to choose a sponsor; creating the user happens outside
            // this fragment.
            spinnerDialog.dismiss();
            activity.launchRegisterSponsorFragment();

        } else if(user.getTypeName().equals("Staff")){
            // Staff is complete at this point, so the user is created before the confirmation
            // screen opens.
            spinnerDialog.dismiss();
            activity.createUser();
            activity.launchRegisteredFragment();
        }


    }

    /**
     * Turns the towns array into a list of town names and one flat list of stores for the
     * activity, off the main thread.
     */
    private class ParseTownsTask extends AsyncTask<String, String, Boolean> {

        private List<String> towns;
        private ArrayList<PossibleStore> stores;
        private JSONArray json;

        /**
         * Holds the array read from the towns reply; it is parsed only in doInBackground.
         */
        ParseTownsTask(JSONArray json){
            this.json = json;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();

            // Fresh lists are created on each run, so results never carry over between executions.
            towns = new ArrayList<>();
            stores = new ArrayList<>();

            // Replaces the shared spinnerDialog field with a loading dialog that doInBackground
            // dismisses.
            FragmentManager fm = getActivity().getSupportFragmentManager();
            spinnerDialog = new SpinnerDialogFragment();
            spinnerDialog.setTitle(getActivity().getResources().getString(R.string.loading));
            spinnerDialog.show(fm, TAG);
        }

        @Override
        protected Boolean doInBackground(String... params) {

            try {

                // A town name is required: a missing Town throws to the outer catch and aborts the
                // whole parse, returning false.
                for (int i = 0; i < json.length(); i++) {

                    Log.d("HERE", "JSON: " + json.getJSONObject(i));

                    towns.add(json.getJSONObject(i).getString("Town"));

                    // A town without a Stores array is logged and skipped, and its name still
                    // stays in the towns list.
                    try
                    {

                        JSONArray jsonStores = json.getJSONObject(i).getJSONArray("Stores");
                        for (int c = 0; c < jsonStores.length(); c++) {
                            // Each store has its own try, so one bad entry is dropped and the rest
                            // are kept.
                            try {
                                JSONObject jsonStore = jsonStores.getJSONObject(c);

                                PossibleStore store = new PossibleStore();
                                store.setName(jsonStore.getString("Title"));
                                store.setId(jsonStore.getInt("ID"));
                                store.setAddress(jsonStore.getString("Address"));
                                store.setTown(jsonStore.getString("Town"));
                                store.setPostcode(jsonStore.getString("Postcode"));
                                // Coordinates arrive as strings; "51.5" parses to 51.5, while a
                                // non-numeric value throws NumberFormatException and drops that
                                // store.
                                store.setLatitude(Double.parseDouble(jsonStore.getString("Lat")));
                                store.setLongitude(Double.parseDouble(jsonStore.getString("Lng")));

                                // Stores from all towns go into one list; which town a store
                                // belongs to rests only on its own Town value.
                                stores.add(store);

                            } catch (JSONException | NumberFormatException e) {
                                e.printStackTrace();
                            }

                        }

                    } catch (JSONException e){

                        // Reading Town again here succeeds, since the same read already passed
                        // above in this iteration.
                        Log.d(getTag(), "No stores for location " + json.getJSONObject(i).getString("Town"));
                    }

                }

                // The loading dialog is closed from the background step on both success and
                // failure.
                spinnerDialog.dismiss();
                return true;

            } catch (JSONException e) {
                e.printStackTrace();
                spinnerDialog.dismiss();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean success){

            // On false nothing is handed over and no screen opens; the user stays on this form.
            if(success) {

                // Send List to Activity to be displayed
                activity.setTowns(towns);
                // Towns and stores are both set before the store screen is launched.
                activity.setStores(stores);
                activity.launchRegisterStoreFragment();
            }
        }



    }

}
