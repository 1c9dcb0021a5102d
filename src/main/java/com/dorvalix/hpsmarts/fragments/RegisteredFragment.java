/*
 * Final confirmation screen, shown after registration or after a store change. Under
 * RegisterActivity the title and text follow the registering user's type name. Under
 * AccountActivity, or for a type not listed, it shows store-changed text with an okay button. The
 * button closes whichever activity hosts it.
 */
package com.dorvalix.hpsmarts.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.activities.AccountActivity;
import com.dorvalix.hpsmarts.activities.RegisterActivity;

public class RegisteredFragment extends HPFragment implements View.OnClickListener {
    private TextView title;
    private TextView content;
    private Button loginButton;
    private RegisterActivity registerActivity;
    private AccountActivity accountActivity;
    private RegisterActivity.RegisteringUser user;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_registered, container, false);
        // Only the registration host provides a user; the account host leaves it null, which
        // selects the last branch below.
        if (getActivity() instanceof RegisterActivity) {
            registerActivity = (RegisterActivity) getActivity();
            accountActivity = null;
            user = registerActivity.getRegisteringUser();
        } else {
            registerActivity = null;
            accountActivity = (AccountActivity) getActivity();
            user = null;
        }
        title = (TextView) v.findViewById(R.id.registered_title);
        content = (TextView) v.findViewById(R.id.registered_content);
        loginButton = (Button) v.findViewById(R.id.registered_login_button);
        loginButton.setOnClickListener(this);
        // Type names are matched exactly. Promoter shares the agency confirmation text but has its
        // own title.
        if(user != null && user.getTypeName().equals("Retail")) {
            title.setText(getResources().getString(R.string.retail));
            content.setText(getResources().getString(R.string.retail_confirmation));
        }else if(user != null && user.getTypeName().equals("Agency")){
            title.setText(getResources().getString(R.string.agency));
            content.setText(getResources().getString(R.string.agency_confirmation));
        }else if(user != null && user.getTypeName().equals("Promoter")){
            title.setText(getResources().getString(R.string.promoter));
            content.setText(getResources().getString(R.string.agency_confirmation));
        }else if(user != null && user.getTypeName().equals("Staff")){
            title.setText(getResources().getString(R.string.staff));
            content.setText(getResources().getString(R.string.staff_confirmation));
        }else {
            title.setText(getResources().getString(R.string.retail));
            content.setText(getResources().getString(R.string.store_changed_confirmation));
            loginButton.setText(getResources().getString(R.string.okay));
        }
        return v;
    }

    @Override
    public String getFragmentType() {
        // RegisterStoreFragment.updateStore launches this screen by this name.
        return "registered_fragment";
    }

    @Override
    public void onClick(View v) {
        // Finishing the host activity ends the flow in both cases.
        if(v == loginButton) {
            if(registerActivity != null) {
                registerActivity.finish();
            } else {
                accountActivity.finish();
            }
        }
    }



}
