/*
 * Loads the scoreboard data for the current profile once, in onCreate, and holds it for other code
 * to read through the three getters. The score answer stored for the profile's ID is read from a
 * data source that is opened and closed here. Three sections are taken from it: the users of the
 * own store, the stores of the brand, and the users of the country. Each JSON entry becomes a User
 * or Store, entries that cannot be read are dropped, and each list is then sorted by position. A
 * nested dialog fragment asks the user about the specialist page.
 */
package com.dorvalix.hpsmarts.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;

import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.data.DataSource;
import com.dorvalix.hpsmarts.data.ReportingEvent;
import com.dorvalix.hpsmarts.data.Store;
import com.dorvalix.hpsmarts.data.User;
import com.dorvalix.hpsmarts.fragments.ScoreboardsViewPagerActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * Activity for Scores Section of application - may want to rename
 * intended to show user score information - both current user and others
 */

public class ScoreboardsActivity extends HPActivity {

	/**
	 * These lists are filled only in onCreate and never reassigned, so the getters always hand out
	 * these same list objects.
	 */
	private ArrayList<User> storeUserScores;
	private ArrayList<Store> companyStoresScores;
	private ArrayList<User> countryUserScores;
	/**
	 * Opened in onCreate for the three reads and closed again as soon as they are done.
	 */
	private DataSource dataSource;
	
	
	/** Class Lifecycle methods **/
	/* (non-Javadoc)
	 * @see com.dorvalix.hpsmarts.activities.HPActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
	    // after a recreation (rotation) the fragment manager has restored the scoreboards screen
	    if (savedInstanceState == null) {
	    	getSupportFragmentManager().beginTransaction()
	    	.add(R.id.fragment_container_scores,
	    			new ScoreboardsViewPagerActivity()).commit();
	    }

		dataSource = new DataSource(this);
		dataSource.open();

		storeUserScores = new ArrayList<User>();
		companyStoresScores = new ArrayList<Store>();
		countryUserScores = new ArrayList<User>();
		
		// user scores in store
		JSONArray storeScores = parseJSONStoreScores(dataSource.getScores(profile.getID()));

		try {
			for(int i = 0; i < storeScores.length(); i++){
				User user = jsonToUser(storeScores.getJSONObject(i));
				if (user != null) // an entry that could not be read is left out
					storeUserScores.add(user);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// scores of stores in brand
		JSONObject brandObject = parseJSONBrandScores(dataSource.getScores(profile.getID()));
		try {
			// If the answer has no Brand object, the parser returns an empty object and this call
			// throws. The catch logs it, and the store list stays empty.
			JSONArray brandScores = brandObject.getJSONArray("Stores");
			for(int i = 0; i < brandScores.length(); i++){
				Store store = jsonToStore(brandScores.getJSONObject(i));
				if (store != null)
					companyStoresScores.add(store);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// user scores in country
		JSONObject countryObject = parseJSONCountryScores(dataSource.getScores(profile.getID()));
		try {
			// Same case for the country section: with no "Users" array the country list stays
			// empty.
			JSONArray countryScores = countryObject.getJSONArray("Users");
			for(int i = 0; i < countryScores.length(); i++){
				User user = jsonToUser(countryScores.getJSONObject(i));
				if (user != null)
					countryUserScores.add(user);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		dataSource.close();
		
		// Lists with zero or one item are already in order, so sorting them is skipped.
		if (storeUserScores.size() > 1)
			Collections.sort(storeUserScores, new UserComparator());
		if (companyStoresScores.size() > 1)
			Collections.sort(companyStoresScores, new StoreComparator());
		if (countryUserScores.size() > 1)
			Collections.sort(countryUserScores, new UserComparator());

	}//End class Lifecycle methods - onCreate(Bundle savedInstanceState)
	
	/* (non-Javadoc)
	 * @see com.dorvalix.hpsmarts.activities.HPActivity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		getReporter().createEvent(profile, ReportingEvent.Event.SCOREVIEW, null);
	}
	
	/** Protected methods **/
	@Override
	void onProfileRefreshedSuccessfully() {	}
	
	
	/** Getter methods **/
	public ArrayList<User> getStoreScores(){
		return storeUserScores;
	}
	
