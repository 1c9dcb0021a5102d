/*
 * Confirms that a new store request was sent. It reuses the registered layout with a relabelled
 * button, and that button finishes the activity captured when the view was built.
 */
package com.dorvalix.hpsmarts.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorvalix.hpsmarts.R;

public class RegisteredNewStoreFragment extends HPFragment implements View.OnClickListener {
    /**
     * Captured in onCreateView and finished by onClick.
     */
    private Activity activity;
    private TextView content;
    private Button confirmButton;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_registered, container, false);
        activity = getActivity();
        content = (TextView) v.findViewById(R.id.registered_content);
        confirmButton = (Button) v.findViewById(R.id.registered_login_button);
        // The shared layout's login button becomes a confirm button, and its content text becomes
        // the new-store message.
        confirmButton.setText(getActivity().getResources().getString(R.string.confirm));
        confirmButton.setOnClickListener(this);
        content.setText(R.string.new_store_confirmation);
        return v;
    }

    @Override
    public String getFragmentType() {
        // Name that identifies this screen.
        return "registered_new_store_fragment";
    }

    @Override
    public void onClick(View v) {
        if(v == confirmButton) {
            activity.finish();
        }
    }


}
