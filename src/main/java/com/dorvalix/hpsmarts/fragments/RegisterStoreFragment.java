/*
 * Lets a user pick a store, either to register with or to switch to. Stores appear as clustered
 * markers on a Google map, or in a plain list when Google Play services is unavailable. The host
 * activity decides everything else. A RegisterActivity or an AccountActivity supplies the towns,
 * the stores and, when registering, the user. The host also decides which confirmation dialog a
 * chosen store opens. Picking a town in the autocomplete field either filters the list or geocodes
 * the town on a background task and recentres the map with a fresh cluster manager. A tapped
 * marker or list row goes through chooseStore. There, a registration ends in the activity's
 * createUser, and a store change calls back into updateStore, which sends the new store ID and
 * then shows the registered fragment.
 */
package com.dorvalix.hpsmarts.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.dorvalix.hpsmarts.Config;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.activities.AccountActivity;
import com.dorvalix.hpsmarts.activities.RegisterActivity;
import com.dorvalix.hpsmarts.data.PossibleStore;
import com.dorvalix.hpsmarts.threads.GetTask;
import com.dorvalix.hpsmarts.threads.PutTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to clicks on the two new-store links and receives the map from getMapAsync.
 */
public class RegisterStoreFragment extends HPFragment implements View.OnClickListener, OnMapReadyCallback {

    /**
     * Returned by getFragmentType and used as the tag for dialogs shown here.
     * ConfirmChangeStoreFragment finds this fragment again by the same string.
     */
    private static final String TAG = "register_store_fragment";
    /**
     * Taken from the host activity in onCreateView. It backs the autocomplete adapter, and
     * setupInitialMapView needs at least one entry in it.
     */
    private List<String> towns;
    private RegisterActivity registerActivity;
    private AccountActivity accountActivity;
    /**
     * Set only when the host is RegisterActivity. In the account flow it stays unset.
     */
    private RegisterActivity.RegisteringUser user;
    /**
     * Every candidate store from the host. showStoreList filters it by town, and the cluster
     * manager filters it by the visible map region on each camera idle.
     */
    private ArrayList<PossibleStore> stores;
    private TextView newStoreLink1;
    private TextView newStoreLink2;
    private AutoCompleteTextView townsAutoTextView;
    private ListView storeListView;
    private SupportMapFragment mapFrag;
    /**
     * Replaced before each network request and dismissed by both the success and failure listeners
     * of that request.
     */
    protected SpinnerDialogFragment spinnerDialog;
    /**
     * Stays null until onMapReady. While null, town picks filter the list instead of moving the
     * map, and onResume keeps asking for the map.
     */
    private GoogleMap map;
    /**
     * One per focused town. focusOnTown empties the previous manager and builds a new one.
     */
    private CustomClusterManager mClusterManager;