	public ArrayList<Store> getCompanyScores(){
		return companyStoresScores;
	}
	
	public ArrayList<User> getCountryScores(){
		return countryUserScores;
	}
	
	/** JSON Parsing Methods **/
	
	public User jsonToUser(JSONObject json) {
		// If any of the five keys is missing or has the wrong type, the constructor call throws
		// before the assignment. Null is then returned, and onCreate leaves that entry out.
		User user = null;
		try {
			user = new User(json.getInt("Position"), 
							json.getString("Name"),
							json.getInt("Points"), 
							json.getBoolean("CurrentUser"), 
							json.getBoolean("Specialist") );
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return user;
	}
	
	public Store jsonToStore(JSONObject json) {
		// Like jsonToUser, this returns null when any of the six keys is absent or has the wrong
		// type.
		Store store = null;
		try {
			store = new Store(json.getInt("ID"),
							  json.getString("Title"),
							  json.getString("Town"),
							  json.getInt("StorePoints"), 
							  json.getInt("Position"),
							  json.getBoolean("CurrentStore"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return store;
	}
	
	/**
	 * @return Array of users from the specialists store, empty if the answer has none
	 */
	public JSONArray parseJSONStoreScores(String jsonString) {
		// The path is data, then Brand, then MyStore. A failure at any step, including a string
		// that cannot be parsed, leaves this empty array as the result.
		JSONArray jsonArray = new JSONArray();
		try {
			JSONObject outerJSONObject = new JSONObject(jsonString);
			
			JSONObject dataObject = outerJSONObject.getJSONObject("data");
			JSONObject brandObject = dataObject.getJSONObject("Brand");
			jsonArray = brandObject.getJSONArray("MyStore");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonArray;
	}
	
	public JSONObject parseJSONBrandScores(String jsonString){
		JSONObject brandObject = new JSONObject(); // empty if the answer has none
		try {
			// Goes only as far as data, then Brand; onCreate reads the Stores array inside it.
			JSONObject outerJSONObject = new JSONObject(jsonString);
			
			JSONObject dataObject = outerJSONObject.getJSONObject("data");
			brandObject = dataObject.getJSONObject("Brand");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
		return brandObject;
	}
	
	public JSONObject parseJSONCountryScores(String jsonString){
		JSONObject countryObject = new JSONObject(); // empty if the answer has none
		try {
			JSONObject outerJSONObject = new JSONObject(jsonString);
			
			JSONObject dataObject = outerJSONObject.getJSONObject("data");
			// Country sits beside Brand under data; onCreate reads its Users array.
			countryObject = dataObject.getJSONObject("Country");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
		return countryObject;
	}
	
	/** Inner Classes and Comparators **/
	
	public class UserComparator implements Comparator<User>{
		  public int compare(User u1, User u2) {
		    // Orders users by the natural order of their position values, so each list follows the
		    // positions rather than the order of the JSON array.
		    return u1.getPosition().compareTo(u2.getPosition());
		  }
	}
	
	public class StoreComparator implements Comparator<Store>{
		  public int compare(Store s1, Store s2) {
		    // Same ordering for stores, using their Position values.
		    return s1.getPosition().compareTo(s2.getPosition());
		  }
	}
    
    /**
     * Confirmation dialog whose title and message arrive as HTML strings in the "title" and
     * "message" arguments. Both must be set before the dialog is shown.
     */
    public static class SpecialistAlertDialogFragment extends DialogFragment {
        
        private String mTitle;
        private String mMessage;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            mTitle = getArguments().getString("title");
            mMessage = getArguments().getString("message");

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(Html.fromHtml(mTitle));
            builder.setMessage(Html.fromHtml(mMessage));
            // Okay dismisses the dialog and asks the hosting activity for the specialist page. The
            // cast means the dialog must be shown from a ScoreboardsActivity.
            builder.setPositiveButton(getActivity().getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    dialog.dismiss();
                    ((ScoreboardsActivity)getActivity()).getSpecialistPage();

                }
            });
            // Cancel only closes the dialog.
            builder.setNegativeButton(getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    dialog.dismiss();

                }
            });

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

}
