/*
 * Collects a sponsor's email for the registering user and checks it with the server before the
 * account is created. onCreateView takes the user from RegisterActivity and adjusts the title for
 * the Agency and Promoter types. onClick checks the field locally, and validateSponsor then posts
 * the email with the user's country code and a sponsor flag. Only a reply marking the email both
 * valid and valid for sponsorship stores it on the user and calls createUser on the activity.
 */
package com.dorvalix.hpsmarts.fragments;

import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvalix.hpsmarts.Config;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.activities.RegisterActivity;
import com.dorvalix.hpsmarts.threads.PostTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterSponsorFragment extends HPFragment implements View.OnClickListener  {

    private static final String TAG = "register_sponsor_fragment";

    private Button submitSponsorButton;
    private EditText sponsorEmailEditText;

    private RegisterActivity activity;
    private String email;
    private RegisterActivity.RegisteringUser user;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View v = inflater.inflate(R.layout.fragment_register_sponsor, container, false);

        activity = (RegisterActivity) getActivity();
        user = activity.getRegisteringUser();

        submitSponsorButton = (Button) v.findViewById(R.id.submit_sponsor_email_button);
        sponsorEmailEditText = (EditText) v.findViewById(R.id.sponsors_email);
        TextView titleTextView = (TextView) v.findViewById(R.id.title);

        // Only the Agency and Promoter types change the title; other types keep the layout's own
        // text.
        if(user != null){
            if(user.getTypeName().equals("Agency")){
                titleTextView.setText(getResources().getString(R.string.agency));
            }else if(user.getTypeName().equals("Promoter")){
                titleTextView.setText(getResources().getString(R.string.promoter));
            }
        }

        submitSponsorButton.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {

        if(v == submitSponsorButton){
            // Kept in a field so that validateSponsor and its callback use exactly the text that
            // was submitted.
            email = sponsorEmailEditText.getText().toString();

            // The empty case is checked first so it gets its own message. Non-empty text such as
            // "name@" then fails the address pattern.
            if(email.equals("")){
                Toast.makeText(getActivity(), getResources().getString(R.string.enter_email), Toast.LENGTH_SHORT).show();
            }else if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()){
                Toast.makeText(getActivity(), getResources().getString(R.string.enter_valid_email), Toast.LENGTH_SHORT).show();
            }else{

                validateSponsor();
            }
        }
    }


    public void validateSponsor(){

        HashMap<String, Object> data = new HashMap<>();

        data.put("Email", email);
        // Needs the country chosen in an earlier step to be set on the user. The sponsor flag is
        // sent as the string "true".
        data.put("Country", user.getCountry().getCode());
        data.put("Sponsor", "true");

        PostTask validateEmail = new PostTask(data);

        validateEmail.setDownloadListener(new PostTask.PostTaskDownloadListener() {
            @Override
            public void dataDownloadedSuccessfully(JSONObject data) {
                if (!isAdded()) {
                    return; // the user has left the screen meanwhile
                }
                // Both flags default to false. ValidForSponsor is read first, so if it is missing
                // both stay false and the not-HP alert shows. If ValidForSponsor is true but Valid
                // is missing, the invalid-details alert shows.
                boolean valid = false, validForSponsor = false;

                try {
                    validForSponsor = data.getBoolean("ValidForSponsor");
                    valid = data.getBoolean("Valid");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (valid && validForSponsor) {

                    // The sponsor email is set on the user before createUser runs, so it is
                    // included in the account data.
                    user.setSponsorEmail(email);
                    activity.createUser();

                } else if (!validForSponsor) {

                    Bundle args = new Bundle();
                    args.putString("title", getActivity().getResources().getString(R.string.invalid_email_address));
                    args.putString("message", getActivity().getResources().getString(R.string.not_hp_email_address));

                    AlertDialogFragment frag = new AlertDialogFragment();
                    frag.setArguments(args);
                    frag.show(getActivity().getSupportFragmentManager(), TAG);

                } else {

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

            }
        });

        validateEmail.execute(Config.BASE_URL + "validate/email");
    }

    @Override
    public String getFragmentType() {
        return TAG;
    }
}