    /**
     * Reads its data from whichever activity hosts it, then wires the town picker and the fallback
     * store list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_register_store, container, false);
        // Placeholders only; both branches below replace these lists with the host's lists.
        towns = new ArrayList<>();
        stores = new ArrayList<>();
        TextView introTextView = (TextView) v.findViewById(R.id.sd_intro_text);
        TextView cityOrTownTextView = (TextView) v.findViewById(R.id.sd_town);
        if (getActivity() instanceof RegisterActivity) {
            registerActivity = (RegisterActivity) getActivity();
            accountActivity = null;
            user = registerActivity.getRegisteringUser();
            towns = registerActivity.getTowns();
            stores = registerActivity.getStores();
        } else {
            registerActivity = null;
            // Any host that is not a RegisterActivity must be an AccountActivity, or this cast
            // fails.
            accountActivity = (AccountActivity) getActivity();
            towns = accountActivity.getTowns();
            stores = accountActivity.getStores();
            // Changing store from the account screen drops the registration intro and uses a
            // different prompt.
            introTextView.setVisibility(View.GONE);
            cityOrTownTextView.setText(getResources().getString(R.string.select_city_or_town));
        }

        newStoreLink1 = (TextView) v.findViewById(R.id.register_new_store_link_1);
        newStoreLink2 = (TextView) v.findViewById(R.id.register_new_store_link_2);
        newStoreLink1.setOnClickListener(this);
        newStoreLink2.setOnClickListener(this);
        townsAutoTextView = (AutoCompleteTextView) v.findViewById(R.id.city_auto_text);
        // The adapter suggests from the same towns list that setupInitialMapView checks typed text
        // against.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_dropdown_item_1line, towns);
        townsAutoTextView.setAdapter(adapter);
        townsAutoTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Closes the soft keyboard of whichever view holds focus. With no focused view
                // there is no window token, so nothing is hidden.
                View v = getActivity().getCurrentFocus();
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                String town = (String) parent.getItemAtPosition(position);
                // No map yet, because Play services is missing or the map is not ready, so the
                // list is filtered instead.
                if (map == null) {
                    showStoreList(town);
                } else {
                    focusOnTown(town);
                }
            }
        });
        // Without Google Play services there is no map: the stores are picked from a list
        storeListView = (ListView) v.findViewById(R.id.register_store_list);
        // A list row carries its own store, and that store's own town is passed on.
        storeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PossibleStore s = (PossibleStore) parent.getItemAtPosition(position);
                chooseStore(s.getTown(), s);
            }
        });


        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The map sits in this fragment's child manager. A map fragment already there, for example
        // after recreation, is reused rather than added twice.
        FragmentManager fm = getChildFragmentManager();
        mapFrag = (SupportMapFragment) fm.findFragmentById(R.id.register_store_map);
        if (mapFrag == null) {
            mapFrag = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.register_store_map, mapFrag).commit();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // With Play services and no map yet, the map is requested and onMapReady continues.
        // Without Play services the list shows every store, since a null town means no filter.
        // Once a map exists, nothing happens here.
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int code = api.isGooglePlayServicesAvailable(getContext());
        if (code == ConnectionResult.SUCCESS &&  map == null) {
            mapFrag.getMapAsync(this);
        } else if (map == null) {
            showStoreList(null);
        }
    }

    /**
     * A null town keeps all stores. Otherwise the match is exact, so only stores whose getTown
     * equals the picked string are kept. A new adapter replaces the old one on each call.
     */
    private void showStoreList(String town) {
        ArrayList<PossibleStore> townStores = new ArrayList<>();
        for (PossibleStore s : stores) {
            if (town == null || town.equals(s.getTown())) {
                townStores.add(s);
            }
        }
        // Uses the two-line system row. The first line shows the store name, and the second shows
        // the address and town joined by a comma and a space.
        storeListView.setAdapter(new ArrayAdapter<PossibleStore>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, townStores) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).getName());
                ((TextView) view.findViewById(android.R.id.text2)).setText(getItem(position).getAddress() + ", " + getItem(position).getTown());
                return view;
            }
        });
        storeListView.setVisibility(View.VISIBLE);
    }

    /**
     * The chosen store goes to one of two confirmation dialogs, depending on the host.
     */
    private void chooseStore(String town, PossibleStore s) {
        if (registerActivity != null) {
            // The town and store ID are stored on the user and handed back to the activity before
            // the dialog opens. That way createUser, run from the dialog's confirm button, sees
            // them.
            user.setTown(town);
            user.setStoreID(s.getId());
            registerActivity.setUser(user);
            DialogFragment newFragment = ConfirmRegisterStoreFragment.newInstance(
                    R.string.confirm_store_title, s.getName(), s.getAddress(), s.getTown(),
                    s.getPostcode());
            newFragment.show(getFragmentManager(), "dialog");
        } else {
            // The account flow has no user object, so the store ID travels in the dialog's
            // arguments and comes back through updateStore.
            DialogFragment newFragment = ConfirmChangeStoreFragment.newInstance(
                    s.getId(), R.string.confirm_store_title, s.getName(), s.getAddress(),
                    s.getTown(), s.getPostcode());
            newFragment.show(getFragmentManager(), "dialog");
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Once map is set, later town picks move the map instead of filtering the list.
        map = googleMap;
        map.animateCamera(CameraUpdateFactory.zoomTo(8));
        setupInitialMapView();
    }

    private void setupInitialMapView(){
        // If the field already holds a known town, for example one typed before the map was ready,
        // the map goes straight to it.
        String town = townsAutoTextView.getText().toString();
        if(towns.contains(town)) {
            focusOnTown(town);
        } else {
            // Reading the first entry requires the towns list to be non-empty.
            final String firstTown = towns.get(0);
            Geocoder gc = new Geocoder(getActivity(), Locale.getDefault());
            String country;
            // The country name used to centre the map comes from the account activity when
            // changing store, or from the registering user otherwise.
            if(accountActivity != null){
                country = accountActivity.getCountryForChangeOfStore().getName();
            } else {
                country = user.getCountry().getName();
            }
            new GeocodeTask(gc) {
                @Override
                protected void onPostExecute(List<Address> firstAds) {
                    // The geocode finishes later, so the fragment may have been detached by then.
                    // An empty result, from no match or a failed lookup, leaves the camera where
                    // it is.
                    if (isAdded() && firstAds.size() > 0) {
                        Address address = firstAds.get(0);
                        CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(address.getLatitude(),
                                address.getLongitude()));
                        // Zoom 4 shows a whole country, while a single town uses zoom 10.
                        CameraUpdate zoom = CameraUpdateFactory.zoomTo(4);

                        map.moveCamera(center);
                        map.animateCamera(zoom);
                        towns.set(0, firstTown);
                    }
                }
            }.execute(country);
        }
    }

    /**
     * Geocodes the town name and centres the map on the first match. It then builds a cluster
     * manager whose listeners remember this town.
     */
    private void focusOnTown(final String town) {
        Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
        new GeocodeTask(geocoder) {
            @Override
            protected void onPostExecute(List<Address> ads) {
                if (isAdded() && ads.size() > 0) {
                    Address address = ads.get(0);
                    CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(address.getLatitude(),
                            address.getLongitude()));
                    CameraUpdate zoom = CameraUpdateFactory.zoomTo(10);
                    if (mClusterManager != null) {
                        // the town chosen before: its manager takes its markers off the map
                        mClusterManager.clearItems();
                        mClusterManager.cluster();
                    }
                    // The new manager's markers are drawn from the whole stores list, limited only
                    // by the visible region, not by town.
                    mClusterManager = new CustomClusterManager(getActivity(), map);

                    // Each time the camera settles, CustomClusterManager.onCameraIdle recomputes
                    // which stores are in view.
                    map.setOnCameraIdleListener(mClusterManager);
                    mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<PossibleStore>() {
                        @Override
                        public boolean onClusterClick(Cluster<PossibleStore> cluster) {
                            CameraUpdate center = CameraUpdateFactory.newLatLng(cluster.getPosition());
                            map.animateCamera(center);
                            // Returning false leaves the click unconsumed, so the map's default
                            // marker behaviour runs after the recentring.
                            return false;
                        }
                    });
                    mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<PossibleStore>() {
                        @Override
                        public boolean onClusterItemClick(PossibleStore s) {
                            // Passes the town that was focused, not the store's own getTown, so
                            // that town is what gets stored on the registering user.
                            chooseStore(town, s);
                            return false;
                        }
                    });
                    mClusterManager.setOnClusterItemInfoWindowClickListener(new ClusterManager.OnClusterItemInfoWindowClickListener<PossibleStore>() {
                        @Override
                        public void onClusterItemInfoWindowClick(PossibleStore possibleStore) {
                            Toast.makeText(getActivity(), "ClusterItemInfoClick", Toast.LENGTH_SHORT).show();
                        }
                    });
                    // The map's marker and info-window clicks must be routed to the manager, or
                    // none of the cluster listeners above would fire.
                    map.setOnMarkerClickListener(mClusterManager);
                    map.setOnInfoWindowClickListener(mClusterManager);

                    // The centre jumps at once, and only the zoom is animated.
                    map.moveCamera(center);
                    map.animateCamera(zoom);

                }
            }
        }.execute(town);
    }

    // Geocoding asks the network: it runs off the main thread, and onPostExecute takes the addresses found
    private abstract static class GeocodeTask extends AsyncTask<String, String, List<Address>> {
        private final Geocoder geocoder;

        GeocodeTask(Geocoder geocoder) {
            this.geocoder = geocoder;
        }

        /**
         * Only the first name is looked up, and at most one address is asked for. An IOException
         * becomes an empty list, which the onPostExecute size checks treat as no match.
         */
        @Override
        protected List<Address> doInBackground(String... names) {
            try {
                return geocoder.getFromLocationName(names[0], 1);
            } catch (IOException e) {
                e.printStackTrace();
                return new ArrayList<>();
            }
        }
    }





    /**
     * Confirms a store choice during registration. Its text lives in the fragment arguments, so it
     * can be rebuilt when the dialog is recreated.
     */
    public static class ConfirmRegisterStoreFragment extends DialogFragment {

        public static ConfirmRegisterStoreFragment newInstance(int title, String storeName, String storeAddress,
                                                               String town, String postcode) {
            ConfirmRegisterStoreFragment frag = new ConfirmRegisterStoreFragment();
            Bundle args = new Bundle();
            args.putInt("title", title);
            args.putString("store", storeName);
            args.putString("storeAddress", storeAddress);
            args.putString("town", town);
            args.putString("postcode", postcode);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
            int title = getArguments().getInt("title");
            String storeName = getArguments().getString("store");
            String storeAddress = getArguments().getString("storeAddress");
            String town = getArguments().getString("town");
            String postcode = getArguments().getString("postcode");

            // The message has four lines: name, address, town and postcode.
            return new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(storeName + "\n" + storeAddress + "\n" + town + "\n" + postcode)
                    .setPositiveButton(R.string.confirm,
                            new DialogInterface.OnClickListener() {
                                // This dialog is only shown from the RegisterActivity branch of
                                // chooseStore, so the cast holds. createUser then works with the
                                // user chooseStore updated.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ((RegisterActivity)getActivity()).createUser();
                                    dismiss();
                                }
                            }
                    )
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dismiss();
                                }
                            }
                    )
                    .create();
        }
    }

    /**
     * Confirms a store change from the account screen. It carries the chosen store ID so the
     * confirm button can hand it back.
     */
    public static class ConfirmChangeStoreFragment extends DialogFragment {

        public static ConfirmChangeStoreFragment newInstance(final int id, int title, String storeName, String storeAddress,
                                                               String town, String postcode) {
            ConfirmChangeStoreFragment frag = new ConfirmChangeStoreFragment();
            Bundle args = new Bundle();
            args.putInt("id", id);
            args.putInt("title", title);
            args.putString("store", storeName);
            args.putString("storeAddress", storeAddress);
            args.putString("town", town);
            args.putString("postcode", postcode);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
            final int id = getArguments().getInt("id");
            int title = getArguments().getInt("title");
            String storeName = getArguments().getString("store");
            String storeAddress = getArguments().getString("storeAddress");
            String town = getArguments().getString("town");
            String postcode = getArguments().getString("postcode");

            return new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(storeName + "\n" + storeAddress + "\n" + town + "\n" + postcode)
                    .setPositiveButton(R.string.confirm,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Looks the store fragment up by its tag in the manager the
                                    // dialog was shown with. This requires that fragment to have
                                    // been added under that tag.
                                    RegisterStoreFragment frag = (RegisterStoreFragment)(getFragmentManager().findFragmentByTag("register_store_fragment"));
                                    frag.updateStore(id);
                                    dismiss();
                                }
                            }
                    )
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dismiss();
                                }
                            }
                    )
                    .create();
        }
    }

    /**
     * Sends the chosen store ID, as a string under StoreID, to the profile's update-store URL.
     * While the request runs, a spinner is shown.
     */
    public void updateStore(int possibleStoreID){
        HashMap<String, Object> data = new HashMap<>();
        data.put("StoreID", String.valueOf(possibleStoreID));
        PutTask updateStore = new PutTask(data, null);
        updateStore.setDownloadListener(new PutTask.PutTaskDownloadListener() {
            @Override
            public void dataDownloadedSuccessfully(JSONObject data) {
                spinnerDialog.dismiss();
                // The profile inherited from HPFragment is marked tainted before the registered
                // fragment is shown. With no registering user, that fragment shows its
                // store-changed text.
                profile.setTainted(true);
                accountActivity.launchFragment("registered_fragment");
            }

            @Override
            public void dataDownloadFailed() {
                spinnerDialog.dismiss();
                // On failure the spinner goes away and a connection-error dialog takes its place;
                // the store screen stays open.
                Bundle args = new Bundle();
                args.putString("title", getActivity().getResources().getString(R.string.error_connecting));
                args.putString("message", getActivity().getResources()
                        .getString(R.string.unable_to_connect));
                AlertDialogFragment frag = new AlertDialogFragment();
                frag.setArguments(args);
                frag.show(getActivity().getSupportFragmentManager(), "register_store_fragment");
            }
        });
        // The spinner is created and shown before execute, so both listeners always have a dialog
        // to dismiss.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        spinnerDialog = new SpinnerDialogFragment();
        spinnerDialog.setTitle(getActivity().getResources().getString(R.string.sending_request));
        spinnerDialog.setMessage(getActivity().getResources().getString(R.string.sending_store_change_request));
        spinnerDialog.show(fm, "register_store_fragment");
        // The URL is built from the profile ID, and the profile's auth value goes along with the
        // request.
        updateStore.execute(Config.getUpdateStoreURL(profile.getID()), profile.getAuth());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Fragment f = getActivity().getSupportFragmentManager()
                .findFragmentById(R.id.register_store_map);
        if (f != null) {
            getFragmentManager().beginTransaction().remove(f).commit();
        }
    }

    @Override
    public String getFragmentType() {
        return TAG;
    }

    /**
     * Both new-store links do the same thing. They download the list of countries and then open
     * the new-store screen of whichever activity is the host.
     */
    @Override
    public void onClick(View v) {
        if (v == newStoreLink1 || v == newStoreLink2) {
            GetTask getRegisteredCountries = new GetTask(getContext(), null);
            getRegisteredCountries.setDownloadListener(new GetTask.GetTaskDownloadListener() {
                @Override
                public void dataDownloadedSuccessfully(String data) {
                    try {
                        // Only the data array of the response is passed to the host, and that
                        // happens before the new-store screen is launched.
                        JSONObject jsonData = new JSONObject(data);
                        JSONArray jsonCountries = jsonData.getJSONArray("data");
                        spinnerDialog.dismiss();
                        if (registerActivity != null) {
                            registerActivity.setJsonCountries(jsonCountries);
                            registerActivity.launchRegisterNewStoreFragment();
                        } else {
                            accountActivity.setJsonCountries(jsonCountries);
                            accountActivity.launchFragment("register_new_store_fragment");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void dataDownloadFailed() {
                    spinnerDialog.dismiss();
                    Bundle args = new Bundle();
                    args.putString("title", getActivity().getResources().getString(R.string.error_connecting));
                    args.putString("message", getActivity().getResources()
                            .getString(R.string.unable_to_connect));
                    AlertDialogFragment frag = new AlertDialogFragment();
                    frag.setArguments(args);
                    frag.show(getActivity().getSupportFragmentManager(), TAG);
                }
            });
            FragmentManager fm = getActivity().getSupportFragmentManager();
            spinnerDialog = new SpinnerDialogFragment();
            spinnerDialog.setTitle(getActivity().getResources().getString(R.string.downloading_countries));
            spinnerDialog.setMessage(getActivity().getResources().getString(R.string.downloading_possible_countries));
            spinnerDialog.show(fm, TAG);
            // The spinner is already showing, so the listeners above can dismiss it when the
            // request ends.
            getRegisteredCountries.makeRequest(Config.COUNTRIES_URL, null);
        }
    }

    /**
     * A non-static inner class, so it can read the outer stores list and map. It shows only the
     * stores inside the visible region.
     */
    public class CustomClusterManager extends ClusterManager<PossibleStore> {

        /**
         * Kept across camera-idle events, so each pass adds and removes stores rather than
         * starting from empty. Membership checks use PossibleStore equality.
         */
        private ArrayList<PossibleStore> storesToShow = new ArrayList<>();

        public CustomClusterManager(Context context, GoogleMap map) {
            super(context, map);
        }

        @Override
        public void onCameraIdle() {
            super.onCameraIdle();
            // Runs the base camera-idle handling first, then recomputes which stores are in view.
            addItemsToMap(stores);
        }

        // Keeps only the stores inside the visible map region and re-clusters them
        public void addItemsToMap(ArrayList<PossibleStore> stores) {
            if (map != null) {
                LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
                // Example: with stores A and B in view, panning until only B and C are in view
                // drops A and adds C. storesToShow goes from A, B to B, C.
                for(PossibleStore store : stores) {
                    if(bounds.contains(new LatLng(store.getLatitude(), store.getLongitude()))) {
                        if(!storesToShow.contains(store)) {
                            storesToShow.add(store);
                        }
                    } else {
                        if(storesToShow.contains(store)) {
                            Log.d("REMOVING STORE!!!","Store: " + store.getName());
                            storesToShow.remove(store);
                        }
                    }
                }
                Log.d("There are", storesToShow.size() + " stores to show!!!");
                // The manager's items are replaced wholesale by the current in-view set, then
                // re-clustered for display.
                clearItems();
                addItems(storesToShow);
                cluster();
            }
        }
    }


}
