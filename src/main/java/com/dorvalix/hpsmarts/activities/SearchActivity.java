package com.dorvalix.hpsmarts.activities;

import android.os.Bundle;
import android.util.Log;

import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.data.SearchResult;
import com.dorvalix.hpsmarts.fragments.SearchFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used for the new site wide search feature.
 */

public class SearchActivity extends HPActivity{
	
	
	/**
	 * The number of search results. This number is available 
	 * from the JSON returned when the search is performed.
	 */
	private int totalResults;
	/**
	 * String representation of JSON array.
	 */
	private String searchResultRaw;
	/**
	 * String of the search term as requested from the user
	 */
	private String searchTerm;
	/**
	 * Parsed ArrayList of search results arrays from the JSON array. 
	 */
	private ArrayList<SearchResult> results;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportFragmentManager()
		.beginTransaction()
		.add(R.id.fragment_container_training,
		        new SearchFragment()).commit();
		
		// The search term comes from the "SearchTerm" extra of the starting Intent. The answer is
		// read on this thread, inside onCreate.
		searchTerm = getIntent().getStringExtra("SearchTerm");
		
		searchResultRaw = dataSource.getSearchResult(searchTerm);
		Log.d("Search results", searchResultRaw);
		extractDataFromJSON();
		
	}	//END Private lifecycle methods - onCreate(Bundle savedInstanceState)
	
	/**
	 * Overridden methods
	 */
	
	@Override
	void onProfileRefreshedSuccessfully() {
		
	}
	
	 private void extractDataFromJSON(){
		 try {
			// On a parse error the fields keep whatever was set so far. If Pagination is missing,
			// totalResults stays 0 and results stays null. If only Results is missing, the total
			// is set but results stays null.
			JSONObject json = new JSONObject(searchResultRaw); //raw search result
				// TotalItems is read on its own. Nothing checks it against the number of entries
				// in Results.
				JSONObject totalResultsJSON = json.getJSONObject("SearchResults").getJSONObject("Pagination"); // where to find the total results
				this.totalResults = totalResultsJSON.getInt("TotalItems"); // total number of items				 
			
			JSONArray jsonResults = json.getJSONObject("SearchResults").getJSONArray("Results"); // find the results
			this.results = jsonToSearchResultsArray(jsonResults); // parsed search results
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		 		
	 }
	
	 /**
	  * Getters
	  */
	 /**
	  * @return An Integer of the total number of search results as indicated by the JSON data.
	  */
	 public int getTotalSearchResultsAmount(){
		 return totalResults;
	 }
	 /**
	  * @return The term that was searched for
	  */
	 public String getSearchTerm(){
		 return searchTerm;
	 }
	 /**
	  * @return An ArrayList of parsed search results.
	  */
	 public ArrayList<SearchResult> getSearchResults(){
		 return results;
	 }
	 
	 /**
	  * Parses a JSON array into a list of search results; returns null if an ID is not a number.
	  */
	 public ArrayList<SearchResult> jsonToSearchResultsArray(JSONArray jsonResults){
		 
		 ArrayList<SearchResult> list = null;
		 
		  try {
			list = new ArrayList<SearchResult>();
			 for ( int i = 0; i < jsonResults.length(); i++){
				  
				// A JSONException skips only this entry, and the loop goes on with the next one.
				try {
					JSONObject result = jsonResults.getJSONObject(i);
					
					// ID arrives as a string. A non-numeric ID throws NumberFormatException, which
					// passes this inner catch and throws away the entries already parsed. For
					// example, if entries 0 and 1 parse and entry 2 has a non-numeric ID, the
					// result is null, not two results.
					list.add(new SearchResult(Integer.valueOf(result.getString("ID")),
							result.getInt("Score"),
							result.getInt("Position"),
							result.getString("Type"),
							result.getString("Tags"), 
							result.getString("Title"), 
							result.getString("Description"), 
							result.getString("FileName"), 
							result.getString("Date"), 
							result.getString("DateStr")
							));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
			list = null;
		}
		
		return (list != null) ? list : null;
	}

}//END Class SearchActivity
