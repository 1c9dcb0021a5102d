/*
 * Shows the user's store: its brand name and town as text and, when Google Play services are
 * available, a map centred on the store with a marker. onCreateView fills the text from the shared
 * profile and asks the map fragment for its map, which arrives later in onMapReady. Tapping the
 * change-store button downloads the list of countries while a spinner dialog is up. It then hands
 * that list to the AccountActivity and opens the country registration page.
 */
package com.dorvalix.hpsmarts.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dorvalix.hpsmarts.Config;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.activities.AccountActivity;
import com.dorvalix.hpsmarts.threads.GetTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment - Store Details - includes map of store
 */
public class AccountStoreDetailsFragment extends HPFragment implements View.OnClickListener, OnMapReadyCallback {
    /**
     * Returned as the fragment type and used as the tag of every dialog this fragment shows.
     */
    private final static String TAG = "store_details_fragment";
    private AccountActivity activity;
    /**
     * Set only when onMapReady runs, so it is null until then, and stays null if Play services are
     * missing.
     */
    private GoogleMap map;
    /**
     * Created in onClick before the request starts, so both download callbacks find it set and can
     * dismiss it.
     */
    private SpinnerDialogFragment spinnerDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_store_details, container, false);
        activity = (AccountActivity)getActivity();
        TextView storeNameTextView = (TextView)v.findViewById(R.id.sd_store_name);
        TextView townTextView = (TextView)v.findViewById(R.id.sd_town);
        Button changeStoreButton = (Button)v.findViewById(R.id.change_store_button);

        storeNameTextView.setText(profile.getStoreBrandName());
        townTextView.setText(profile.getStoreTown());


        // When the profile is offline the button is greyed and gets no listener, so tapping it
        // starts no download.
        if(profile.isOffline()) {
            changeStoreButton.setBackgroundColor(getResources().getColor(R.color.gray_20));
        }
        else {
            changeStoreButton.setOnClickListener(this);
        }

        // Without Play services no map is requested, so onMapReady never runs and the map area
        // stays empty.
        if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity().getApplicationContext()) == ConnectionResult.SUCCESS) {

            // Try to obtain the map from the map fragment.
            if(getMapFragment(R.id.map) != null)
                getMapFragment(R.id.map).getMapAsync(this);
        }

        return v;
    }

    /**
     * Called back by getMapAsync. Moves the camera to the store's latitude and longitude at zoom
     * level 10 and pins an azure marker there whose info window shows the brand name and 'address,
     * postcode'.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        double lat = profile.getStoreLat();
        double lng = profile.getStoreLng();

        CameraUpdate center =
                CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 10);

        map.animateCamera(center);

        map.addMarker(new MarkerOptions()
                .position(new LatLng(lat, lng))
                .title(profile.getStoreBrandName())
                .snippet(profile.getStoreAddress()+", "+profile.getStorePostcode())
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
    }

    @Override
    public String getFragmentType() {
        return TAG;
    }

    @Override
    public void onClick(View v) {
        // Get Countries, then let the user pick the country of the new store.
        GetTask getRegisteredCountries = new GetTask(getContext(), null);
        // The listener is attached before makeRequest at the end of onClick, so a result always
        // finds it in place.
        getRegisteredCountries.setDownloadListener(new GetTask.GetTaskDownloadListener() {
            @Override
            public void dataDownloadedSuccessfully(String data) {
                try {
                    Log.d("TEST", data);
                    JSONObject object = new JSONObject(data);
                    // The countries are read from the 'data' array of the response object; if the
                    // text is not such JSON the exception is only printed and no page opens.
                    JSONArray jsonCountries = object.getJSONArray("data");
                    spinnerDialog.dismiss();
                    // The activity keeps the array for the country page it launches next.
                    activity.setJsonCountries(jsonCountries);
                    activity.launchFragment("register_country_fragment");
                } catch (JSONException e) {
                    e.printStackTrace();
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


        FragmentManager fm = getActivity().getSupportFragmentManager();
        spinnerDialog = new SpinnerDialogFragment();
        spinnerDialog.setTitle(getActivity().getResources().getString(R.string.downloading_countries));
        spinnerDialog.setMessage(getActivity().getResources().getString(R.string.downloading_possible_countries));
        // The spinner is shown before the request is made, so it is up for the whole download.
        spinnerDialog.show(fm, TAG);
        getRegisteredCountries.makeRequest(Config.COUNTRIES_URL, null);
    }
}
